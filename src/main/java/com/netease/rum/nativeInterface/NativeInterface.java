/*
 * Declares the Java side of the RUMPluginManager native library. The library is loaded once when
 * the class initializes. After that, callers reach the instance methods (frame callbacks, lag
 * monitoring, key/value info) through the lazily created singleton, while the static memory probes
 * need no instance.
 */
package com.netease.rum.nativeInterface;

import android.util.Log;

import com.netease.rum.util.LogUtil;

/**
 * Native的接口类
 */
public class NativeInterface {

    private static final String TAG = "NativeInterface";
    static private NativeInterface sRumNativeInterface = null;

    /**
     * 加载so
     */
    static {
        Log.i("RUM", "load so");
        try {
            System.loadLibrary("RUMPluginManager");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("RUM", "Exception=" + e.toString());
        }
        LogUtil.i("RUM", "load SDKlib so suc");
    }

    private NativeInterface() {
    }

    public static NativeInterface getInstance() {
        // Created on the first call and returned unchanged on every later call.
        if (sRumNativeInterface == null) {
            sRumNativeInterface = new NativeInterface();
        }
        return sRumNativeInterface;
    }

    public native void isJank();

    public native void frameCallbackLikeGame();

    public native void frameCallback();

    public native void testFunc(long value);

    public native void setInfoL(String key, int value);

    public native void setInfoB(String key, boolean value);

    public native void setInfoI(String key, int value);

    public native void setInfo(String key, String value);

    public native void startLagMonitor();

    public native void stopLagMonitor();

    public native void sleepLagMonitor();

    public native void wakeupLagMonitor();

    public static native void hookAppExit(String isLogin);

    public static native boolean tryAlloc(int nBytes);   //测试系统内存

    public static native boolean occupyMemory(int nMb);  //占用内存

    public static native void getFullMemoryStatus(int[] array);  //全内存使用状态

    public static native long getPssMemory();   //获取当前进程使用内存大小

    /**
     * Native层卡顿堆栈回调函数
     *
     * @param eventType
     * @param info
     */
    public static void handleJankStackBackTrace(final int eventType, final String info) {
        // Only logs the event type and info string; no other handling happens on the Java side.
        LogUtil.i("RUM", "RUM [StackNativeInterface] [handleJankStackBackTrace] eventType=" + eventType + ", info=" + info);
    }

}
