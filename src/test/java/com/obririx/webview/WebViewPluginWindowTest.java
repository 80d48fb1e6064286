package com.obririx.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            seen.add("dispatch " + event.getKeyCode());
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            seen.add("keyDown " + keyCode);
            return true;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            seen.add("focus " + hasFocus);
        }
    }

    /** The host's web view: POST has no Robolectric record, so the call is kept here. */
    static class HostWebView extends WebViewPluginWebView {
        String postedUrl;
        byte[] postedData;

        HostWebView(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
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
        assertTrue(window.isShowing());
        assertEquals(window.mContent, webView.getParent());

        window.loadUrl("http://127.0.0.1/page.html", null);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        window.loadUrl("http://127.0.0.1/form", "name=ゲーム");
        assertEquals("http://127.0.0.1/form", webView.postedUrl);
        assertArrayEquals("name=ゲーム".getBytes(StandardCharsets.UTF_8), webView.postedData);

        window.setSize(640, 360);
        window.setPosition(12, 100);
        WindowManager.LayoutParams attrs = window.getWindow().getAttributes();
        assertEquals(640, attrs.width);
        assertEquals(360, attrs.height);
        assertEquals(12, attrs.x);
        assertEquals(100 + window.mStatusBarHeight, attrs.y);

        window.setVisible(false);
        int hidden = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        assertEquals(hidden, window.getWindow().getAttributes().flags & hidden);
        assertEquals(0.001f, webView.getAlpha(), 0f);
        window.setVisible(true);
        assertEquals(0, window.getWindow().getAttributes().flags & hidden);
        assertEquals(1f, webView.getAlpha(), 0f);

        window.clearCache();
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // focus is handed back to Unity 300 ms and 1000 ms after show, from timer threads
        for (int i = 0; i < 40 && activity.seen.size() < 2; i++) Thread.sleep(50);
        assertEquals(List.of("focus true", "focus true"), activity.seen);

        window.dismiss();
        assertFalse(window.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
        window.loadUrl("http://127.0.0.1/late.html", null);
        window.setSize(1, 1);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(640, window.getWindow().getAttributes().width);
    }

    @Test
    public void keysGoToUnityAndBackIsSwallowed() {
        window.show();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        window.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        window.onBackPressed();
        assertTrue(window.isShowing());
        assertTrue(activity.seen.contains("dispatch " + KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(activity.seen.contains("keyDown " + KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(activity.seen.contains("dispatch " + KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void statusBarHeightIsAddedOnlyOutsideFullScreen() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebViewPluginWindow full = new WebViewPluginWindow(activity, "WebViewObject", new WebViewPluginWebView(activity));
        assertTrue(full.mIsFullScreen);
        full.setPosition(0, 100);
        assertEquals(100, full.getWindow().getAttributes().y);
        assertFalse(window.mIsFullScreen);
        window.mStatusBarHeight = 63; // as measured on a device with a 63 px status bar
        window.setPosition(0, 100);
        assertEquals(163, window.getWindow().getAttributes().y);
    }
}
