/*
 * Returns true at the first hit among three checks, in order: a fingerprint beginning with
 * "unknown", any marker found in the joined build strings, then any listed device file that
 * exists.
 */
package com.netease.rum.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells an emulator from a device by its build strings and the emulator's own device files.
 */
public class EmulatorDetector {

    private static final String[] MARKS = {"generic", "google_sdk", "emulator", "sdk_gphone", "goldfish",
            "ranchu", "vbox86", "nox", "ttvm", "android sdk built for", "genymotion", "bluestacks"};
    private static final String[] FILES = {"/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props"};

    public static boolean detectLocal(Context context) {
        // Joining the fields with "|" and lower-casing them lets one contains() per marker cover
        // every field, so a MODEL of "Android SDK built for x86" matches "android sdk built for".
        String build = (Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.BRAND + "|"
                + Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.HARDWARE + "|" + Build.BOARD).toLowerCase();
        if (Build.FINGERPRINT.startsWith("unknown")) return true;
        for (String mark : MARKS) {
            if (build.contains(mark)) return true;
        }
        for (String f : FILES) {
            if (new File(f).exists()) return true;
        }
        return false;
    }
}
