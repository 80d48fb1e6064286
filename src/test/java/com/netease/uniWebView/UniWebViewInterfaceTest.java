/*
 * Exercises UniWebViewInterface in both directions. Calls from the Unity side (load, evaluate,
 * margins, visibility, back, destroy) act on the one static web view kept in
 * UniWebViewInterface.wv. JSON messages the page posts through its "UniWebView" JavaScript object
 * come back either as Unity messages or as JavaScript run in the page. setUp must set the version
 * name, the channel and the callback name before Init, because the user agent and every message
 * prefix are checked afterwards. The view and UnityPlayer.messages are static, so the list is
 * cleared before each test.
 */
package com.netease.uniWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.ntunisdk.base.SdkMgr;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UniWebViewInterfaceTest {
    private UniWebViewInterface bridge;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The version name is written into the shadow package info so the user agent that Init
        // builds can end with this version and the channel set on the next line.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.4.1";
        SdkMgr.getInst().channel = "netease";
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        bridge = new UniWebViewInterface();
        // This name becomes the prefix of every message sent to Unity, as in
        // "WebViewManager.OnWebViewCallback: {...}".
        bridge.SetCallback("WebViewManager");
        bridge.Init();
    }

    /** What the page does: calls the "UniWebView" JavaScript object the view exposes. */
    private static void pageSends(String json, String callbackJs) throws Exception {
        // The shadow returns whatever object was registered under "UniWebView", so its
        // callback(json, callbackJs) method is found and called by reflection.
        Object js = shadowOf(UniWebViewInterface.wv).getJavascriptInterface("UniWebView");
        js.getClass().getMethod("callback", String.class, String.class).invoke(js, json, callbackJs);
        // Idling the main looper runs any work the callback queued there, so the caller can assert
        // straight after.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unityDrivesTheWebView() {
        UniWebView wv = UniWebViewInterface.wv;
        ShadowWebView shadow = shadowOf(wv);
        // Init leaves the view hidden (GONE) inside a FrameLayout, and it only appears after
        // SetVisibility(true).
        assertEquals(View.GONE, wv.getVisibility());
        assertTrue(wv.getParent() instanceof FrameLayout);
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" ma80/2.4.1 (2.4.1; netease)"));

        // LoadURL clears the history and then loads the URL; both are checked.
        bridge.LoadURL("http://127.0.0.1/page.html");
        assertTrue(shadow.wasClearHistoryCalled());
        assertEquals("http://127.0.0.1/page.html", shadow.getLastLoadedUrl());
        // The script goes through loadUrl with a "javascript:" prefix, so the last loaded URL is
        // the script itself.
        bridge.EvaluateJS("show(1)");
        assertEquals("javascript:show(1)", shadow.getLastLoadedUrl());

        // Arguments go left, top, right, bottom: 10 lands in leftMargin and 40 in bottomMargin.
        bridge.SetMargins(10, 20, 30, 40);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wv.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(40, lp.bottomMargin);

        bridge.SetVisibility(true);
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertTrue(((View) wv.getParent()).hasFocus());

        // Two history entries let the view go back, so GoBackView makes exactly one goBack call.
        shadow.pushEntryToHistory("http://127.0.0.1/a.html");
        shadow.pushEntryToHistory("http://127.0.0.1/b.html");
        bridge.GoBackView();
        assertEquals(1, shadow.getGoBackInvocations());

        // Hiding also clears the cache.
        bridge.SetVisibility(false);
        assertEquals(View.GONE, wv.getVisibility());
        assertTrue(shadow.wasClearCacheCalled());

        FrameLayout container = (FrameLayout) wv.getParent();
        // Destroy removes the view from its container and nulls the static field; the LoadURL
        // afterwards must return quietly with no view.
        bridge.Destroy();
        assertNull(UniWebViewInterface.wv);
        assertEquals(0, container.getChildCount());
        bridge.LoadURL("http://127.0.0.1/after.html");
    }

    @Test
    public void pageMessagesReachUnityOrThePage() throws Exception {
        UniWebView wv = UniWebViewInterface.wv;
        // With an empty history, goBack reports "false" under BackButton_CallbackType; after two
        // entries it reports "true".
        pageSends("{\"func\":\"goBack\"}", null);
        shadowOf(wv).pushEntryToHistory("http://127.0.0.1/a.html");
        shadowOf(wv).pushEntryToHistory("http://127.0.0.1/b.html");
        pageSends("{\"func\":\"goBack\"}", null);
        pageSends("{\"func\":\"playGameMusic\"}", null);
        pageSends("{\"func\":\"stopGameMusic\"}", null);
        assertEquals(4, UnityPlayer.messages.size());
        assertEquals("WebViewManager.OnWebViewCallback: {\"callbackType\":\"BackButton_CallbackType\",\"data\":\"false\"}", UnityPlayer.messages.get(0));
        assertTrue(UnityPlayer.messages.get(1).endsWith("\"data\":\"true\"}"));
        assertTrue(UnityPlayer.messages.get(2).contains("MusicReload_CallbackType"));
        assertTrue(UnityPlayer.messages.get(3).contains("MusicPause_CallbackType"));

        // An empty callback name runs no JavaScript. With "onToken" the page gets the reply JSON
        // passed as one escaped string argument.
        pageSends("{\"func\":\"refreshToken\"}", "");
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        pageSends("{\"func\":\"refreshToken\"}", "onToken");
        assertEquals("onToken(\"{\\\"errno\\\": \\\"0\\\", \\\"message\\\": \\\"\\\"}\")", shadowOf(wv).getLastEvaluatedJavascript());

        // closeWebView hides a visible view again.
        wv.setVisibility(View.VISIBLE);
        pageSends("{\"func\":\"closeWebView\"}", null);
        assertEquals(View.GONE, wv.getVisibility());

        // Malformed JSON and an unknown func are both dropped: the message count stays at 4 and
        // the static view is still the same instance.
        pageSends("not json {", null);
        pageSends("{\"func\":\"unknown\"}", null);
        assertEquals(4, UnityPlayer.messages.size());
        assertSame(wv, UniWebViewInterface.wv);
    }
}
