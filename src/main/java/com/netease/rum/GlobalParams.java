package com.netease.rum;

import android.content.Context;

import com.netease.rum.util.Util;

/**
 * Process-wide ids, filled once at start from the modules framework's deviceInfo module.
 */
public class GlobalParams {
    public static String transid;
    public static String unisdkDeviceId;
    public static String imei;

    public static void init(Context context) {
        Util.getUniqueData(context);
    }
}
