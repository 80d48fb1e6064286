/*
 * Runs the patch system against files written to the test server. index.txt names one list,
 * art.txt, whose items are checked, downloaded and marked finished. A server list is then matched
 * by channel, and in develop mode chosen from a dialog. Results arrive through delegates that push
 * them onto the answers queue, and the test takes them with await. check runs twice, the second
 * time after the downloads.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.netease.betasdk.BetaTestBase;
import com.netease.betasdk.PatchSystem.NtPatchItem;
import com.netease.betasdk.PatchSystem.NtPatchList;
import com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState;
import com.netease.betasdk.data.NtGameData;
import com.netease.betasdk.download.NtDownloadSource;
import com.netease.betasdk.download.NtDownloadSourceDelegate;
import com.netease.betasdk.download.NtDownloader;
import com.netease.betasdk.serverlist.NtServerList;
import com.netease.betasdk.serverlist.NtServerListDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/** The game: checks its patch lists, downloads what changed, then picks a server. */
public class BetaSdkExample extends BetaTestBase {
    /**
     * All delegates share this queue. Patch states, finished sources and match codes all go
     * through it, so the order of awaits must follow the order of answers.
     */
    final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    void check() throws Exception {
        NtPatchList index = new NtPatchList(server.url("index.txt"), activity.getFilesDir().getPath(), "index.txt");
        // index.txt's one line names art.txt, so this list is flagged as an index.
        index.isIndexList = true;
        index.checkUpdate((list, state) -> answers.add(state));
        NtPatchState state = (NtPatchState) await(answers);
        System.out.println("patch check: " + state + ", " + index.getNewItems().size() + " new items, "
                + index.getUpdateSize() + " bytes");
        // Only NtPatchNeedUpdate leads to a download.
        if (state == NtPatchState.NtPatchNeedUpdate) download(index);
    }

    void download(NtPatchList index) throws Exception {
        NtDownloader downloader = new NtDownloader();
        downloader.delegate = (dl, speed) -> System.out.println("download progress: " + speed + " bytes/s");
        for (NtPatchItem item : index.getNewItems()) {
            // Each new item is queued with its URL, a local path under files/game, its name, md5
            // and size.
            NtDownloadSource source = downloader.addDownloadTask(server.url(item.fileName),
                    activity.getFilesDir() + "/game/" + item.fileName, item.fileName, item.md5, item.size);
            source.delegate = new NtDownloadSourceDelegate() {
                public void onStartDownloadSource(NtDownloadSource s) { }

                public void downloadSource(NtDownloadSource s, int read, long written, long expected, int code, long speed) { }

                public void didDownloadFinish(NtDownloadSource s) {
                    System.out.println("downloaded " + s.fileName + ": " + s.style + ", code " + s.resultCode);
                    // finishUpdateItem runs for each finished file before its answer is queued. So
                    // the list is already updated when the matching await returns.
                    index.finishUpdateItem(s.fileName);
                    answers.add(s);
                }
            };
        }
        downloader.startAllTask();
        // One await per new item, since each finished source adds exactly one answer.
        for (int i = 0; i < index.getNewItems().size(); i++) await(answers);
    }

    @Test
    public void run() throws Exception {
        StringBuilder list = new StringBuilder(), md5s = new StringBuilder();
        for (String name : new String[] {"hero.png", "map.bin"}) {
            // Each file is its name plus " data", repeated 50,000 times. For example, "hero.png
            // data" is 13 bytes, giving 650,000 bytes, and map.bin gives 12 × 50,000 = 600,000.
            byte[] data = (name + " data").repeat(50_000).getBytes(StandardCharsets.UTF_8);
            write(remote, name, data);
            // art.txt lines are name, md5, size. index.txt then gives art.txt the md5 of its
            // items' md5 strings joined in order, with size 0.
            list.append(name).append(',').append(md5(data)).append(',').append(data.length).append('\n');
            md5s.append(md5(data));
        }
        write(remote, "art.txt", list.toString());
        write(remote, "index.txt", "art.txt," + md5(md5s.toString().getBytes(StandardCharsets.UTF_8)) + ",0\n");
        check();
        check();

        write(remote, "servers.json", "{\"1\":{\"name\":\"common\",\"host\":\"common.host\"},"
                + "\"2\":{\"name\":\"huawei\",\"channels\":[\"huawei\"],\"host\":\"huawei.host\"},"
                + "\"3\":{\"name\":\"test\",\"develop\":true,\"host\":\"test.host\"}}");
        // Entry 2 lists this channel, entry 1 has no channel list, and entry 3 is flagged develop.
        NtGameData.Instance().channel = "huawei";
        NtServerList servers = new NtServerList();
        servers.delegate = new NtServerListDelegate() {
            public void ServerListMatchData(String serverId) { System.out.println("server chosen: " + serverId); }

            public void ServerListMatchResult(int code, String msg) { answers.add(code); }
        };
        // The false run is printed as the publish match. The true run below instead opens a dialog
        // to choose from.
        servers.initConfig(server.url("servers.json"), server.url("servers.json"), 300, false);
        servers.matchServer();
        System.out.println("publish match: " + await(answers) + ", host " + servers.getServerConfig("host"));

        servers.initConfig(server.url("servers.json"), server.url("servers.json"), 300, true);
        servers.matchServer();
        AlertDialog dialog = awaitDialog();
        System.out.println("develop dialog: " + dialog.getListView().getCount() + " servers, picking the third");
        // Index 2 picks the third listed server; the code from ServerListMatchResult then ends the
        // wait.
        shadowOf(dialog).clickOnItem(2);
        System.out.println("develop match: " + await(answers) + ", host " + servers.getServerConfig("host"));
        // The statistics are read back from what was logged under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DcToolForPatchSystem")) {
            System.out.println("statistics: " + item.msg);
        }
    }
}
