/*
 * Tests server matching against a JSON object of numbered entries served as a file. Each test's
 * client is set through the game data's platform and channel and the package's version name, and
 * the delegate's answers are queued as "id N" for the chosen server and "code message" for the
 * result. The cases pin down the publish priority, the list's cache time, the develop-mode pick
 * dialog, and failures for a bad list or no matching server.
 */
package com.netease.betasdk.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.netease.betasdk.BetaTestBase;
import com.netease.betasdk.data.NtGameData;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

public class NtServerListTest extends BetaTestBase {
    /**
     * Entries: 1 common, 2 platform 2 with version 1.2.0, 3 develop only, 4 one channel only, 5
     * platform 1 only, 6 platform 2 only; the asserts treat 1 as iOS and 2 as Android.
     */
    static final String LIST = "{"
            + "\"1\":{\"name\":\"common\",\"host\":\"common.host\"},"
            + "\"2\":{\"name\":\"android 1.2\",\"platform\":2,\"versions\":[\"1.2.0\"],\"host\":\"a12.host\"},"
            + "\"3\":{\"name\":\"test\",\"develop\":true},"
            + "\"4\":{\"name\":\"huawei\",\"channels\":[\"huawei\"]},"
            + "\"5\":{\"name\":\"ios\",\"platform\":1},"
            + "\"6\":{\"name\":\"android\",\"platform\":2}}";

    final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    NtServerList list;

    @Before
    public void makeList() throws Exception {
        write(remote, "servers.json", LIST);
        list = new NtServerList();
        list.delegate = new NtServerListDelegate() {
            public void ServerListMatchData(String serverId) {
                answers.add("id " + serverId);
            }

            public void ServerListMatchResult(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
        // Default client: Android, no channel, version 1.0.0.
        client("android", "", "1.0.0");
    }

    void client(String platform, String channel, String version) {
        NtGameData.Instance().platform = platform;
        NtGameData.Instance().channel = channel;
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = version;
    }

    void init(String publishPath, int cacheTime, boolean develop) {
        list.initConfig(server.url("servers.json"), server.url(publishPath), cacheTime, develop);
    }

    /**
     * A match answers the server id first, then code 200 with an empty message.
     */
    String match() throws Exception {
        list.matchServer();
        String id = await(answers);
        assertEquals("200 ", await(answers));
        return id;
    }

    int downloads() {
        return Collections.frequency(server.requests, "/servers.json");
    }

    @Test
    public void publishMatchStoresTheChoiceAndTellsTheGame() throws Exception {
        init("servers.json", 300, false);
        client("android", "huawei", "1.2.0");
        assertEquals("id 2", match());
        assertEquals("a12.host", list.getServerConfig("host"));
        assertEquals(2, list.getSelectedServerId());

        // Resetting clears the stored choice: no host and id -1.
        NtServerList.resetServerList();
        assertNull(list.getServerConfig("host"));
        assertEquals(-1, list.getSelectedServerId());
    }

    @Test
    public void publishPriorityFollowsVersionChannelAndPlatformLimits() throws Exception {
        init("servers.json", 300, false);
        String[][] cases = {
                {"android", "huawei", "1.2.0", "id 2"},   // own platform with a version limit wins
                {"android", "huawei", "1.0.0", "id 4"},   // version left out: the channel server
                {"android", "mi", "1.0.0", "id 6"},       // channel left out: the last common one
                {"ios", "mi", "1.2.0", "id 5"},           // android-only entries left out
        };
        for (String[] c : cases) {
            client(c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], match());
        }
    }

    @Test
    public void listIsKeptForCacheTimeUntilSetNeedUpdate() throws Exception {
        init("servers.json", 300, false);
        match();
        match();
        // Within the 300 cache time the second match reuses the list; setNeedUpdate forces a new
        // download.
        assertEquals(1, downloads());
        NtServerList.setNeedUpdate();
        match();
        assertEquals(2, downloads());
        // With cache time 0 each match downloads again: two more, four in all.
        init("servers.json", 0, false);
        match();
        match();
        assertEquals(4, downloads());

        // An unserved list fails with code 0.
        init("none.json", 300, false);
        list.matchServer();
        assertTrue(await(answers).startsWith("0 "));
    }

    @Test
    public void developModePickInTheDialogEndsTheMatch() throws Exception {
        // In develop mode the dialog lists all six entries of servers.json, the develop-only one
        // too, with the first checked, and nothing is answered before a pick; the unserved publish
        // file does not stop it.
        init("none.json", 300, true);
        list.matchServer();
        AlertDialog dialog = awaitDialog();
        assertEquals(6, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        assertTrue(answers.isEmpty());

        // Picking the third row answers id 3 and closes the dialog.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("id 3", await(answers));
        assertEquals("200 ", await(answers));
        assertFalse(dialog.isShowing());
        assertEquals(3, list.getSelectedServerId());
    }

    @Test
    public void listWithAKeyOrValueOfTheWrongKindIsAFailedMatch() throws Exception {
        // First a key that is not a number, then an entry that is not an object.
        for (String bad : new String[] {"{\"x\":{}}", "{\"1\":\"common\"}"}) {
            write(remote, "bad.json", bad);
            init("bad.json", 300, false);
            list.matchServer();
            assertTrue(bad, await(answers).startsWith("0 "));
        }
    }

    @Test
    public void publishWithNoServerForThisClientIsAFailedMatch() throws Exception {
        // Only an iOS entry, so the Android client matches nothing and gets code -1.
        write(remote, "ios.json", "{\"5\":{\"name\":\"ios\",\"platform\":1}}");
        init("ios.json", 300, false);
        list.matchServer();
        assertEquals("-1 no server matches this client", await(answers));
    }
}
