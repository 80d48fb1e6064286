/*
 * Gathers process and system memory figures into one MemoryStatus object that every getter updates
 * in place and returns. init must run first so the getters have a context, and init also caches
 * the system total. isMemoryWarn decides low-memory state. It answers false in the background,
 * uses the advice state from CheckNormalExitManager when there is one, and otherwise uses
 * percentage thresholds on fresh readings. The thread itself only sleeps in a loop, and the
 * AppLifeCallback hooks only track the foreground state.
 */
package com.netease.rum.plugin.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.AppLifeCallback;
import com.netease.rum.plugin.MemoryStatus;
import com.netease.rum.plugin.memory.memory_advice.MemoryAdvisor;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * startMonitor calls Thread.start, which throws IllegalThreadStateException if called a second
 * time on this singleton.
 */
public class MemoryMonitorManager extends Thread implements AppLifeCallback {

    private final String TAG = "[MemoryMonitorManager] ";

    private static MemoryMonitorManager MANAGER = new MemoryMonitorManager();
    private Context mContext;
    /**
     * Shared and mutable: every caller gets this same reference, and each getter overwrites some
     * of its fields.
     */
    private MemoryStatus status = new MemoryStatus();
    private boolean mRunning = true;
    /**
     * Stays false until isAppForeground(true) is delivered, and until then isMemoryWarn always
     * returns false.
     */
    private boolean isAppForeground = false;

    public static MemoryMonitorManager getInstance() {
        return MANAGER;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        getSystemTotalMemory();
    }

    public void startMonitor() {
        start();
    }

    public MemoryStatus getFullStatus() {
        try {
            int graphicsMem = 0;
            // Graphics memory is read only on API 23 and above, because getMemoryStat is not
            // available on 22.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//22以上版本
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                android.os.Debug.MemoryInfo[] memInfoRecords = am.getProcessMemoryInfo(new int[]{pid});
                android.os.Debug.MemoryInfo memInfoPid = memInfoRecords[0];
                String memStr = memInfoPid.getMemoryStat("summary.graphics");
                graphicsMem = Integer.parseInt(memStr);
            }

            // Native fills native_status and analyze works out the figures; graphics memory is
            // then added to the totalPss that analyze leaves.
            NativeInterface.getFullMemoryStatus(status.native_status);
            status.analyze();
            status.totalPss += graphicsMem;
            LogUtil.d(TAG + "getFullStatus======" + status.totalPss);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    public MemoryStatus getStatus() {
        return status;
    }

    public long getPssMemory() {
        try {
            int graphicsMem = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//22以上版本
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                android.os.Debug.MemoryInfo[] memInfoRecords = am.getProcessMemoryInfo(new int[]{pid});
                android.os.Debug.MemoryInfo memInfoPid = memInfoRecords[0];
                String memStr = memInfoPid.getMemoryStat("summary.graphics");
                graphicsMem = Integer.parseInt(memStr);
            }
            // Overwritten, not accumulated: for example, graphics 20000 plus native 150000 gives
            // 170000 on every call.
            status.totalPss = graphicsMem + NativeInterface.getPssMemory();
            LogUtil.d(TAG + "getPssMemory======" + status.totalPss);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status.totalPss;
    }

    public long getSystemTotalMemory() {
        try {
            // Cached: once a positive total is stored, later calls skip the query and return it.
            if (status.systemTotalPss <= 0) {
                if (null != mContext) {
                    Context tempContext = mContext.getApplicationContext();
                    ActivityManager activityManager = (ActivityManager) tempContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    if (memoryInfo.totalMem <= 0) {
                        // getTotalMemory returns bytes; stored as KB like the branch below.
                        status.systemTotalPss = getTotalMemory() / 1024;
                    } else {
                        // totalMem is in bytes, so 6136135680 bytes is stored as 5992320 KB.
                        status.systemTotalPss = memoryInfo.totalMem / 1024;
                    }
                    // The threshold is converted from bytes to MB and reported each time the total
                    // is computed.
                    Rum.sharedInstance().make_rum_pair("threshold_mem", memoryInfo.threshold / 1024 / 1024);
                    LogUtil.d(TAG + "getSystemTotalMemory======" + status.systemTotalPss + "=======" + memoryInfo.threshold);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status.systemTotalPss;
    }

    public long getFreeMem() {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(outInfo);
            // availMem is in bytes and is stored in KB; a value of zero or below is stored as -1.
            long freeMemory = outInfo.availMem <= 0 ? -1 : outInfo.availMem / 1024;
            LogUtil.d(TAG + "getFreeMem======" + freeMemory / 1024 + "_" + freeMemory / (double) status.systemTotalPss + "_" + outInfo.threshold / 1024 / 1024 + "_" + outInfo.lowMemory);
            status.systemFreePss = freeMemory;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status.systemFreePss;
    }

    /**
     * 判断当前是否处于内存告警状态
     */
    public boolean isMemoryWarn() {
        if (!isAppForeground) {
            return false;
        }
        // Advice takes priority when present, and only CRITICAL counts as a warning.
        MemoryAdvisor.MemoryState memoryState = CheckNormalExitManager.getInstance().getMemoryAdvice();
        if (null == memoryState) {
            if (status.systemTotalPss <= 0) {
                getSystemTotalMemory();
            }
            getFreeMem();
            getPssMemory();
            // Example: 4800000 of 6000000 KB is 80%, which is not above 80, but 500000 KB free is
            // about 8.3%, which is below 10, so the result is true. If systemTotalPss is still 0,
            // the double division gives Infinity or NaN instead of throwing.
            double usePer = (double) status.totalPss / status.systemTotalPss * 100;
            boolean lowMemory = false;
            if (usePer > 80) lowMemory = true;
            double freePer = (double) status.systemFreePss / status.systemTotalPss * 100;
            if (freePer < 10) lowMemory = true;
            LogUtil.d(TAG + "isLowMemory======use:" + usePer + "% islow:" + lowMemory + " free:" + freePer + "%");
            return lowMemory;
        }

        return memoryState.equals(MemoryAdvisor.MemoryState.CRITICAL);

    }

    /**
     * 自己获取当前系统的总内存，来源于/proc/meminfo中的MemTotal: 5992320 kB，常用来计算内存占比用
     *
     * @return 返回的是字节单位
     */
    private long getTotalMemory() {
        LogUtil.i("RUMDiInfo [getTotalMemory] start");
        long totalSize = 0;
        try {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            // Takes the second whitespace token of the first meminfo line, in KB, and multiplies
            // it by 1024: "MemTotal: 5992320 kB" becomes 6136135680 bytes. Any failure leaves 0.
            totalSize = Integer.parseInt(localBufferedReader.readLine().split("\\s+")[1]) * 1024L;
            localBufferedReader.close();
        } catch (IOException e) {
            LogUtil.w(TAG + "DiInfo [getTotalMemory] IOException=" + e.toString());
            e.toString();
        } catch (Exception e) {
            LogUtil.w(TAG + "DiInfo [getTotalMemory] Exception=" + e.toString());
            e.toString();
        }
        return totalSize;
    }

    @Override
    public void run() {
        // Samples nothing; it only wakes once a second while mRunning is true.
        super.run();
        while (mRunning) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
    }

    /**
     * The only lifecycle callback here that has an effect; it drives the early return in
     * isMemoryWarn.
     */
    @Override
    public void isAppForeground(boolean foreground) {
        isAppForeground = foreground;
    }
}
