/*
 * Estimates this process's CPU share from /proc/<pid>/stat and watches successive readings for
 * sustained high load. getCpuUsage keeps the previous tick count and time in static fields, so
 * each call measures the interval since the call before; countCpu takes those readings and, at
 * most once a minute, raises a native sleep flag, or a stop flag once five net high readings have
 * built up. All state is static and shared by every caller.
 */
package com.netease.rum.util;

import android.os.SystemClock;

import com.netease.rum.nativeInterface.NativeInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CpuUtil {

    // CPU 卡顿问题

    private static int CLK_TCK = 100;
    /**
     * Percentage the current reading must reach, and the previous one exceed, before a reading is
     * judged at all.
     */
    private static double CPU_BOUNDARY = 25;
    private static long lastUsedCPUTime;
    private static long lastRecordCPUTime = SystemClock.uptimeMillis();
    private static long mPreTime;
    private static double mPreCpu = -1;
    private static double mLowCpu = 1000;
    private static double mHighCpu = -1;
    private static int mSleepCount;
    private final static File pidStatFile = new File("/proc/" + android.os.Process.myPid() + "/stat");

    public static float getCpuUsage() {
        float res = 0;
        try {
            FileInputStream is = new FileInputStream(pidStatFile);
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isReader);
            String usedTimeInfo = bufferedReader.readLine();
            bufferedReader.close();

            String[] splitResult = usedTimeInfo.split(" ");
            // Fields 14 and 15 of the stat line (indices 13 and 14) are user and system time in
            // clock ticks, counted at CLK_TCK per second.
            long utime = Long.parseLong(splitResult[13]);
            long stime = Long.parseLong(splitResult[14]);

            long usedCPUTime = utime + stime;
            long costedUsedCPUTime = usedCPUTime - lastUsedCPUTime;

            long nowTime = SystemClock.uptimeMillis();
            // Ticks one core offers in the elapsed interval; 50 used ticks over 1000 ms on 4 cores
            // gives 50 / 100 × 100 / 4 = 12.5%. The first call measures from class load with
            // lastUsedCPUTime at 0.
            float totalTime = ((nowTime - lastRecordCPUTime) / 1000f) * CLK_TCK;
            lastUsedCPUTime = usedCPUTime;
            lastRecordCPUTime = nowTime;
            res = costedUsedCPUTime / totalTime * 100 / (Runtime.getRuntime().availableProcessors());
            // A reading above 100 and any read or parse failure both return 0.
            if (res > 100) {
                res = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void countCpu(double cpu) {
        LogUtil.i(LogUtil.TAG, "CpuUtil [countCpu] cpu=" + cpu + ", mLowCpu=" + mLowCpu + ", " +
                "mHighCpu=" + mHighCpu + ", CPU_BOUNDARY=" + CPU_BOUNDARY);
        if (cpu < mLowCpu) {
            mLowCpu = cpu;
        }
        if (cpu > mHighCpu) {
            mHighCpu = cpu;
        }
        // mHighCpu already includes this reading, so too high means above 80% of the peak: with a
        // peak of 60, 50 counts (above 48) while 40 lowers mSleepCount toward 0.
        if (checkCpu(cpu) && checkValidTime()) {
            if (checkTooHigh(cpu)) {
                mSleepCount++;
                handleLag();
            } else if (mSleepCount != 0) {
                mSleepCount--;
            }
        }

        mPreCpu = cpu;
    }

    private static boolean checkCpu(double cpu) {
        if (cpu >= CPU_BOUNDARY && mPreCpu != -1 && mPreCpu > CPU_BOUNDARY) {
            return true;
        }
        return false;
    }

    private static boolean checkGrowTooFast(double cpu) {
        if (cpu > 2 * mPreCpu) {
            return true;
        }
        return false;
    }

    private static boolean checkTooHigh(double cpu) {
        if (cpu > (mHighCpu * 0.8)) {
            return true;
        }
        return false;
    }

    private static boolean checkStop() {
        if (mSleepCount >= 5) {
            return true;
        }
        return false;
    }

    private static void handleLag() {
        if (checkValidTime()) {
            if (checkStop()) {
                LogUtil.i(LogUtil.TAG, "CpuUtil [handleLag] 卡顿模块停止");
                NativeInterface.getInstance().setInfoB("cpu_high_lag_stop", true);
            } else {
                LogUtil.i(LogUtil.TAG, "CpuUtil [handleLag] 卡顿模块休眠");
                NativeInterface.getInstance().setInfoB("cpu_high_lag_sleep", true);
            }
        }
        // Set on every call, so the next evaluation waits more than 60 s after this one.
        mPreTime = System.currentTimeMillis();
    }

    private static boolean checkValidTime() {
        long now = System.currentTimeMillis();
        if ((now - mPreTime) > 60 * 1000) {
            return true;
        }
        return false;
    }
}
