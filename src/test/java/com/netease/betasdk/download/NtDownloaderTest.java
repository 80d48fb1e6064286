/*
 * Tests a downloader against the file server: sources are queued with a URL, final location, name,
 * expected MD5 and size, run on download threads, and reported through a per-source delegate and a
 * downloader delegate that gets speed ticks. The asserts pin down resuming from a partial temp
 * file with a Range request, result codes for a wrong size, a wrong MD5 and a failed move, and
 * suspend then continue.
 */
package com.netease.betasdk.download;

import static com.netease.betasdk.download.NtDownloadSource.NtDownloadSourceStyle.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.betasdk.BetaTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class NtDownloaderTest extends BetaTestBase {
    /** The game's delegate of each source. */
    static class Recorder implements NtDownloadSourceDelegate {
        final LinkedBlockingQueue<NtDownloadSource> finished = new LinkedBlockingQueue<>();
        /**
         * Concurrent, since the callbacks come from download threads while the test reads the map.
         */
        final Map<NtDownloadSource, Long> written = new ConcurrentHashMap<>();

        public void onStartDownloadSource(NtDownloadSource source) {
            written.put(source, source.totalBytesWritten);
        }

        public void downloadSource(NtDownloadSource source, int bytesRead, long totalBytesWritten,
                                   long totalBytesExpectedToWrite, int code, long totalDownloadSpeed) {
            written.put(source, totalBytesWritten);
        }

        public void didDownloadFinish(NtDownloadSource source) {
            finished.add(source);
        }
    }

    byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size gives the same bytes on each run.
        new Random(size).nextBytes(data);
        write(remote, name, data);
        return data;
    }

    NtDownloadSource add(NtDownloader downloader, Recorder recorder, String path, String name,
                         String location, String md5, long size) {
        NtDownloadSource source = downloader.addDownloadTask(server.url(path), location, name, md5, size);
        source.delegate = recorder;
        return source;
    }

    /**
     * Scans all threads for a live download thread, to see that suspending left none running.
     */
    static boolean downloadThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NtDownloadThread && thread.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void downloadsResumeCheckSizeAndMd5MoveAndReport() throws Exception {
        byte[] a = serve("a.bin", 300_000);
        byte[] d = serve("d.bin", 1000);
        String out = activity.getFilesDir() + "/res/";
        // A plain file named "blocker" makes any folder path through it impossible, so moving
        // d3.bin there fails.
        write(activity.getFilesDir(), "blocker", "a file, not a folder");
        NtDownloader downloader = new NtDownloader();
        downloader.threadCount = 3;   // a failed source keeps its slot until continued
        LinkedBlockingQueue<Long> ticks = new LinkedBlockingQueue<>();
        downloader.delegate = (dl, speed) -> ticks.add(speed);
        Recorder recorder = new Recorder();

        // An earlier run got past half of a.bin.
        write(new File(downloader.tempPath), "a.bin_v" + md5(a), Arrays.copyOf(a, 200_000));
        // The temp name is the file name, "_v" and the MD5; getUnFinishFiles reports its length
        // 200000 as a string.
        assertEquals("200000", downloader.getUnFinishFiles().get("a.bin_v" + md5(a)));
        NtDownloadSource ok = add(downloader, recorder, "a.bin", "a.bin", out + "a.bin", md5(a), a.length);
        // d1 expects 5 bytes more than served, d2 an MD5 that cannot match, d3 a location under
        // the blocker file.
        NtDownloadSource size = add(downloader, recorder, "d.bin", "d1.bin", out + "d1.bin", md5(d), d.length + 5);
        NtDownloadSource hash = add(downloader, recorder, "d.bin", "d2.bin", out + "d2.bin", "0123", d.length);
        NtDownloadSource move = add(downloader, recorder, "d.bin", "d3.bin",
                activity.getFilesDir() + "/blocker/d3.bin", md5(d), d.length);
        downloader.startAllTask();
        // One finish per source, failures included.
        for (int i = 0; i < 4; i++) await(recorder.finished);

        assertEquals(NtDownloadSourceStyleFinished, ok.style);
        // The resume asked only for the bytes after the 200000 held.
        assertTrue(server.requests.contains("/a.bin bytes=200000-"));
        assertArrayEquals(a, Files.readAllBytes(new File(out + "a.bin").toPath()));
        assertEquals(300_000L, (long) recorder.written.get(ok));
        // 1103 is a wrong size, 1104 a wrong MD5, 1100 a failed move; each failed source's cache
        // file is deleted.
        assertEquals(1103, size.resultCode);
        assertEquals(1104, hash.resultCode);
        assertEquals(1100, move.resultCode);
        for (NtDownloadSource failed : Arrays.asList(size, hash, move)) {
            assertEquals(NtDownloadSourceStyleFail, failed.style);
            assertFalse(new File(failed.cachePath).exists());
        }

        // Failed sources stay in hand, so the timer goes on reporting each second until stopped.
        long sum = 0;
        while (sum < 103_000) sum += await(ticks);
        // The ticks add up to the bytes fetched in this run: the 100000 left of a.bin plus 1000
        // for each of the three d.bin copies.
        assertEquals(103_000, sum);
        // Stopping marks failed sources Stop and ends the timer, so no tick comes in the next 1.2
        // s.
        downloader.stopAllTask();
        assertEquals(NtDownloadSourceStyleStop, size.style);
        ticks.clear();
        Thread.sleep(1200);
        assertTrue(ticks.isEmpty());
    }

    @Test
    public void suspendKeepsTheCacheAndContinueResumesWithRange() throws Exception {
        byte[] big = serve("big.bin", 3_000_000);
        byte[] small = serve("small.bin", 500);
        String out = activity.getFilesDir() + "/res/";
        final NtDownloader downloader = new NtDownloader();
        // One thread, so small.bin waits behind big.bin.
        downloader.threadCount = 1;
        downloader.delegate = (dl, speed) -> { };
        // Suspends everything from the first progress callback, so big.bin stops part way.
        Recorder recorder = new Recorder() {
            boolean suspended;

            @Override
            public void downloadSource(NtDownloadSource source, int bytesRead, long totalBytesWritten,
                                       long totalBytesExpectedToWrite, int code, long totalDownloadSpeed) {
                if (!suspended) {
                    suspended = true;
                    downloader.suspendAllTask();
                }
            }
        };
        NtDownloadSource first = add(downloader, recorder, "big.bin", "big.bin", out + "big.bin", md5(big), big.length);
        NtDownloadSource second = add(downloader, recorder, "small.bin", "small.bin", out + "small.bin", md5(small), small.length);
        downloader.startAllTask();
        // Waits up to about 5 s for big.bin to show Suspend and its thread to end.
        for (int i = 0; i < 250 && (first.style != NtDownloadSourceStyleSuspend || downloadThreadAlive()); i++) {
            Thread.sleep(20);
        }
        assertFalse(downloadThreadAlive());
        assertEquals(NtDownloadSourceStyleSuspend, first.style);
        assertEquals(NtDownloadSourceStyleWait, second.style);
        // The partial cache stays, so continuing can resume from its length.
        long held = new File(first.cachePath).length();
        assertTrue(held > 0 && held < big.length);
        assertTrue(recorder.finished.isEmpty());

        // Continuing finishes big.bin with a Range from the held length, then small.bin in turn.
        downloader.continueDownload();
        assertEquals(first, await(recorder.finished));
        assertEquals(second, await(recorder.finished));
        assertTrue(server.requests.contains("/big.bin bytes=" + held + "-"));
        assertArrayEquals(big, Files.readAllBytes(new File(out + "big.bin").toPath()));
        assertEquals(NtDownloadSourceStyleFinished, second.style);
    }
}
