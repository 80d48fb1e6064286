/*
 * STAND-IN for the unified SDK's utilities (outside code, not part of this project).
 * getAppVersionName answers the app's version name from the package manager.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.pm.PackageManager;

public class UniSdkUtils {
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
