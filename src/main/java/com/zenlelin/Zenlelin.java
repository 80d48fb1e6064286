/*
 * Captures an activity's rendering surface into PNG files under the app's external files
 * directory. initScreenshot must succeed first: it searches the window's view tree for a
 * SurfaceView, starts one background HandlerThread, and allocates one ARGB_8888 bitmap sized to
 * the root view. Each takeScreenshot call posts a PixelCopy request to that thread. On success,
 * the shared bitmap goes to a saveScreenshot overload, which writes it into Screenshot/pathOfSave_
 * under either a timestamped name or a caller-given name.
 */
package com.zenlelin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.icu.text.SimpleDateFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Zenlelin {

    private static final int API_VERSION = 26;
    private static final String SAVE_FORMAT = ".png";
    private static final String PATH_OF_SCREENSHOT = "Screenshot";
    /**
     * Subfolder under Screenshot. Both save methods read it when they write, so a setPathOfSave
     * call affects every later save.
     */
    private String pathOfSave_ = "Default";
    private Activity activity_;
    private Context context_;
    /**
     * The first SurfaceView found by initScreenshot. It stays null if none is found, and
     * takeScreenshot needs it set.
     */
    private View uSurfaceview_;
    private Handler handler_;
    private HandlerThread handlerThread_;
    /**
     * One capture buffer reused by every copy. Each initScreenshot call that finds a surface
     * replaces it with one sized to the root view at that moment.
     */
    private Bitmap bitmap_;

    public Zenlelin(Activity activity, Context context) {
        activity_ = activity;
        context_ = context;
    }

    public void setPathOfSave(String path) {
        pathOfSave_ = path;
    }

    /**
     * Gives the folder relative to the external files directory. For example, with the default
     * "Default" it returns "Screenshot/Default", without the absolute prefix the save methods add.
     */
    public String whereSavePath() {
        return PATH_OF_SCREENSHOT + "/" + pathOfSave_;
    }

    public void initScreenshot() {
        // Searching from the decor view covers the whole window hierarchy, not just the content
        // view.
        uSurfaceview_ = findUnitySurfaceView(activity_.getWindow().getDecorView());
        if (uSurfaceview_ != null) {
            Log.d("MainActivity", "Unity SurfaceView found: " + uSurfaceview_.getClass().getName());
            // 初始化 Handler 和 HandlerThread
            // The thread is made once and kept by later inits.
            if (handlerThread_ == null) {
                handlerThread_ = new HandlerThread("ScreenshotHandlerThread");
                handlerThread_.start();
                handler_ = new Handler(handlerThread_.getLooper());
            }
            // 创建 Bitmap
            View rootView = activity_.getWindow().getDecorView().getRootView();
            // The root view must already be laid out, because createBitmap throws if the width or
            // height is zero.
            bitmap_ = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            Log.d("MainActivity", "Unity SurfaceView not found");
        }
    }

    /**
     * Depth-first pre-order search in child-index order that returns the first SurfaceView or
     * GLSurfaceView. An empty group or a branch with no match yields null.
     */
    private View findUnitySurfaceView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof GLSurfaceView || view instanceof  SurfaceView) {
            // 找到 UnityPlayer 的渲染视图
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                View result = findUnitySurfaceView(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns at once. The copy request runs on the background handler thread, and because the
     * listener is delivered on handler_, the save also runs there.
     */
    public void takeScreenshot() {
        // 异步更新截图
        handler_.post(() -> {
            // The cast covers GLSurfaceView too, since it extends SurfaceView.
            PixelCopy.request((SurfaceView) uSurfaceview_, bitmap_, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    // Only SUCCESS writes a file. Any other result code is logged and nothing is
                    // saved.
                    if (copyResult == PixelCopy.SUCCESS) {
                        // 保存截图
                        saveScreenshot(bitmap_);
                    } else {
                        // 处理错误
                        Log.e("PixelCopy", "PixelCopy失败，错误代码: " + copyResult);
                    }
                }
            }, handler_);
        });
    }

    /**
     * Same flow as takeScreenshot(), except the file is named from savename. For example, "level1"
     * becomes "level1.png", and an existing file with that name is overwritten.
     */
    public void takeScreenshot(String savename) {
        // 异步更新截图
        handler_.post(() -> {
            PixelCopy.request((SurfaceView) uSurfaceview_, bitmap_, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        // 保存截图
                        saveScreenshot(bitmap_, savename);
                    } else {
                        // 处理错误
                        Log.e("PixelCopy", "PixelCopy失败，错误代码: " + copyResult);
                    }
                }
            }, handler_);
        });
    }

    // 将Bitmap保存为PNG文件的方法
    public void saveScreenshot(Bitmap bitmap) {
        long currentTimeMillis = System.currentTimeMillis();
        // The name has millisecond precision, so two captures within the same millisecond get the
        // same filename and the later one overwrites the earlier.
        String datestr = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(currentTimeMillis));
        String filename = "Screenshot_" + datestr + SAVE_FORMAT;
        FileOutputStream fos = null;
        try {
            // The final directory is externalFilesDir/Screenshot/pathOfSave_.
            File screenshotDir = new File(context_.getExternalFilesDir(null), PATH_OF_SCREENSHOT);
            File saveDir = new File(screenshotDir, pathOfSave_);
            if (!saveDir.exists()) {
                // mkdirs also creates missing parents. If it fails, the method returns without
                // writing anything.
                boolean dirCreated = saveDir.mkdirs();
                if (!dirCreated) {
                    Log.e("Screenshot", "Failed to create directory: " + saveDir.getAbsolutePath());
                    return;
                } else {
                    Log.d("Screenshot", "Directory created successfully: " + saveDir.getAbsolutePath());
                }
            }
            File file = new File(saveDir, filename);
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            Log.e("Screenshot", "Error saving screenshot", e);
        } finally {
            // fos stays null when directory creation returns early or the stream fails to open, so
            // close runs only on an opened stream.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("Screenshot", "Error closing FileOutputStream", e);
                }
            }
        }
    }

    // 将Bitmap保存为PNG文件的方法
    public void saveScreenshot(Bitmap bitmap, String savename) {
        // savename is used as given, so a null savename produces "null.png".
        String filename = savename + SAVE_FORMAT;
        FileOutputStream fos = null;

        try {
            File screenshotDir = new File(context_.getExternalFilesDir(null), PATH_OF_SCREENSHOT);
            File saveDir = new File(screenshotDir, pathOfSave_);
            if (!saveDir.exists()) {
                boolean dirCreated = saveDir.mkdirs();
                if (!dirCreated) {
                    Log.e("Screenshot", "Failed to create directory: " + saveDir.getAbsolutePath());
                    return;
                } else {
                    Log.d("Screenshot", "Directory created successfully: " + saveDir.getAbsolutePath());
                }
            }
            File file = new File(saveDir, filename);
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            Log.e("Screenshot", "Error saving screenshot", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("Screenshot", "Error closing FileOutputStream", e);
                }
            }
        }
    }

    /**
     * Blocks the calling thread for the given number of milliseconds. An interrupt ends the wait
     * early and is only logged, and a negative value makes Thread.sleep throw
     * IllegalArgumentException.
     */
    public void sleeptime(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Log.e("Screenshot", "Error sleep", e);
        }
    }
}
