/*
 * Routes every SDK log call to logcat when RUM logging is on and to a LogSystem file mirror once
 * that has started. checkIsLogOpen decides both from marker files under the app's external files
 * directory, so logging is switched on by creating those files on the device. With Rum.sContext
 * null it only clears mIsRumLogOpen.
 */
package com.netease.rum.util;

import android.os.Environment;
import android.util.Log;

import com.netease.rum.Rum;

import java.io.File;

public class LogUtil {

    public static final String TAG = "RUM";

    public static boolean mIsRumLogOpen = false;
    public static boolean mIsJankLogOpen = false;
    private static LogSystem mLogSystem = null;

    public static void d(String msg) {
        LogUtil.d(TAG, msg);
    }

    public static void v(String msg) {
        LogUtil.v(TAG, msg);
    }

    public static void i(String msg) {
        LogUtil.i(TAG, msg);
    }

    public static void w(String msg) {
        LogUtil.w(TAG, msg);
    }

    public static void e(String msg) {
        LogUtil.e(TAG, msg);
    }

    /**
     * The TAG parameter is not used: logcat always gets the class TAG, and the file mirror gets
     * the bare message without tag or level.
     */
    public static void v(String TAG, String msg) {
        if (mIsRumLogOpen) {
            Log.v(LogUtil.TAG, msg);
        }
        // File mirroring does not depend on mIsRumLogOpen; it follows only whether the writer
        // thread started.
        if (mLogSystem != null && mLogSystem.isStart()) {
            mLogSystem.add(msg);
        }
    }

    public static void d(String TAG, String msg) {
        if (mIsRumLogOpen) {
            Log.d(LogUtil.TAG, msg);
        }
        if (mLogSystem != null && mLogSystem.isStart()) {
            mLogSystem.add(msg);
        }
    }


    public static void i(String TAG, String msg) {
        if (mIsRumLogOpen) {
            Log.i(LogUtil.TAG, msg);
        }
        if (mLogSystem != null && mLogSystem.isStart()) {
            mLogSystem.add(msg);
        }
    }

    public static void w(String TAG, String msg) {
        if (mIsRumLogOpen) {
            Log.w(LogUtil.TAG, msg);
        }
        if (mLogSystem != null && mLogSystem.isStart()) {
            mLogSystem.add(msg);
        }
    }

    public static void e(String TAG, String msg) {
        if (mIsRumLogOpen) {
            Log.e(LogUtil.TAG, msg);
        }
        if (mLogSystem != null && mLogSystem.isStart()) {
            mLogSystem.add(msg);
        }
    }

    public static void checkIsLogOpen() {
        // Uses Log directly, so these lines reach logcat even while mIsRumLogOpen is false.
        Log.i(LogUtil.TAG, "LogUtils [checkIsDebug] start");
        mIsRumLogOpen = false;
        try {
            String state = Environment.getExternalStorageState();
            // External storage must be mounted, or be built in and not removable.
            if (Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable()) {
                if (Rum.sContext != null) {
                    String sdcardPath = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();
                    String rumLogFilePath = sdcardPath + File.separator + "ntUniSDK" + File.separator +
                            "base" + File.separator + "rum_debug_log";
                    Log.i(LogUtil.TAG, "LogUtils [checkIsDebug] rumLogFilePath = " + rumLogFilePath);
                    boolean isRumLog = new File(rumLogFilePath).exists();
                    if (isRumLog) {
                        Log.i(LogUtil.TAG, "LogUtils [checkIsDebug] exist rumLogFile");
                        mIsRumLogOpen = true;
                        // A marker at <files>/ntUniSDK/base/rum_debug_log makes LogSystem write to
                        // rum_debug_logcat beside it, emptied on each init. Each call with the
                        // marker present builds a new LogSystem and thread.
                        mLogSystem = new LogSystem();
                        mLogSystem.init(Rum.sContext, 500, rumLogFilePath);
                    }
                    String jankLogFilePath = sdcardPath + File.separator + "ntUniSDK" + File.separator +
                            "base" + File.separator + "jank_debug_log";
                    Log.i(LogUtil.TAG, "LogUtils [checkIsDebug] jankLogFilePath = " + jankLogFilePath);
                    boolean isJankLog = new File(jankLogFilePath).exists();
                    if (isJankLog) {
                        Log.i(LogUtil.TAG, "LogUtils [checkIsDebug] exist jankLogFile");
                        // mIsJankLogOpen is only ever set true here, so removing the marker does
                        // not turn it off unless something else clears it.
                        mIsJankLogOpen = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the check with the flags as they stood when it was thrown.
            Log.d(LogUtil.TAG, "LogUtils [checkIsDebug] Exception =" + e.toString());
            e.printStackTrace();
        }
        Log.i(LogUtil.TAG, "LogUtils [checkIsDebug] mIsRumLogOpen=" + mIsRumLogOpen + ", mIsJankLogOpen=" + mIsJankLogOpen);
    }
}
