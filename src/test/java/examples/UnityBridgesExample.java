package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.uniWebView.UniWebViewInterface;
import com.obririx.webview.WebViewPluginWebView;
import com.obririx.webview.WebViewPluginWindow;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Plays Unity's part: the game's activity, the calls Unity makes, and what Unity gets back. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgesExample {
    private Activity activity;

    @Before
    public void unityStarts() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "3.1.0";
        SdkMgr.getInst().channel = "netease";
        UnityPlayer.currentActivity = activity;
        UnityPlayer.listener = (gameObject, method, message) ->
                System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }

    /** What a page does: calls the JavaScript object the web view exposes. */
    private static void page(String json, String callbackJs) throws Exception {
        Object js = shadowOf(UniWebViewInterface.wv).getJavascriptInterface("UniWebView");
        java.lang.reflect.Method callback = js.getClass().getMethod("callback", String.class, String.class);
        callback.setAccessible(true); // the web view reaches the bridge the same way
        callback.invoke(js, json, callbackJs);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void uniWebView() throws Exception {
        UniWebViewInterface bridge = new UniWebViewInterface();
        bridge.SetCallback("WebViewManager");
        bridge.Init();
        System.out.println("user agent: " + UniWebViewInterface.wv.getSettings().getUserAgentString());
        bridge.LoadURL("https://example.com/event.html");
        bridge.SetMargins(0, 120, 0, 0);
        bridge.SetVisibility(true);
        System.out.println("loaded: " + shadowOf(UniWebViewInterface.wv).getLastLoadedUrl()
                + ", visible: " + UniWebViewInterface.wv.isShown());
        page("{\"func\":\"goBack\"}", null);
        page("{\"func\":\"stopGameMusic\"}", null);
        page("{\"func\":\"refreshToken\"}", "onTokenRefreshed");
        System.out.println("page called back: " + shadowOf(UniWebViewInterface.wv).getLastEvaluatedJavascript());
        page("{\"func\":\"closeWebView\"}", null);
        System.out.println("after closeWebView, visible: " + UniWebViewInterface.wv.isShown());
        bridge.Destroy();
        System.out.println("after Destroy: " + UniWebViewInterface.wv);
    }

    @Test
    public void webViewPluginWindow() {
        WebViewPluginWindow window = new WebViewPluginWindow(activity, "WebViewObject", new WebViewPluginWebView(activity));
        window.show();
        window.setSize(800, 450);
        window.setPosition(40, 60);
        window.loadUrl("https://example.com/notice.html", null);
        System.out.println("window showing: " + window.isShowing() + ", size "
                + window.getWindow().getAttributes().width + "x" + window.getWindow().getAttributes().height
                + " at " + window.getWindow().getAttributes().x + "," + window.getWindow().getAttributes().y);
        window.onBackPressed();
        System.out.println("after back key, showing: " + window.isShowing());
        window.dismiss();
        System.out.println("after dismiss, showing: " + window.isShowing());
    }
}
