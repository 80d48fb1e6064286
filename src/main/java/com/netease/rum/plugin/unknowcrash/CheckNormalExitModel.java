/*
 * A plain record of one run: when it started and ended, how it ended, foreground state, memory,
 * battery, the memory-warning flag, transaction id and pid. Its only logic is time formatting and
 * a summary string.
 */
package com.netease.rum.plugin.unknowcrash;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One run's exit-check record, saved by CheckNormalExitManager as RumCheckNormalExit.txt.
 */
public class CheckNormalExitModel {
    /**
     * startTime and exitTime are strings made by setTime. lastTime, memoryWarnTime and
     * systemLaunchTime stay raw longs.
     */
    public long systemLaunchTime;
    public String startTime;
    public boolean isAppForeground;
    public boolean isRecentKill;
    public String exitTime;
    public int exitType;
    public long curMemory;
    public long systemTotalMemory;
    public long freeMemory;
    public long lastTime;
    public boolean isCharge;
    public double power;
    public String transId;
    public long memoryWarnTime;
    public boolean isMemoryWarn;
    public long pid;

    /** The time as the record's other times are written: "2024-01-31 18:05:09 +0800". */
    public String setTime(long time) {
        // This returns the formatted text and stores nothing, so callers assign it themselves. A
        // new formatter is made on each call, so no formatter instance is shared between threads.
        // ENGLISH fixes the digits, Z is the zone offset, and the zone is the device's default.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date(time));
    }

    @Override
    public String toString() {
        // The memory totals, systemLaunchTime, isRecentKill and memoryWarnTime are left out of
        // this summary.
        return "CheckNormalExitModel{startTime=" + startTime + ", exitTime=" + exitTime + ", exitType=" + exitType
                + ", isAppForeground=" + isAppForeground + ", lastTime=" + lastTime + ", power=" + power
                + ", isCharge=" + isCharge + ", isMemoryWarn=" + isMemoryWarn + ", transId=" + transId + ", pid=" + pid + "}";
    }
}
