/*
 * Works out at the next launch how the previous run of the app ended, using a JSON status record
 * in the app's files directory that a heartbeat thread rewrites every second. init must be called
 * first: it reads the last run's record, classifies the exit, uploads some kinds, then resets the
 * record for this run; on debuggable builds, with a debugger attached or on an emulator it returns
 * without initialising. refreshStartTime stamps a start time and starts the heartbeat,
 * setNormalExit and terminal mark a clean end, and the foreground callback records visibility. A
 * non-empty startTime in the record tells the next launch that a monitored run may have ended
 * abnormally, and marker files in the same directory refine the verdict.
 */
package com.netease.rum.plugin.unknowcrash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.AppLifeCallback;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.memory.memory_advice.MemoryAdvisor;
import com.netease.rum.util.Device;
import com.netease.rum.util.EmulatorDetector;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 检测app是否正常退出，记录异常退出的信息
 */
public class CheckNormalExitManager extends Thread implements AppLifeCallback {
    /**
     * 用来上传的序列化后的文件标签的 key
     */
    public static final String FILETAG = "unexpected_crash";
    /**
     * Name of the status record inside mPath; writeInfo overwrites it and init reads it back on
     * the next launch.
     */
    private final String FILENAME = "RumCheckNormalExit.txt";
    /**
     * Latest memory verdict from the heartbeat; null until its first memory check, which comes on
     * the second tick.
     */
    private MemoryAdvisor.MemoryState memoryState;
    /**
     * Status of the current run, shared by the heartbeat, the public methods and writeInfo; every
     * change reaches disk only through writeInfo.
     */
    private CheckNormalExitModel mStatus = new CheckNormalExitModel();
    /**
     * Set by refreshStartTime and cleared by terminal, so a second refreshStartTime cannot start a
     * second heartbeat.
     */
    private boolean mRunning;
    // The heartbeat thread of the current start; a new one per start, since a thread runs once.
    private volatile Thread mThread;
    // 文件路径
    private String mPath;
    // 内存检测间隔，按s计
    private final int mCheckMemoryInterval = 2;
    /**
     * Exit kinds below are persisted as exitType, so their values must stay stable between app
     * versions that share the file.
     */
    private final int mBackgroundInterval = 10;
    private final int NORMAL_EXIT_TYPE = 1;
    private final int ANR_EXIT_TYPE = 2;
    private final int NATIVE_CRASH_EXIT_TYPE = 3;
    private final int JAVA_CRASH_EXIT_TYPE = 4;
    private final int REBOOT_EXIT_BY_POWER_TYPE = 5;
    private final int REBOOT_EXIT_BY_UNKNOWN_TYPE = 6;
    private final int UNCAUGHT_EXCEPTION_TYPE = 7;
    private final int USER_EXIT_BY_BACKGROUND_TYPE = 8;
    private final int MEMORY_WARN_TYPE = 9;
    private boolean isEnable = false;
    private boolean isInit;
    private boolean isUse = false;
    private Context mContext;
    /**
     * Eager singleton; the private constructor means every caller shares one status record and one
     * heartbeat.
     */
    private static final CheckNormalExitManager MANAGER = new CheckNormalExitManager();

    public static CheckNormalExitManager getInstance() {
        return MANAGER;
    }

    private CheckNormalExitManager() {
    }

    /**
     * 初始化，必须要调用的第一个方法
     */
    public void init(Context context) {
        // A debug or emulator run returns before isInit is set, so init may run again and every
        // other guarded method stays a no-op.
        if (isInit) {
            return;
        }

        // mContext must be set before isDebugMode, which reads it.
        this.mContext = context.getApplicationContext();
        mPath = context.getFilesDir().getAbsolutePath();
        boolean isDebug = isDebugMode();
        boolean isEmulator = EmulatorDetector.detectLocal(mContext);
        LogUtil.i("RUM", "CheckNormalExitManager [init] isDebug or isEmulator:" + isDebug + "_" + isEmulator);
        if (isEmulator || isDebug) {
            return;
        }

        // Three cases: a readable record is classified and then reset; an empty or unparsable one
        // falls back to firstInit; a missing file is created empty after firstInit. firstInit does
        // not write, so the file stays as it is until the next writeInfo.
        File file = new File(mPath, FILENAME);
        if (file.exists()) {
            String info = Util.file2Str(mPath, FILENAME);
            LogUtil.i("RUM", "CheckNormalExitManager [init] info:" + info);
            if (!TextUtils.isEmpty(info)) {
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    // Classification reads a separate model built from the old JSON, leaving
                    // mStatus free to be reset for this run afterwards.
                    checkLastTimeExit(initData(jsonObject));
                    getReadyThisTime();
                } catch (Throwable throwable) {
                    firstInit();
                    throwable.printStackTrace();
                    LogUtil.i("RUM", "CheckNormalExitManager [str2File] Exception=" + throwable.toString());
                }
            } else {
                firstInit();
            }
        } else {
            firstInit();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The memory advisor and the shutdown receiver are set up only for monitored runs, after
        // the previous exit has been judged.
        MemoryAdvisor.getInstance().init(context);
        ShutdownBroadcastReceiver shutdownBroadcastReceiver = new ShutdownBroadcastReceiver();
        mContext.registerReceiver(shutdownBroadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        isInit = true;
        LogUtil.i("RUM", "CheckNormalExitManager [init] finish");
    }

    /**
     * An empty startTime and exitType 0 mean that if the process dies before refreshStartTime, the
     * next launch skips classification.
     */
    private void getReadyThisTime() {
        mStatus.exitType = 0;
        mStatus.lastTime = System.currentTimeMillis();
        mStatus.startTime = "";
        mStatus.transId = GlobalParams.transid;
        LogUtil.i("RUM", "CheckNormalExitManager [getReadyThisTime] finish");
        writeInfo();
    }

    /**
     * Keys must match those written by writeInfo, including the lower-case "lasttime"; a missing
     * key yields the opt* default, such as 0, false or an empty string.
     */
    private CheckNormalExitModel initData(JSONObject jsonObject) {
        CheckNormalExitModel model = new CheckNormalExitModel();
        try {
            LogUtil.i("RUM", "CheckNormalExitManager [initData] start");
            model.systemLaunchTime = jsonObject.optLong("systemLaunchTime");
            model.startTime = jsonObject.optString("startTime");
            model.isAppForeground = jsonObject.optBoolean("isAppForeground");
            model.isRecentKill = jsonObject.optBoolean("isRecentKill");
            model.exitTime = jsonObject.optString("exitTime");
            model.exitType = jsonObject.optInt("exitType");
            model.curMemory = jsonObject.optLong("curMemory");
            model.systemTotalMemory = jsonObject.optLong("systemTotalMemory");
            model.freeMemory = jsonObject.optLong("freeMemory");
            model.lastTime = jsonObject.optLong("lasttime");
            model.isCharge = jsonObject.optBoolean("isCharge");
            model.power = jsonObject.optDouble("power");
            model.transId = jsonObject.optString("transId");
            model.memoryWarnTime = jsonObject.optLong("memoryWarnTime");
            model.isMemoryWarn = jsonObject.optBoolean("isMemoryWarn");
            model.pid = jsonObject.optLong("pid");
            LogUtil.i("RUM", "CheckNormalExitManager [initData] finish");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return model;
    }

    /**
     * 通过 flag 判断是否为 debug 模式
     */
    private boolean isDebugMode() {
        // The app counts as debug when the manifest's FLAG_DEBUGGABLE is set or a debugger is
        // attached right now; if the package lookup fails, only the debugger check decides.
        PackageManager packageManager = mContext.getPackageManager();
        boolean isDebugByIsDebuggerConnected = false;
        int isDebugByFlag = 0;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            isDebugByFlag = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        isDebugByIsDebuggerConnected = Debug.isDebuggerConnected();
        if (isDebugByFlag == 0 && !isDebugByIsDebuggerConnected) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike getReadyThisTime, this leaves exitType untouched and writes nothing.
     */
    private void firstInit() {
        mStatus.startTime = "";
        mStatus.lastTime = System.currentTimeMillis();
        mStatus.transId = GlobalParams.transid;
        LogUtil.i("RUM", "CheckNormalExitManager [firstInit] " + mStatus.toString());
    }

    @Override
    public void run() {
        // Ticks are about one second apart because of sleep(1000); with mCheckMemoryInterval 2,
        // memory is sampled on ticks 2, 4, 6 and so on.
        long count = 0;
        // interrupt() from terminal() usually lands in sleep(); catching InterruptedException
        // clears the interrupt flag, so the loop ends because mRunning is already false (or a
        // later start has replaced this thread), not through interrupted().
        while (mRunning && mThread == currentThread() && !interrupted()) {
            count++;
            // lastTime is the heartbeat stamp the next launch compares against exit-reason
            // timestamps, the memory warn time and ANR marks.
            mStatus.lastTime = System.currentTimeMillis();
            mStatus.power = Device.getInstance().getBatteryLevelInfo();
            mStatus.isCharge = Device.getInstance().getBatteryIsCharge();
            if (count % mCheckMemoryInterval == 0) {
                memoryState = MemoryAdvisor.getMemoryState(MemoryAdvisor.getInstance().getAdvice());
                LogUtil.d("CheckNormalExitManager [getMemoryAdvice] " + memoryState.toString());
                // Only CRITICAL counts as a warning; memoryWarnTime is restamped on each critical
                // sample and zeroed otherwise, so a stale warning cannot match later.
                mStatus.isMemoryWarn = memoryState.equals(MemoryAdvisor.MemoryState.CRITICAL);
                if (mStatus.isMemoryWarn) {
                    mStatus.memoryWarnTime = System.currentTimeMillis();
                } else {
                    mStatus.memoryWarnTime = 0;
                }
            }

            // Rewrites the whole record each tick, so after a kill the file holds state at most
            // about a second old.
            writeInfo();
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the heartbeat's cached verdict without querying the advisor again.
     */
    public MemoryAdvisor.MemoryState getMemoryAdvice() {
        if (memoryState == null) {
            return null;
        }
        LogUtil.d("CheckNormalExitManager [getMemoryAdvice] " + memoryState.toString());
        return memoryState;
    }

    /**
     * 本次程序已经正常退出，如果没有调用该方法，下次启动时就会认为App异常退出。
     * 配套方法 {@link #refreshStartTime()}
     */
    public void setNormalExit() {
        // Keeps startTime non-empty, so the next launch still classifies, but the stored exitType
        // 1 skips the ANR, memory and power checks; only Java or native crash marks can replace
        // it, and a plain normal exit is only logged, not uploaded.
        if (!isInit) {
            return;
        }

        Date date = new Date();
        long time = System.currentTimeMillis();
        // Format gives local time plus the zone offset, as in "2000-01-01 12:00:00 +0800".
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String time2 = sdf2.format(new Date(time));
        SimpleDateFormat stz = new SimpleDateFormat("Z", Locale.ENGLISH);
        String tz = stz.format(date);
        mStatus.exitTime = time2 + " " + tz;
        mStatus.exitType = NORMAL_EXIT_TYPE;
        LogUtil.i("CheckNormalExitManager [refreshStartTime ] app normal exit");
        writeInfo();
    }

    /**
     * 是否启用检测；未启用时不记录启动时间，也不启动检测线程
     */
    public synchronized void setEnable(boolean enable) {
        // isUse records that refreshStartTime has been called once, so enabling later starts
        // monitoring without another refreshStartTime call.
        isEnable = enable;
        LogUtil.i("RUM", "CheckNormalExitManager [setEnable] isInit_isUse_isEnable" + isInit + "_" + isUse + "_" + isEnable);
        if (isUse) {
            refreshStartTime();
        }
    }

    /**
     * rum启动时刷新
     */
    public synchronized void refreshStartTime() {
        LogUtil.i("RUM", "CheckNormalExitManager [refreshStartTime] isInit_isEnable_mRunning" + isInit + "_" + isEnable + "_" + mRunning);
        if (!isInit) {
            return;
        }
        // Set even when disabled, which lets setEnable(true) come after refreshStartTime.
        isUse = true;

        // The heartbeat and start stamp happen only when enabled and not already running.
        if (isEnable && !mRunning) {
            mRunning = true;
            NativeInterface.hookAppExit(mPath);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String time1 = sdf.format(date);
            SimpleDateFormat stz = new SimpleDateFormat("Z", Locale.ENGLISH);
            String tz = stz.format(date);
            // The pid is stored so the next launch can match system exit records and
            // memory_crash.temp against this process.
            mStatus.pid = android.os.Process.myPid();
            // A non-empty startTime is the marker that makes the next launch classify this run's
            // end.
            mStatus.startTime = time1 + " " + tz;
            LogUtil.i("CheckNormalExitManager [refreshStartTime ] app start:" + mStatus.startTime);
            writeInfo();
            // A fresh Thread wraps this Runnable each start; run() exits on its own when mThread
            // no longer points at it.
            mThread = new Thread(this, "CheckNormalExit");
            mThread.start();
            LogUtil.i("RUM", "CheckNormalExitManager [refreshStartTime] finish");
        }
    }

    /**
     * 关闭异常检查，比如用户手动停止rum
     */
    public synchronized void terminal() {
        LogUtil.i("CheckNormalExitManager [terminal ] ");
        if (mRunning) {
            mRunning = false;
            mThread.interrupt();
            LogUtil.i("CheckNormalExitManager [terminal ] mRunning stop ");
        }
        if (isInit) {
            // Clearing startTime makes the next launch treat the run as unmonitored, so no
            // abnormal exit is reported for it.
            mStatus.startTime = "";
            writeInfo();
            LogUtil.i("CheckNormalExitManager [terminal ] reset ");
        }
        // After terminal, refreshStartTime will not restart the heartbeat until setEnable(true) is
        // called.
        isEnable = false;
    }

    private long bootTime() {
        // Wall-clock time minus the time since boot gives the boot moment in epoch milliseconds.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private void checkLastTimeExit(CheckNormalExitModel model) {
        LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] start");
        // Marker files are read and deleted here, so each crash mark is consumed by one launch
        // only.
        String errorMark = getErrorMark();
        // An empty startTime, set by getReadyThisTime, firstInit or terminal, means the last run
        // was not monitored to its end, so nothing is classified.
        if (!TextUtils.isEmpty(model.startTime)) {
            // 当存在用户异常可以记录时
            if (model.isAppForeground) {
                // A leftover app_exit.temp in mPath counts as a normal exit, timed by the file's
                // modification time; the file is deleted so it counts only once.
                File file_flag = new File(mPath + "/app_exit.temp");
                if (file_flag.exists()) {
                    long time = file_flag.lastModified();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String time2 = sdf2.format(new Date(time));
                    SimpleDateFormat stz = new SimpleDateFormat("Z", Locale.ENGLISH);
                    String tz = stz.format(new Date());
                    model.exitTime = time2 + " " + tz;
                    model.exitType = NORMAL_EXIT_TYPE;
                    writeInfo();
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] by app exit");
                    file_flag.delete();
                }

                // Java and native checks ignore any earlier verdict and native is checked last, so
                // a mark like "1_a-2_b" ends as native crash even after a normal exit.
                if (checkCrash("2", errorMark)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] JAVA_CRASH_EXIT_TYPE");
                    model.exitType = JAVA_CRASH_EXIT_TYPE;
                }
                if (checkCrash("1", errorMark)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] NATIVE_CRASH_EXIT_TYPE");
                    model.exitType = NATIVE_CRASH_EXIT_TYPE;
                }
                // From here on each check runs only if nothing matched yet, giving the order ANR,
                // low memory, low battery while not charging, then the catch-all.
                if (model.exitType == 0 && checkAnrCrash(model, errorMark)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] ANR_EXIT_TYPE");
                    model.exitType = ANR_EXIT_TYPE;
                }
                if (model.exitType == 0 && checkMemoryWarn(model)) {
                    model.exitType = MEMORY_WARN_TYPE;
                }
                if (model.exitType == 0 && !model.isCharge && model.power < 0.1) {
                    model.exitType = REBOOT_EXIT_BY_POWER_TYPE;
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] REBOOT_EXIT_BY_POWER_TYPE");
                }

                if (model.exitType == 0) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] UNKNOWN_EXIT_TYPE");
                    model.exitType = UNCAUGHT_EXCEPTION_TYPE;
                }
            } else {
                // Dying while in the background is always reported as background exit, whatever
                // the markers say.
                model.exitType = USER_EXIT_BY_BACKGROUND_TYPE;
                LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] USER_EXIT_BY_BACKGROUND_TYPE");
            }

            String type = "";
            // Only UNCAUGHT_EXCEPTION and MEMORY_WARN_TYPE are uploaded; the other kinds are only
            // logged.
            switch (model.exitType) {
                case UNCAUGHT_EXCEPTION_TYPE:
                    type = "UNCAUGHT_EXCEPTION";
                    upload(type, model);
                    break;
                case NORMAL_EXIT_TYPE:
                    type = "user_exit";
                    break;
                case ANR_EXIT_TYPE:
                    type = "anr";
                    break;
                case NATIVE_CRASH_EXIT_TYPE:
                    type = "native_crash";
                    break;
                case JAVA_CRASH_EXIT_TYPE:
                    type = "java_crash";
                    break;
                case USER_EXIT_BY_BACKGROUND_TYPE:
                    type = "back_ground";
                    break;
                case REBOOT_EXIT_BY_POWER_TYPE:
                    type = "reboot_exit_power";
                    break;
                case REBOOT_EXIT_BY_UNKNOWN_TYPE:
                    type = "reboot_exit_unknown";
                    break;
                case MEMORY_WARN_TYPE:
                    type = "MEMORY_WARN_TYPE";
                    upload(type, model);
            }
            LogUtil.d("RUM", type);
        }
        LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] start===" + model.exitType);
    }

    private boolean checkMemoryWarn(CheckNormalExitModel model) {
        // On Android 11 and later, system exit records for the stored pid are scanned, with maxNum
        // 0 asking for all of them; one counts only if it is within 5 seconds of the last
        // heartbeat and its reason is low memory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> applicationExitInfos = am.getHistoricalProcessExitReasons(mContext.getPackageName(), (int) model.pid, 0);
            for (int i = 0; i < applicationExitInfos.size(); i++) {
                ApplicationExitInfo exitInfo = applicationExitInfos.get(i);
                long reasonTime = exitInfo.getTimestamp();
                if (Math.abs(reasonTime - model.lastTime) < 5000) {  //原因时间差值
                    LogUtil.d("RUM", "CheckNormalExitManager [checkMemoryWarn] Reason===" + exitInfo.getReason());
                    if (exitInfo.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) {
                        return true;
                    }
                }
            }
        }
        // 检查memoryCrash
        File file_mem = new File(mPath + "/memory_crash.temp");
        if (file_mem.exists()) {
            String pidStr = Util.file2Str(mPath, "memory_crash.temp");
            file_mem.delete();
            if (!TextUtils.isEmpty(pidStr)) {
                if (model.pid == Long.parseLong(pidStr)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkMemoryWarn] memory crash===");
                    return true;
                }
            }
        }

        // 检查内存警告
        if (model.isMemoryWarn) {
            LogUtil.d("RUM", "CheckNormalExitManager [checkMemoryWarn] memory advice===" + model.lastTime + "===" + model.memoryWarnTime);
            // Warn holds if the last heartbeat was under 5 s after the critical sample, e.g.
            // lastTime 50000 and memoryWarnTime 48000 give 2000, so true.
            return (model.lastTime - model.memoryWarnTime) >= 5000 ? false : true;//lastTime 与 memoryWarnTime 差在5秒内
        }
        return false;
    }

    /**
     * Only the first line of error_mark.temp is read; error_mark_last.temp is consulted only when
     * that yields nothing, and each file read is deleted afterwards.
     */
    private String getErrorMark() {
        String errorMark = "";
        File file = new File(mPath + "/error_mark.temp");
        File file2 = new File(mPath + "/error_mark_last.temp");
        BufferedReader br = null;
        if (file.exists()) {
            LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] error_mark exists");
            try {
                br = new BufferedReader(new FileReader(file));
                String output;
                output = br.readLine();
                if (output != null) {
                    errorMark = output;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            file.delete();
            LogUtil.d("CheckNormalExitManager [checkLastTimeExit] read error_mark");
        }
        if (TextUtils.isEmpty(errorMark) && file2.exists()) {
            LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] error_last_file exists");
            try {
                br = new BufferedReader(new FileReader(file2));
                String output = br.readLine();
                if (null != output) {
                    errorMark = output;
                }
                br.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            file2.delete();
            LogUtil.d("CheckNormalExitManager [checkLastTimeExit] read error_last_file");
        }
        return errorMark;
    }

    /**
     * Writes the report as a separate file in the upload directory and passes its full path to the
     * upload proxy.
     */
    private void upload(String type, CheckNormalExitModel model) {
        JSONObject faultInfo = new JSONObject();
        try {
            faultInfo.put("error_type", type);
            faultInfo.put("transid", model.transId);
            faultInfo.put("time", model.setTime(model.lastTime));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        String str = faultInfo.toString();
        LogUtil.i("RUM", "CheckNormalExitManager [upload]  上传数据 result=" + str);
        // Name is current millis, the FILETAG and "_android.exc", so repeated reports get
        // different names.
        String file = System.currentTimeMillis() + "_" + FILETAG + "_android.exc";
        Util.str2File(str, Rum.sUploadDirAbsolutePath, file, true);
        PeriodLifeProxy.getInstance().sendFileToUpload(Rum.sUploadDirAbsolutePath + "/" + file);
    }

    /**
     * The mark is a "-"-separated list of entries whose first "_" field is a kind code; returns
     * true if any entry's code equals type, e.g. "2" in "2_x-3_y".
     */
    private boolean checkCrash(String type, String errorMark) {
        boolean crash = false;
        if (!TextUtils.isEmpty(errorMark)) {
            try {
                String[] errorCrashMark = errorMark.split("-");
                for (int i = 0; i < errorCrashMark.length; i++) {
                    String[] crashMark = errorCrashMark[i].split("_");
                    if (type.equals(crashMark[0])) {
                        crash = true;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                crash = false;
            }
        }
        return crash;
    }

    private boolean checkAnrCrash(CheckNormalExitModel model, String errorMark) {
        boolean anr = false;
        if (!TextUtils.isEmpty(errorMark)) {
            try {
                String[] errorAnr = errorMark.split("-");
                for (int i = 0; i < errorAnr.length; i++) {
                    String[] anrMark = errorAnr[i].split("_");
                    // ANR entries carry a millisecond stamp in their second field; e.g. lastTime
                    // 100000 and "3_85000" give a delta of 15000, under 20000, so ANR. A negative
                    // delta also passes.
                    if ("3".equals(anrMark[0])) {
                        long deltaMs = model.lastTime - Long.parseLong(anrMark[1]);
                        if (deltaMs < 20000) {
                            anr = true;
                        }
                        LogUtil.d("RUM", "CheckNormalExitManager [checkAnrCrash] result===" + anr + "_" + deltaMs);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                anr = false;
            }
        }
        return anr;
    }

    /**
     * Serialises every field of mStatus under the keys initData reads back, so any new field must
     * be added in both places.
     */
    private void writeInfo() {
        if (mStatus == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("systemLaunchTime", mStatus.systemLaunchTime);
            jsonObject.put("startTime", mStatus.startTime);
            jsonObject.put("isAppForeground", mStatus.isAppForeground);
            jsonObject.put("isRecentKill", mStatus.isRecentKill);
            jsonObject.put("exitTime", mStatus.exitTime);
            jsonObject.put("exitType", mStatus.exitType);
            jsonObject.put("curMemory", mStatus.curMemory);
            jsonObject.put("systemTotalMemory", mStatus.systemTotalMemory);
            jsonObject.put("freeMemory", mStatus.freeMemory);
            jsonObject.put("lasttime", mStatus.lastTime);
            jsonObject.put("isCharge", mStatus.isCharge);
            jsonObject.put("power", mStatus.power);
            jsonObject.put("transId", mStatus.transId);
            jsonObject.put("isMemoryWarn", mStatus.isMemoryWarn);
            jsonObject.put("memoryWarnTime", mStatus.memoryWarnTime);
            jsonObject.put("pid", mStatus.pid);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        String info = jsonObject.toString();
        Util.str2File(info, mPath, FILENAME);
    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityDestroy() {
        LogUtil.e("CheckNormalExitManager [onActivityDestroy ]");
    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void isAppForeground(boolean inForeground) {
        if (!isInit) {
            LogUtil.i("CheckNormalExitManager [isAppForeground] not init");
            return;
        }

        if (inForeground) {
            if (mStatus == null) {
                return;
            }
            mStatus.isAppForeground = true;
            LogUtil.i("CheckNormalExitManager [onForeground ]");
        } else {
            if (mStatus == null) {
                return;
            }
            mStatus.isAppForeground = false;
            LogUtil.i("CheckNormalExitManager [onBackground ]");
        }
        writeInfo();
    }
}
