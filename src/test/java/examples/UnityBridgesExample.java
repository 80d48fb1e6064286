package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.SurfaceView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SdkU3d;
import com.netease.uniWebView.UniWebViewInterface;
import com.obririx.sys.SystemData;
import com.obririx.webview.WebViewPluginShare;
import com.obririx.webview.WebViewPluginWebView;
import com.obririx.webview.WebViewPluginWindow;
import com.unity3d.player.UnityPlayer;
import com.zenlelin.Zenlelin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.server.StaticFileServer;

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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void saveAndShareImages() throws Exception {
        File root = Files.createTempDirectory("cdn").toFile();
        Bitmap poster = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        poster.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(root, "poster.png"))) {
            poster.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StaticFileServer server = new StaticFileServer(root);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebViewPluginShare.cfShareWeixin = true;
        WebViewPluginShare.cfShareWeibo = true;
        SdkU3d.getInst().platforms.add("Weibo");
        SdkU3d.shareHandler = json -> System.out.println("share SDK <- " + json);

        String url = server.url("poster.png?nt_save_share");
        WebViewPluginShare.AlertClickImage(url);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("image menu: " + Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        System.out.println("save: toast " + ShadowToast.getTextOfLatestToast() + ", files " + Arrays.toString(pictures.list()));

        WebViewPluginShare.AlertClickImage(url);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("share channels (Weibo present, Weixin not): " + Arrays.toString(shadowOf(channels).getItems()));
        shadowOf(channels).clickOnItem(0);
        System.out.println("server requests: " + server.requests);
        server.stop();
    }

    @Test
    public void settingsAndScreenshot() throws Exception {
        SystemData data = new SystemData(activity);
        data.setUserToken("token-not-logged");
        data.setBgmVolume(1.7f);
        data.setSoundOff(-2);
        System.out.println("settings: bgm " + data.getBgmVolume() + ", se " + data.getSeVolume()
                + ", sound off " + data.getSoundOff() + ", token kept " + !data.getUserToken().isEmpty()
                + ", serial " + data.getSerial());

        activity.setContentView(new SurfaceView(activity));
        ShadowLooper.idleMainLooper();
        Zenlelin zenlelin = new Zenlelin(activity, activity);
        zenlelin.setPathOfSave("example");
        zenlelin.initScreenshot();
        zenlelin.takeScreenshot("result");
        File png = new File(activity.getExternalFilesDir(null), zenlelin.whereSavePath() + "/result.png");
        waitFor(() -> BitmapFactory.decodeFile(png.getPath()) != null);
        Bitmap shot = BitmapFactory.decodeFile(png.getPath());
        System.out.println("screenshot " + zenlelin.whereSavePath() + "/result.png: " + shot.getWidth() + "x" + shot.getHeight()
                + " (root view " + activity.getWindow().getDecorView().getWidth() + "x" + activity.getWindow().getDecorView().getHeight() + ")");
    }
}
