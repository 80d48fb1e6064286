/*
 * Tests WebViewPluginShare's image flow. AlertClickImage reads the nt_save and nt_share tokens in
 * an image URL, together with the static cfShare flags, to decide which menu rows to offer. The
 * save row downloads the image into the public Pictures folder. The share row offers the channels
 * that are both switched on and present in SdkU3d's platform list, then hands a JSON request to
 * SdkU3d.shareHandler. Images come from a local file server that serves one 30×20 PNG from a temp
 * folder. Saving and sharing finish asynchronously, so results are awaited by polling dialogs and
 * toasts while the main looper is idled. The permission tests call the plugin's
 * onRequestPermissionsResult and onActivityResult directly.
 */
package com.obririx.webview;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;

import com.netease.ntunisdk.base.SdkU3d;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.StaticFileServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginShareTest {
    private Activity activity;
    private StaticFileServer server;
    /**
     * Holds each share request JSON in order. It is a thread-safe list because results can arrive
     * while await is polling.
     */
    private final List<String> shared = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        File root = Files.createTempDirectory("img").toFile();
        // The image is 30 wide and 20 high, so the width and height checks later show the served
        // image survived the round trip.
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(root, "event.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server = new StaticFileServer(root);
        // Every test starts with both flags on and an empty platform list, then adds the platforms
        // it needs.
        WebViewPluginShare.cfShareWeixin = true;
        WebViewPluginShare.cfShareWeibo = true;
        SdkU3d.getInst().platforms.clear();
        SdkU3d.shareHandler = shared::add;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps (about 10 s), idling the main looper each round so
     * posted UI work runs. The final assert fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The comparison is by identity, so passing the last dialog seen (or null) waits for any newer
     * dialog.
     */
    private static AlertDialog awaitNewDialog(AlertDialog before) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The reset lets the same text be awaited again later, as with two failure toasts in a row.
     */
    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void grant(boolean granted) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        else shadowOf(activity.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Counts only files named "wecc_", then 14 digits, then ".png", which is the name pattern
     * saved images are checked against.
     */
    private static File[] savedImages() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.matches("wecc_\\d{14}\\.png"));
    }

    @Test
    public void saveRowDownloadsToPictures() throws Exception {
        grant(true);
        // nt_save alone gives a one-row menu.
        WebViewPluginShare.AlertClickImage(server.url("event.png?nt_save"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"保存图片"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        awaitToast("保存成功");
        File[] saved = savedImages();
        assertEquals(1, saved.length);
        assertEquals(30, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // Saving also sends a media-scanner broadcast for the new file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    @Test
    public void shareRowOffersPresentChannelsAndHandsOnTheRequest() throws Exception {
        // With one platform present and both flags on, the channel dialog lists that platform's
        // two rows, and row 1 is chosen.
        SdkU3d.getInst().platforms.add("Weixin");
        WebViewPluginShare.AlertClickImage(server.url("event.png?nt_share"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"分享图片"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        AlertDialog channels = awaitNewDialog(menu);
        assertArrayEquals(new CharSequence[] {"微信好友", "微信朋友圈"}, shadowOf(channels).getItems());
        shadowOf(channels).clickOnItem(1);
        // Before handing on the request, sharing writes the image to screen_shot.png in the app's
        // external files folder and sends that path as "image". A height of 20 shows it is the
        // served image, and row 1 maps to shareChannel 102.
        JSONObject request = new JSONObject(shared.get(0));
        File file = new File(request.getString("image"));
        assertEquals(new File(activity.getExternalFilesDir(null), "screen_shot.png"), file);
        assertEquals(20, BitmapFactory.decodeFile(file.getPath()).getHeight());
        assertEquals(102, request.getInt("shareChannel"));
        // A Unity message with an empty payload is also sent to the cloned WebViewManager object.
        assertTrue(UnityPlayer.messages.contains("WebViewManager(Clone).OnWebViewShare: "));
    }

    @Test
    public void tokensAndFlagsPickTheRows() {
        // Each case gives a URL, whether cfShareWeibo is on (cfShareWeixin stays off in this
        // loop), and the expected rows joined by commas. An empty expectation means no dialog,
        // which is checked by the latest dialog being the same object as before. nt_share with no
        // flag on therefore offers nothing, and a URL without a token offers nothing.
        String[][] cases = { // url, flags on?, rows
            {"a.png?nt_save_share", "y", "保存图片,分享图片"}, {"a.png?nt_save", "y", "保存图片"},
            {"a.png?nt_share", "n", ""}, {"a.png?nt_share", "y", "分享图片"}, {"a.png", "y", ""}};
        for (String[] c : cases) {
            WebViewPluginShare.cfShareWeibo = c[1].equals("y");
            WebViewPluginShare.cfShareWeixin = false;
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            WebViewPluginShare.AlertClickImage(c[0]);
            AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
            if (c[2].isEmpty()) assertSame(c[0], before, after);
            else assertEquals(c[0], c[2], String.join(",", shadowOf(after).getItems()));
        }
    }

    @Test
    public void channelCodes() throws Exception {
        SdkU3d.getInst().platforms.add("Weixin");
        SdkU3d.getInst().platforms.add("Weibo");
        // With both platforms present and both flags on, the share dialog has three rows. Choosing
        // rows 0, 1 and 2 gives the channel/scene pairs 101/0, 102/1 and 100/1, in the order the
        // handler received them.
        for (int row = 0; row < 3; row++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            WebViewPluginShare.AlertClickShare("/x.png");
            shadowOf(awaitNewDialog(before)).clickOnItem(row);
        }
        String codes = "";
        for (String json : shared) {
            JSONObject o = new JSONObject(json);
            codes += o.getInt("shareChannel") + "/" + o.getInt("shareScene") + " ";
        }
        assertEquals("101/0 102/1 100/1 ", codes);
        WebViewPluginShare.cfShareWeibo = false;
        SdkU3d.getInst().platforms.remove("Weixin");
        WebViewPluginShare.AlertClickShare("/x.png"); // Weibo present but not set, Weixin set but absent
        // No channel is both switched on and present, so a failure toast appears instead of a
        // dialog.
        awaitToast("分享失败");
    }

    @Test
    public void permissionResults() throws Exception {
        grant(false);
        String url = server.url("event.png?nt_save");
        // Without permission, saveImage first shows an explanation dialog. Confirming it requests
        // both storage permissions with request code 7891.
        WebViewPluginShare.saveImage(url);
        AlertDialog explain = awaitNewDialog(null);
        assertEquals("权限使用说明", shadowOf(explain).getTitle());
        confirm(explain);
        assertEquals(7891, shadowOf(activity).getLastRequestedPermission().requestCode);
        // 0 is PERMISSION_GRANTED, so the granted array reports success for both permissions.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}, granted = {0, 0};
        String[] perms = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        // denied, may ask again: failure toast, nothing saved
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        WebViewPluginShare.onRequestPermissionsResult(activity, 7891, perms, denied);
        awaitToast("保存失败");
        // denied with "never ask again": settings screen, save resumes after a grant there
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        // With no rationale to show, a denial is treated as final: a dialog offers the app details
        // settings screen, which is started for a result.
        WebViewPluginShare.onRequestPermissionsResult(activity, 7891, perms, denied);
        AlertDialog toSettings = awaitNewDialog(explain);
        confirm(toSettings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The return from settings depends on the actual permission state, not the result code.
        // RESULT_CANCELED fails while the permissions are denied and saves once they are granted.
        WebViewPluginShare.onActivityResult(activity, 9102, Activity.RESULT_CANCELED, null);
        awaitToast("保存失败");
        assertEquals(0, savedImages().length);
        grant(true);
        WebViewPluginShare.onActivityResult(activity, 9102, Activity.RESULT_CANCELED, null);
        awaitToast("保存成功");
        assertEquals(1, savedImages().length);

        // granted in the system request: the kept URL is saved again
        grant(false);
        WebViewPluginShare.saveImage(url);
        grant(true);
        // The reported results and the real permission state are both granted here, so the URL
        // kept by the earlier saveImage call is downloaded.
        WebViewPluginShare.onRequestPermissionsResult(activity, 7891, perms, granted);
        awaitToast("保存成功");
    }

    @Test
    public void failedDownloadShowsTheFailureToast() throws Exception {
        grant(true);
        // A URL the server doesn't have, and a URL whose server has stopped, both end in the save
        // failure toast, including through shareImage. Neither one writes a file or calls the
        // share handler.
        WebViewPluginShare.saveImage(server.url("missing.png"));
        awaitToast("保存失败");
        String dead = server.url("event.png");
        server.stop();
        WebViewPluginShare.shareImage(dead);
        awaitToast("保存失败");
        assertEquals(0, savedImages().length);
        assertTrue(shared.isEmpty());
    }
}
