/*
 * Checks that Zenlelin picks the first SurfaceView in the activity's view tree and writes captures
 * of it as PNG files under its save path. initScreenshot runs before takeScreenshot so the view
 * has been found. The copies run on a thread named ScreenshotHandlerThread, so the test drains
 * that thread before reading files. A named shot is saved as name.png and an unnamed one under a
 * timestamped name.
 */
package com.zenlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's PixelCopy (legacy graphics) draws the SurfaceView in software and reports
 * SUCCESS; it renders no real pixels, so the files are checked as PNGs of the captured size.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenlelinTest {
    /** Stands for the engine's render view. */
    static class GameView extends SurfaceView {
        GameView(Context context) {
            super(context);
        }
    }

    /** Waits until the screenshot thread has run the copies and the callbacks they queued. */
    private static void drainScreenshotThread() throws InterruptedException {
        // Finds the thread by name among all live threads. get() throws if no such thread was
        // started.
        HandlerThread thread = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ScreenshotHandlerThread")).findFirst().get();
        Handler handler = new Handler(thread.getLooper());
        CountDownLatch done = new CountDownLatch(1);
        // The nested post runs after everything queued ahead of the outer post, and after whatever
        // those tasks queued in turn.
        handler.post(() -> handler.post(done::countDown));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void screenshotsOfTheFirstSurfaceViewAreWrittenAsPng() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout inner = new FrameLayout(activity);
        root.addView(new View(activity));
        root.addView(inner);
        inner.addView(new GameView(activity));
        // This SurfaceView comes after the GameView nested in inner. The log check below shows the
        // search returns the earlier, nested view.
        root.addView(new SurfaceView(activity));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();

        Zenlelin zenlelin = new Zenlelin(activity, activity);
        zenlelin.setPathOfSave("match_01");
        // The save path is the given name under a Screenshot folder, resolved below against the
        // external files directory.
        assertEquals("Screenshot/match_01", zenlelin.whereSavePath());
        zenlelin.initScreenshot();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("found: " + GameView.class.getName())));
        zenlelin.takeScreenshot("goal");
        zenlelin.takeScreenshot();

        File dir = new File(activity.getExternalFilesDir(null), zenlelin.whereSavePath());
        View decor = activity.getWindow().getDecorView();
        drainScreenshotThread();
        Bitmap goal = BitmapFactory.decodeFile(new File(dir, "goal.png").getPath());
        // The captured image has the decor view's width and height.
        assertEquals(decor.getWidth(), goal.getWidth());
        assertEquals(decor.getHeight(), goal.getHeight());
        // The unnamed shot is named Screenshot_ followed by an eight-digit, a six-digit and a
        // three-digit group of numbers.
        File[] stamped = dir.listFiles((d, name) -> name.matches("Screenshot_\\d{8}_\\d{6}_\\d{3}\\.png"));
        assertEquals(decor.getWidth(), BitmapFactory.decodeFile(stamped[0].getPath()).getWidth());
    }
}
