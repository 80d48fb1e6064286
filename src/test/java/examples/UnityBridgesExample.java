/*
 * Acts as the game engine calling the Java bridges. Before each test it builds an activity, sets
 * the SDK channel and app version, and sends messages coming back through UnityPlayer to a
 * listener that prints them. webViews drives UniWebViewInterface through the calls an engine
 * makes, invokes the page's JavaScript bridge by reflection, and then shows and resizes a
 * WebViewPluginWindow. imagesSettingsScreenshot serves a PNG from a temp directory, saves and
 * shares it from the image menu, gives SystemData out-of-range settings, and takes a Zenlelin
 * screenshot. waitFor polls with the main looper idling, because that work finishes on other
 * threads.
 */
package examples;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.server.StaticFileServer;

/** Plays Unity's part: the game's activity, the calls Unity makes, and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgesExample {
    private Activity activity;

    @Before
    public void unityStarts() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Writes the version name into the package info the package manager returns for this app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "3.1.0";
        SdkMgr.getInst().channel = "netease";
        // These are static fields, so the bridges see the activity and listener from the latest
        // setup.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.listener = (object, method, message) -> System.out.println("Unity <- " + object + "." + method + "(" + message + ")");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. It returns without failing when time runs
        // out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void webViews() throws Exception {
        UniWebViewInterface bridge = new UniWebViewInterface();
        bridge.SetCallback("WebViewManager");
        // The calls follow the order an engine makes them: callback name, init, load, then show.
        bridge.Init();
        bridge.LoadURL("https://example.com/event.html");
        bridge.SetVisibility(true);
        System.out.println("user agent: " + UniWebViewInterface.wv.getSettings().getUserAgentString());
        // what a page does: calls the JavaScript object the web view exposes
        Object page = shadowOf(UniWebViewInterface.wv).getJavascriptInterface("UniWebView");
        // callback takes a JSON message naming func, plus the name to call back. setAccessible
        // lets reflection invoke it however its class is declared.
        Method send = page.getClass().getMethod("callback", String.class, String.class);
        send.setAccessible(true);
        for (String func : new String[] {"goBack", "stopGameMusic", "refreshToken", "closeWebView"}) {
            // Each func is sent in turn, with the main looper idled after, so the UI work it posts
            // runs before the next one.
            send.invoke(page, "{\"func\":\"" + func + "\"}", "onTokenRefreshed");
            ShadowLooper.idleMainLooper();
        }
        // The last evaluated JavaScript shows what the page was called back with.
        System.out.println("page called back: " + shadowOf(UniWebViewInterface.wv).getLastEvaluatedJavascript());
        bridge.Destroy();

        WebViewPluginWindow window = new WebViewPluginWindow(activity, "WebViewObject", new WebViewPluginWebView(activity));
        window.show();
        window.setSize(800, 450);
        window.setPosition(40, 60);
        // Back is pressed while the window is showing; the print tells whether it stays up.
        window.onBackPressed();
        System.out.println("window " + window.getWindow().getAttributes() + ", showing after back: " + window.isShowing());
        window.dismiss();
    }

    @Test
    public void imagesSettingsScreenshot() throws Exception {
        File root = Files.createTempDirectory("cdn").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(root, "poster.png"))) {
            // A blank 64×48 PNG is enough, since only its download, saving and sharing are
            // exercised.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StaticFileServer server = new StaticFileServer(root);
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Both share flags are on, but only one platform is registered with SdkU3d. The channel
        // dialog print below checks that difference.
        WebViewPluginShare.cfShareWeixin = true;
        WebViewPluginShare.cfShareWeibo = true;
        SdkU3d.getInst().platforms.add("Weibo");
        SdkU3d.shareHandler = json -> System.out.println("share SDK <- " + json);

        String url = server.url("poster.png?nt_save_share");
        WebViewPluginShare.AlertClickImage(url);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("image menu: " + Arrays.toString(shadowOf(menu).getItems()));
        // Item 0 saves the image. The save ends with a toast, which waitFor watches for.
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("save: " + ShadowToast.getTextOfLatestToast() + " " + Arrays.toString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list()));
        WebViewPluginShare.AlertClickImage(url);
        // Item 1 opens the share choice. Its dialog appears later, so the wait compares against
        // the dialog that was latest before it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("channels (Weibo present, Weixin not): " + Arrays.toString(shadowOf(channels).getItems()));
        shadowOf(channels).clickOnItem(0);
        server.stop();

        SystemData data = new SystemData(activity);
        // Both values are out of range; the print shows what SystemData keeps for them.
        data.setBgmVolume(1.7f);
        data.setSoundOff(-2);
        System.out.println("settings: bgm " + data.getBgmVolume() + ", se " + data.getSeVolume() + ", sound off " + data.getSoundOff());

        // A lone SurfaceView as content is the view initScreenshot will find.
        activity.setContentView(new SurfaceView(activity));
        ShadowLooper.idleMainLooper();
        Zenlelin zenlelin = new Zenlelin(activity, activity);
        zenlelin.initScreenshot();
        zenlelin.takeScreenshot("result");
        File png = new File(activity.getExternalFilesDir(null), zenlelin.whereSavePath() + "/result.png");
        Bitmap[] shot = new Bitmap[1];
        waitFor(() -> { // the PNG is written on the screenshot thread
            // decodeFile can throw while the file is only partly written, so that case counts as
            // not done yet.
            try { return (shot[0] = BitmapFactory.decodeFile(png.getPath())) != null; } catch (RuntimeException partlyWritten) { return false; }
        });
        System.out.println("screenshot: " + zenlelin.whereSavePath() + "/result.png " + shot[0].getWidth() + "x" + shot[0].getHeight());
    }
}
