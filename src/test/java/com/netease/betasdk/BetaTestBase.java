/*
 * Base for the Robolectric tests. Before each test it builds a set-up activity, makes it the
 * player's current activity, and serves a "remote" folder in the activity's cache dir through a
 * local static file server, which is stopped after the test. Helpers write files, hash bytes as
 * lower-case hex MD5, and poll for a dialog or a queued answer, each giving up after about five
 * seconds.
 */
package com.netease.betasdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StaticFileServer;

/** The game's side: its activity, and a file server for the lists and downloads. */
@RunWith(RobolectricTestRunner.class)
public abstract class BetaTestBase {
    protected Activity activity;
    protected File remote;
    protected StaticFileServer server;

    @Before
    public void startHost() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        remote = new File(activity.getCacheDir(), "remote");
        // Files written here are what the server hands out.
        remote.mkdirs();
        server = new StaticFileServer(remote);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    protected File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        // Parent folders are made first, so a name with a path such as "res/a.bin" works.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    protected static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The dialog the SDK posts to the game's activity from its worker thread. */
    protected static AlertDialog awaitDialog() throws InterruptedException {
        AlertDialog dialog = null;
        // Up to 250 rounds of 20 ms, about 5 s; each round runs the main looper's queued tasks, so
        // a dialog posted from a worker thread gets shown.
        for (int i = 0; i < 250 && dialog == null; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull("no dialog within 5 s", dialog);
        return dialog;
    }

    protected static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, which the assert turns into a failure.
        T value = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer within 5 s", value);
        return value;
    }
}
