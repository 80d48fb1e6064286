/*
 * Tests WebViewPluginWindow, a dialog that hosts a web view above Unity's activity. Through it the
 * test loads pages and posts forms, sizes and places the window, hides and shows it, and hands
 * focus and keys back to the activity. UnityActivity records the key dispatches and focus changes
 * that reach it. HostWebView records POST requests that Robolectric doesn't keep. The tests check
 * that a dismissed window ignores further loads and resizes, the exact order of forwarded key
 * events, and that the status bar height is added to y only when the activity isn't full screen.
 */
package com.obririx.webview;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginWindowTest {
    /** Unity's activity: records what the dialog hands on to it. */
    public static class UnityActivity extends Activity {
        /**
         * A thread-safe list, because the focus changes arrive from timer threads while the test
         * thread reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            seen.add("dispatch " + event.getKeyCode());
            return super.dispatchKeyEvent(event); // leads to onKeyDown, as in Unity's activity
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Returns add's result, which is true, so every key counts as handled.
            return seen.add("keyDown " + keyCode);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            seen.add("focus " + hasFocus);
        }
    }

    /** The host's web view; Robolectric keeps no record of POST, so it is kept here. */
    static class HostWebView extends WebViewPluginWebView {
        String posted;

        HostWebView(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            // The body is decoded as UTF-8 so the non-ASCII form value compares as text.
            posted = url + " " + new String(postData, StandardCharsets.UTF_8);
        }
    }

    private UnityActivity activity;
    private HostWebView webView;
    private WebViewPluginWindow window;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        webView = new HostWebView(activity);
        window = new WebViewPluginWindow(activity, "WebViewObject", webView);
    }

    @Test
    public void dialogShowsAndDrivesTheWebView() throws Exception {
        window.show();
        // show() places the web view inside the window's mContent container.
        assertEquals(window.mContent, webView.getParent());
        window.loadUrl("http://127.0.0.1/page.html", null);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        // A non-null second argument turns the load into a POST with that string as the body.
        window.loadUrl("http://127.0.0.1/form", "name=ゲーム");
        assertEquals("http://127.0.0.1/form name=ゲーム", webView.posted);

        window.setSize(640, 360);
        window.setPosition(12, 100);
        WindowManager.LayoutParams at = window.getWindow().getAttributes();
        // Width, height and x pass through unchanged, while y gains mStatusBarHeight because the
        // test activity isn't full screen.
        assertArrayEquals(new int[] {640, 360, 12, 100 + window.mStatusBarHeight}, new int[] {at.width, at.height, at.x, at.y});

        // Hiding sets both the not-touchable and not-focusable flags and sets the web view's alpha
        // to 0.001. Showing clears both flags and restores alpha 1.
        window.setVisible(false);
        assertEquals(FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE, at.flags & (FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE));
        assertEquals(0.001f, webView.getAlpha(), 0f);
        window.setVisible(true);
        assertEquals(0, window.getWindow().getAttributes().flags & (FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE));
        assertEquals(1f, webView.getAlpha(), 0f);
        window.clearCache();
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // focus is handed back to Unity 300 ms and 1000 ms after show, from timer threads
        for (int i = 0; i < 40 && activity.seen.size() < 2; i++) Thread.sleep(50);
        assertEquals(List.of("focus true", "focus true"), activity.seen);

        // dismiss destroys the web view, so the later loadUrl and setSize are ignored: the last
        // URL and the width stay as they were.
        window.dismiss();
        assertFalse(window.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        window.loadUrl("http://127.0.0.1/late.html", null);
        window.setSize(1, 1);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(640, window.getWindow().getAttributes().width);
    }

    @Test
    public void keysGoToUnityAndBackIsSwallowed() {
        window.show();
        // Keys reach the activity through its dispatchKeyEvent. Volume up (24) is dispatched and
        // then handled as a key down. Back (4) down is dispatched and handled, while back up is
        // only dispatched. onBackPressed adds nothing to the list and leaves the dialog open.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        window.onBackPressed();
        assertTrue(window.isShowing());
        assertEquals(List.of("dispatch 24", "keyDown 24", "dispatch 4", "keyDown 4", "dispatch 4"), activity.seen);
    }

    @Test
    public void statusBarHeightIsAddedOnlyOutsideFullScreen() {
        window.mStatusBarHeight = 63; // as measured on a device with a 63 px status bar
        window.setPosition(0, 100);
        // 100 + 63 = 163.
        assertEquals(163, window.getWindow().getAttributes().y);
        // A window created after FLAG_FULLSCREEN is set on the activity adds no offset, so y stays
        // at 100.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebViewPluginWindow full = new WebViewPluginWindow(activity, "WebViewObject", new WebViewPluginWebView(activity));
        full.setPosition(0, 100);
        assertEquals(100, full.getWindow().getAttributes().y);
    }
}
