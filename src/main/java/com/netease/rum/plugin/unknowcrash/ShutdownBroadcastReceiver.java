package com.netease.rum.plugin.unknowcrash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.rum.util.LogUtil;

/**
 * The device is shutting down: the app ends with it, which is no unexpected exit, so it is
 * recorded as a normal one.
 */
public class ShutdownBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i("RUM", "ShutdownBroadcastReceiver [onReceive] " + intent.getAction());
        CheckNormalExitManager.getInstance().setNormalExit();
    }
}
