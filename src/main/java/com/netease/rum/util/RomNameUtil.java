/*
 * Reads each listed system property in table order and returns the first non-empty one as "label
 * value", for example "MIUI V14". When no property is set, it falls back to Build.DISPLAY.
 */
package com.netease.rum.util;

import android.os.Build;

/**
 * Names the vendor ROM from the system property each vendor sets.
 */
public class RomNameUtil {

    private static final String[][] ROMS = {{"ro.miui.ui.version.name", "MIUI"}, {"ro.build.version.emui", "EMUI"},
            {"ro.build.version.opporom", "ColorOS"}, {"ro.vivo.os.version", "FuntouchOS"},
            {"ro.build.version.oneui", "OneUI"}, {"ro.flyme.version.id", "Flyme"}, {"ro.rom.version", "HarmonyOS"}};

    public static String getRomName() {
        for (String[] rom : ROMS) {
            String v = android.os.SystemProperties.get(rom[0], "");
            if (!v.isEmpty()) return rom[1] + " " + v;
        }
        return Build.DISPLAY;
    }
}
