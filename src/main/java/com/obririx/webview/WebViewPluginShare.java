/*
 * Lets a user save or share a web image from a Unity activity. AlertClickImage reads markers in
 * the image URL to offer a save entry, a share entry or both, and runs the chosen action on a new
 * thread. Saving downloads the bitmap and writes a PNG to the public pictures folder. It first
 * makes sure storage permission is held; if not, it parks the URL in saveUrl so the permission and
 * settings callbacks can retry it. Sharing writes the bitmap to app storage, offers the enabled
 * channels in a second dialog, and passes a JSON description to SdkU3d.ntShare.
 */
package com.obririx.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.base.SdkU3d;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WebViewPluginShare {
     /**
      * Storage permissions checked before saving; any entry not yet granted is requested in one
      * batch.
      */
     private static String[] PERMISSION_LIST = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code for the runtime permission request; onRequestPermissionsResult ignores any
     * other code.
     */
    private static final int REQUEST_CODE = 7891;
    /**
     * Request code for the system settings screen, so onActivityResult can re-check permissions
     * when the user returns from it.
     */
    private static final int REQUEST_CODE_SETTING = 9102;
    /**
     * Public switches set outside this class. Either one being true enables the share entry in
     * AlertClickImage, and each one gates its own channels in AlertClickShare.
     */
    public static boolean cfShareWeixin;
    public static boolean cfShareWeibo;

    /**
     * URL of a save that was put off while permission was missing; both permission callbacks retry
     * it when it is non-null.
     */
    private static String saveUrl;

    /**
     * Builds the dialog directly without posting to the UI thread, so it relies on being called on
     * a thread that can show dialogs.
     */
    public static void AlertClickImage(String imageUrl) {
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<Integer> type = new ArrayList<>();

        // A URL holding "nt_save_share" contains "nt_save" too, so it gets the save entry.
        if (imageUrl.contains("nt_save") || imageUrl.contains("nt_save_share")) {
            texts.add("保存图片");
            type.add(0);
        }
        // The share entry also needs at least one share flag on; for example, "nt_share" with both
        // flags false yields no entries and no dialog.
        if ((imageUrl.contains("nt_share") || imageUrl.contains("nt_save_share")) && (cfShareWeixin || cfShareWeibo) ) {
            texts.add("分享图片");
            type.add(1);
        }

        // No matching marker means nothing to offer, so the click is ignored silently.
        if (texts.size() == 0) {
            return;
        }
        String[] items = new String[texts.size()];
        texts.toArray(items);
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setItems(items, (dialog, which) -> {
                    // type runs parallel to texts, so the clicked position maps back to an action
                    // code. With only the share entry shown, which=0 gives type 1.
                    Integer t = type.get(which);


                    switch (t) {
                        case 0:
                            // Both actions open a network connection, so they run on a new thread
                            // instead of the dialog callback's thread.
                            new Thread(() -> {
                                saveImage(imageUrl);
                            }).start();
                            break;
                        case 1:
                            new Thread(() -> {
                                shareImage(imageUrl);
                            }).start();
                            break;
                        default:
                    }
                }).show();
    }


    /**
     * Runs on a worker thread. Toasts are posted back to the UI thread because they cannot be
     * shown from here.
     */
    public static void saveImage(String imageUrl) {
        try {
            // Cleared first so a later permission callback only retries a save that is still
            // waiting for permission.
            saveUrl = null;
            // Returns false while the permission dialog is pending; the URL is kept and the save
            // resumes from onRequestPermissionsResult or onActivityResult.
            if(!requestStoragePermission(UnityPlayer.currentActivity)){
                saveUrl = imageUrl;
                return;
            }

            Bitmap bitmap = getImageFromUrl(imageUrl);
            if (bitmap != null) {
                // The pattern gives 14 digits, so names read "wecc_" plus 14 digits plus ".png".
                // Two saves in the same second get the same name.
                String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                String fileName = "wecc_" + time + ".png";
                save2Album(bitmap, fileName);

            } else {
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                });
            }
        } catch (Exception e) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
            });
            e.printStackTrace();
        }
    }
    /**
     * Writes into the shared public pictures directory, which is why saveImage checks storage
     * permission first.
     */
    private static void save2Album(Bitmap bitmap, String fileName) {
        //生成路径
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        //文件名 可自行定义
        File file = new File(dir, fileName);
        //保存
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality argument of 80 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();

            //保存图片后发送广播通知更新数据库
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                Toast.makeText(UnityPlayer.currentActivity, "保存成功", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
            });

            e.printStackTrace();
        } finally {
            // Closes the stream when compress or flush throws before the explicit close; a failure
            // while closing is ignored.
            try {
                if(fos != null){
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null for any non-200 status, for any exception, or when BitmapFactory cannot decode
     * the body; every caller treats null as failure.
     */
    private static Bitmap getImageFromUrl(String img_url) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(img_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");//设置请求方法为GET
            connection.setReadTimeout(5000);//设置请求过时时间为5秒
            connection.connect();//连接服务端

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The stream is decoded fully before the finally block disconnects.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } else {
                Log.d("lyf--", "访问失败===responseCode：" + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }


    /**
     * Uses the app's own external files directory, so sharing needs no storage permission check.
     * The share dialog only opens once the file is fully written and closed.
     */
    private static void save2Share(Bitmap bitmap, String fileName) {
        //生成路径
        File dir = UnityPlayer.currentActivity.getExternalFilesDir(null);
        //文件名 可自行定义
        File file = new File(dir, fileName);
        //保存
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();

           // AlertClickShare is called from this worker thread and posts its dialog to the UI
           // thread itself.
           AlertClickShare(file.getAbsolutePath());


        } catch (Exception e) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity, "分享失败", Toast.LENGTH_SHORT).show();
            });
            e.printStackTrace();
        } finally {
            try {
                if(fos != null){
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * The fixed file name means each share overwrites the previous shared image. A failed download
     * shows the same failure toast as saving.
     */
    public static void shareImage(String imageUrl) {
        try {
            Bitmap bitmap = getImageFromUrl(imageUrl);
            if (bitmap != null) {

                String fileName = "screen_shot.png";
                save2Share(bitmap,  fileName);

            } else {
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                });
            }
        } catch (Exception e) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
            });
            e.printStackTrace();
        }
    }
    /**
     * Takes a local absolute path and offers only the channels that are both enabled by a flag and
     * reported present by SdkU3d.
     */
    public static void AlertClickShare(String imagePath) {
        try {
            boolean hasWeixin = SdkU3d.getInst().ntHasPlatform("Weixin");
            boolean hasWeibo = SdkU3d.getInst().ntHasPlatform("Weibo");


            ArrayList<String> texts = new ArrayList<>();
            ArrayList<Integer> type = new ArrayList<>();
            // The first platform adds two entries (types 0 and 1), the second adds one (type 2).
            // With both available, positions 0, 1 and 2 map to types 0, 1 and 2.
            if(cfShareWeixin && hasWeixin){
                texts.add("微信好友");
                type.add(0);
                texts.add("微信朋友圈");
                type.add(1);
            }
            if(cfShareWeibo && hasWeibo){
                texts.add("新浪微博");
                type.add(2);
            }

            String[] items = new String[texts.size()];
            texts.toArray(items);


            // No usable channel ends the share with a failure toast instead of an empty dialog.
            if(items.length == 0){
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity, "分享失败", Toast.LENGTH_SHORT).show();
                });
                return;
            }


            UnityPlayer.currentActivity.runOnUiThread(() -> {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setItems(items, (dialog, which) -> {
                            Integer shareChannel = -1;
                            Integer shareScene = -1;

                            // Maps the action code to the channel and scene values passed to the
                            // SDK. For example, only the second platform present gives which=0,
                            // type 2, channel 100 and scene 1.
                            int sharwType = type.get(which);
                            switch (sharwType){
                                case 0:shareChannel = 101; shareScene = 0;break;
                                case 1:shareChannel = 102; shareScene = 1;break;
                                case 2:shareChannel = 100; shareScene = 1;break;
                            }

                            onClickShare(imagePath , shareChannel, shareScene);

                        })
                        .show();

            });
        } catch (Exception e) {
            e.printStackTrace();
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity, "分享失败", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Packs the share description into a map and converts it to a JSON string, the form
     * SdkU3d.ntShare takes.
     */
    private static void onClickShare(String imagePath, int shareChannel, int shareScene) {
        try {
            Map<String, Object> shareInfoMap = new HashMap<>();
            shareInfoMap.put("text", "KONAMI正版卡牌足球手游");
            shareInfoMap.put("desc", "KONAMI正版卡牌足球手游");
            shareInfoMap.put("title", "实况:王者集结");
            shareInfoMap.put("link", "");

            //本地图片 此处传入本地文件绝对路径 不带file://
            shareInfoMap.put("image", imagePath);
            // The same path goes under both image keys.
            shareInfoMap.put("u3dShareBitmap", imagePath);

            shareInfoMap.put("u3dshareThumb", "");


            shareInfoMap.put("shareType", 1);

            shareInfoMap.put("shareChannel", shareChannel);
            shareInfoMap.put("shareScene", shareScene);

            String shareInfo = new JSONObject(shareInfoMap).toString();

            SdkU3d.ntShare(shareInfo);
            // Tells the Unity object "WebViewManager(Clone)" right after ntShare returns; it
            // carries no result of the share.
            UnityPlayer.UnitySendMessage("WebViewManager(Clone)", "OnWebViewShare", "");
        } catch (Exception e) {
            e.printStackTrace();
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity, "分享失败", Toast.LENGTH_SHORT).show();
            });
        }
    }
    /**
     * Returns true only when every permission in PERMISSION_LIST is already granted. Otherwise it
     * shows an explanation dialog and returns false right away, without waiting for the user.
     */
    static private boolean requestStoragePermission(Activity activity) {
        List<String> needApplyPermissionList = checkPermission(activity, PERMISSION_LIST);
        if (needApplyPermissionList.isEmpty()) { //如果是空，说明全部已经获取权限，直接返回
            return true;
        }

        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("权限使用说明");
            builder.setMessage("我们需要申请存储空间权限管理游戏资源，您可以选择同意或不同意开启权限，若是不同意则会影响部分功能。");
            // The dialog cannot be dismissed; its only button starts the system permission
            // request.
            builder.setCancelable(false);

            builder.setPositiveButton("知道了", (dialog, which) -> requestPermission(activity, needApplyPermissionList));
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        });

        return false;
    }

    /**
     * Returns the permissions not yet granted, in input order; an empty list means all are
     * granted.
     */
    static private List<String> checkPermission(Activity activity, String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();

        for (final String perm : permissions) {
            int ret = ActivityCompat.checkSelfPermission(activity, perm);
            if (ret != PackageManager.PERMISSION_GRANTED) { // 如果某个未获取授权的，则标记到列表
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }


    static private void requestPermission(Activity activity, List<String> permissions) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[]{}), REQUEST_CODE);
    }

    /**
     * Retries the saved URL only when every result is granted. The first denial ends handling
     * after one dialog or toast.
     */
    static public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            for (int index = 0; index < permissions.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) continue;

                // Runtime permissions and rationale checks exist only from Android M, so older
                // versions just report failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, false here means the system will not show the prompt again,
                    // so the user is sent to the settings screen instead.
                    boolean dontAskFor = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index]);
                    if (dontAskFor) {
                        activity.runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("要管理游戏资源，你必须授予应用访问设备中的文件、媒体和照片的权限。 文件访问权限可以在“应用信息”中更改。");
                            builder.setCancelable(false);

                            builder.setPositiveButton("转到应用信息", (dialog, which) -> {
                                ShowSettings(activity);
                            });

                            builder.setNegativeButton("取消", (dialog, which) -> {
                                UnityPlayer.currentActivity.runOnUiThread(() -> {
                                    Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                                });
                            });
                            AlertDialog alertDialog = builder.create();

                            alertDialog.show();
                        });
                    } else {
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    UnityPlayer.currentActivity.runOnUiThread(() -> {
                        Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                    });
                }
                return;
            }
            // All permissions were granted, so the save deferred in saveImage restarts on a new
            // worker thread.
            if(saveUrl != null){
                new Thread(() -> {
                    saveImage(saveUrl);
                }).start();
            }
        }
    }

    /**
     * Opens this app's details page and falls back to the general settings screen if no activity
     * handles that intent. Both are started with REQUEST_CODE_SETTING.
     */
    private static void ShowSettings(Activity activity){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
        } catch (ActivityNotFoundException e) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
        }
    }
    
    /**
     * The settings screen returns no grant data, so the result code is ignored and permissions are
     * checked again directly.
     */
    static public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_SETTING) {
            List<String> needApplyPermissionList = checkPermission(activity, PERMISSION_LIST);
            if(needApplyPermissionList.isEmpty()) {
                // If the user enabled storage while in settings, the pending save resumes;
                // otherwise a failure toast is shown.
                if(saveUrl != null) {
                    new Thread(() -> {
                        saveImage(saveUrl);
                    }).start();
                }
            }
            else{
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }
}
