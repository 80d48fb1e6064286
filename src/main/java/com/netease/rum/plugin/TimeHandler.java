/*
 * Runs one background HandlerThread and passes every message sent to it on to all registered
 * callbacks, so PeriodLifeProxy's periodic work runs off the caller's thread.
 */
package com.netease.rum.plugin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;

public class TimeHandler extends Handler {

    private static TimeHandler timeHandler = null;
    /**
     * Because this is a HashSet, registering the same callback object twice has no effect, and the
     * call order is unspecified.
     */
    private final HashSet<Handler.Callback> set = new HashSet<>();

    private TimeHandler(Looper looper) {
        super(looper);
    }

    public void registerCallback(Handler.Callback callback) {
        set.add(callback);
    }

    public static TimeHandler getInstance() {
        if (null == timeHandler) {
            HandlerThread handlerThread = new HandlerThread("TimeHandlerThread");
            handlerThread.start();
            timeHandler = new TimeHandler(handlerThread.getLooper());
        }
        return timeHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i("RUM", "handleMessage msg.what=" + msg.what);
        for (Handler.Callback callback : set) {
            // Every callback sees every message and must filter on msg.what itself; return values
            // are ignored.
            callback.handleMessage(msg);
        }
    }
}
