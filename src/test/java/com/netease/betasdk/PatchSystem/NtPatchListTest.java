/*
 * Tests a patch list's check against the copy saved in the activity's files dir, as these asserts
 * pin it down. A list line is "name,md5,size" and other lines are skipped; MD5s match ignoring
 * case; an index list names sub-lists, each with the MD5 of its items' MD5s joined. A check
 * answers once through its callback, and finished items are written into the local lists.
 */
package com.netease.betasdk.PatchSystem;

import static com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState.NtPatchCheckFailed;
import static com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState.NtPatchNeedUpdate;
import static com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState.NtPatchNoChange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.betasdk.BetaTestBase;
import com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class NtPatchListTest extends BetaTestBase {
    File local;

    @Before
    public void localDir() {
        local = activity.getFilesDir();
    }

    /**
     * Runs one check and waits up to 5 s for the state handed to the callback.
     */
    NtPatchState check(NtPatchList list) throws Exception {
        LinkedBlockingQueue<NtPatchState> states = new LinkedBlockingQueue<>();
        list.checkUpdate((l, state) -> states.add(state));
        return await(states);
    }

    NtPatchList indexList() {
        NtPatchList index = new NtPatchList(server.url("index.txt"), local.getPath(), "index.txt");
        index.isIndexList = true;
        return index;
    }

    static List<String> names(List<NtPatchItem> items) {
        List<String> names = new ArrayList<>();
        for (NtPatchItem item : items) names.add(item.fileName);
        return names;
    }

    List<String> localLines(String name) throws Exception {
        return Files.readAllLines(new File(local, name).toPath());
    }

    String md5(String s) throws Exception {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void indexCheckNeedsUpdateThenNoChangeOnceItemsFinish() throws Exception {
        // Two items with CRLF endings and a comment line that is not an item; the index's MD5 for
        // art.txt is the MD5 of "AA01aa02", the item MD5s joined in order.
        write(remote, "art.txt", "a1.png,AA01,100\r\na2.png,aa02,200\r\n# not an item\n");
        write(remote, "code.txt", "c1.lua,cc01,50\n");
        write(remote, "index.txt", "art.txt," + md5("AA01aa02") + ",300\ncode.txt," + md5("cc01") + ",50\n");

        NtPatchList index = indexList();
        // Nothing is held locally, so the size is 350 (300 plus 50) and the new items are the
        // three from both sub-lists.
        assertEquals(NtPatchNeedUpdate, check(index));
        assertEquals(350, index.getUpdateSize());
        List<String> names = names(index.getNewItems());
        Collections.sort(names);
        assertEquals(Arrays.asList("a1.png", "a2.png", "c1.lua"), names);
        String figures = null;
        // The statistics line is polled for up to about 1 s, as it may be logged after the answer.
        for (int i = 0; i < 50 && figures == null; i++, Thread.sleep(20)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DcToolForPatchSystem")) {
                if (item.msg.contains("list=art.txt")) figures = item.msg;
            }
        }
        assertNotNull(figures);
        assertTrue(figures, figures.contains("httpCode=200") && figures.contains("updateItems=2 updateSize=300"));
        for (String name : names) {
            index.finishUpdateItem(name);   // the game downloaded it
        }
        assertEquals(2, localLines("index.txt").size());

        // A fresh list now finds everything held: the index is fetched again, but art.txt is not
        // fetched a second time.
        assertEquals(NtPatchNoChange, check(indexList()));
        assertEquals(1, Collections.frequency(server.requests, "/art.txt"));
        assertEquals(2, Collections.frequency(server.requests, "/index.txt"));
    }

    @Test
    public void checkFailsOnMissingListOrDeadAddress() throws Exception {
        // A 404 fails the check and leaves the HTTP code on the list.
        NtPatchList missing = new NtPatchList(server.url("none.txt"), local.getPath(), "none.txt");
        assertEquals(NtPatchCheckFailed, check(missing));
        assertEquals(404, missing.httpCode);

        int port;
        // Binds a free port and closes the socket, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        NtPatchList dead = new NtPatchList("http://127.0.0.1:" + port + "/x.txt", local.getPath(), "x.txt");
        assertEquals(NtPatchCheckFailed, check(dead));
        assertNotNull(dead.errorMessage);
    }

    @Test
    public void itemNeedsUpdateWhenNotHeldOrMd5Differs() throws Exception {
        // same.png matches despite the MD5 case, changed.png differs, new.png is not held and the
        // broken line is skipped: 20 + 30 = 50.
        write(remote, "files.txt", "same.png,ABCD,10\nchanged.png,1111,20\nnew.png,2222,30\nbroken line\n");
        write(local, "files.txt", "same.png,abcd,10\nchanged.png,0000,20");
        NtPatchList list = new NtPatchList(server.url("files.txt"), local.getPath(), "files.txt");
        assertEquals(NtPatchNeedUpdate, check(list));
        assertEquals(Arrays.asList("changed.png", "new.png"), names(list.getNewItems()));
        assertEquals(50, list.getUpdateSize());
    }

    @Test
    public void indexEntryIsDroppedWhenItsSubListIsHeld() throws Exception {
        write(remote, "art.txt", "a1.png,aa01,100\n");
        // The local art.txt already holds the sub-list's only item, so the check is NoChange and
        // the index entry is saved straight into the local index.
        write(remote, "index.txt", "art.txt," + md5("aa01") + ",100\n");
        write(local, "art.txt", "a1.png,aa01,100");
        assertEquals(NtPatchNoChange, check(indexList()));
        assertEquals(Arrays.asList("art.txt," + md5("aa01") + ",100"), localLines("index.txt"));
    }

    @Test
    public void progressIsSavedEveryElevenItemsAndOnForceSave() throws Exception {
        StringBuilder list = new StringBuilder();
        StringBuilder md5s = new StringBuilder();
        // 13 items f0 to f12 with MD5s m0 to m12, size 1 each.
        for (int i = 0; i < 13; i++) {
            list.append("f").append(i).append(",m").append(i).append(",1\n");
            md5s.append("m").append(i);
        }
        write(remote, "big.txt", list.toString());
        write(remote, "index.txt", "big.txt," + md5(md5s.toString()) + ",13\n");
        NtPatchList index = indexList();
        assertEquals(NtPatchNeedUpdate, check(index));

        // Ten finished items are not saved yet; the eleventh triggers a save of all eleven.
        for (int i = 0; i < 10; i++) index.finishUpdateItem("f" + i);
        assertFalse(new File(local, "big.txt").exists());
        index.finishUpdateItem("f10");
        assertEquals(11, localLines("big.txt").size());
        // f11 alone stays unsaved until forceSaveLocalPatchList writes it, giving 12 lines.
        index.finishUpdateItem("f11");
        index.forceSaveLocalPatchList();
        assertEquals(12, localLines("big.txt").size());

        // A new check resumes from the saved list, so only f12 is left.
        NtPatchList again = indexList();
        assertEquals(NtPatchNeedUpdate, check(again));
        assertEquals(Arrays.asList("f12"), names(again.getNewItems()));
    }

    @Test
    public void failedSubListsGiveOneAnswerOnly() throws Exception {
        write(remote, "art.txt", "a1.png,aa01,100\n");
        write(remote, "index.txt", "art.txt,x,100\nno1.txt,y,1\nno2.txt,z,1\n");
        LinkedBlockingQueue<NtPatchState> states = new LinkedBlockingQueue<>();
        indexList().checkUpdate((l, state) -> states.add(state));
        assertEquals(NtPatchCheckFailed, await(states));
        // the statistics of the index and its three sub-lists come after their answers
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("DcToolForPatchSystem").size() < 4; i++) Thread.sleep(20);
        // With four lines in, any second answer would already be queued, so the queue must be
        // empty.
        assertEquals("[]", states.toString());
    }
}
