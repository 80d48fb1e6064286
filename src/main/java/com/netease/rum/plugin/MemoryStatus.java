package com.netease.rum.plugin;

/**
 * Memory figures in KB. native_status is filled by NativeInterface.getFullMemoryStatus:
 * [0] process Pss, [1] process swap, [2] system MemTotal, [3] system MemAvailable.
 */
public class MemoryStatus {
    public int[] native_status = new int[4];
    public long totalPss;
    public long systemTotalPss;
    public long systemFreePss;

    public void analyze() {
        totalPss = (long) native_status[0] + native_status[1];
        if (native_status[2] > 0) systemTotalPss = native_status[2];
        if (native_status[3] > 0) systemFreePss = native_status[3];
    }
}
