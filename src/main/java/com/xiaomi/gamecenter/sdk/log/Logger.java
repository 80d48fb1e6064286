/*
 * Forwards the SDK's tagged debug and error lines to android.util.Log and turns a throwable into
 * its stack trace text.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.util.Log;

/**
 * Tagged log output of the SDK.
 */
public class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
