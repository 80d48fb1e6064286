/*
 * Checks the entry activity that a share or login round trip returns to, and the manifest that
 * declares it. The first test starts WXEntryActivity with an intent carrying result extras. It
 * expects the activity to hand an intent with those extras to the static WXEntry.listener and then
 * finish. tearDown clears that static listener so it can't reach later tests. The second test
 * reads src/main/AndroidManifest.xml with a namespace-aware DOM parser and checks the entry's name
 * and export flag, the two push permissions and the target SDK.
 */
package com.netease.wecc.mi.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.netease.ntsharesdk.platform.WXEntry;
import com.netease.wecc.mi.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Android's XML namespace. Attributes such as android:name only match through getAttributeNS
     * with this URI, which needs the namespace-aware factory used below.
     */
    private static final String A = "http://schemas.android.com/apk/res/android";

    @After
    public void tearDown() {
        WXEntry.listener = null;
    }

    @Test
    public void weChatResultIsHandedToTheHostAndTheEntryFinishes() {
        List<Intent> handed = new ArrayList<>();
        WXEntry.listener = handed::add;
        Intent result = new Intent().putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", "code-42");

        // create() is enough here, because the handoff and finish() have already happened by the
        // time onCreate returns.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, result).create().get();

        assertEquals(1, handed.size());
        assertEquals("code-42", handed.get(0).getStringExtra("_wxapi_sendauth_resp_token"));
        assertTrue(activity.isFinishing());
    }

    /** The manifest parses, WeChat's entry sits at <package>.wxapi and is exported, push permissions are signature. */
    @Test
    public void manifestDeclaresTheEntryAndThePushPermissions() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();

        Element entry = find(root, "activity", ".wxapi.WXEntryActivity");
        // The manifest's relative name resolves against its package attribute, so this ties the
        // class's real package to that attribute.
        assertEquals(WXEntryActivity.class.getName(), root.getAttribute("package") + ".wxapi.WXEntryActivity");
        assertEquals("true", entry.getAttributeNS(A, "exported"));
        // Each push permission must be declared with signature protection and also requested by a
        // uses-permission element; find throws if either one is missing.
        for (String perm : new String[] {Manifest.permission.MIPUSH_RECEIVE, Manifest.permission.ngpush}) {
            assertEquals("signature", find(root, "permission", perm).getAttributeNS(A, "protectionLevel"));
            find(root, "uses-permission", perm);
        }
        assertEquals("34", ((Element) root.getElementsByTagName("uses-sdk").item(0)).getAttributeNS(A, "targetSdkVersion"));
    }

    /**
     * Scans every descendant with the tag and compares android:name exactly. It throws an
     * AssertionError naming the tag and value instead of returning null, so a missing element
     * fails the test at this point.
     */
    private static Element find(Element root, String tag, String name) {
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (name.equals(e.getAttributeNS(A, "name"))) {
                return e;
            }
        }
        throw new AssertionError("no <" + tag + "> named " + name);
    }
}
