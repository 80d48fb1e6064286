/*
 * Keeps one shared switch for the native lag (jank) monitor and passes string commands and
 * settings to NativeInterface. Starting needs two things, a start request and the config flag from
 * setEnable, and these may arrive in either order. isUse remembers the request and mEnalbe holds
 * the flag. The native monitor starts only on API level M or later, on a device that is not an
 * emulator and reports arch type 64. Before it starts, config values are pushed to native.
 * mIsOpenJank guards against a second start or stop.
 */
package com.netease.rum.plugin.jank;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.Device;
import com.netease.rum.util.EmulatorDetector;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONObject;

public class JankProxy {

    /**
     * Created eagerly, and getInstance always returns this same object, so the flags below are
     * shared by every caller.
     */
    private static final JankProxy sJankProxy = new JankProxy();

    private static final String TAG = "CommonDataProxy";

    /**
     * True only from a successful native start until the next stopLagMonitor; it turns repeat
     * starts and stops into log-only no-ops.
     */
    private boolean mIsOpenJank = false;
    //配置中的是否开启
    private volatile boolean mEnalbe = false;
    /**
     * Remembers that a start was requested and not stopped since, so a later setEnable(true) can
     * start the monitor without being asked again.
     */
    private boolean isUse =  false;


    /**
     * invokeFunc matches these names with a case-sensitive equals, so "Start" falls through to the
     * unrecognised-command log.
     */
    private String START_FUNC = "start";
    private String STOP_FUNC = "stop";
    private String SLEEP_FUNC ="sleep";
    private String WAKEUP_FUNC ="wakeup";
    private String JANK_FUNC = "jankMethod";

    private JankProxy(){
    }

    public static JankProxy getInstance() {
        return sJankProxy;
    }


    /**
     * Dispatches on funcName and ignores parameters except for the jank test command. A null or
     * empty name returns at once, and start uses the static Rum.sContext rather than a passed
     * context.
     */
    public void invokeFunc(String funcName, String parameters) {
        Log.i("RUM", "JankProxy [invokeFunc] graphPath=" + funcName + ", parameters="+parameters);
        if (TextUtils.isEmpty(funcName)) {
            return;
        }

        if (START_FUNC.equals(funcName)) {
            startLagMonitor(Rum.sContext);
            return ;
        }

        if (STOP_FUNC.equals(funcName)) {
            stopLagMonitor();
            return ;
        }

        if (SLEEP_FUNC.equals(funcName)) {
            sleepLagMonitor();
            return ;
        }

        if (WAKEUP_FUNC.equals(funcName)) {
            wakeupLagMonitor();
            return ;
        }

        if (JANK_FUNC.equals(funcName)) {
            // Default loop count for the native test: {"cycleCount":"500"} gives 500, while empty
            // parameters, a missing key or a non-numeric value (the parse throws and the catch
            // logs it) leave 40000.
            long count = 40000;
            try {
                if (!TextUtils.isEmpty(parameters)) {
                    JSONObject jsonObject = new JSONObject(parameters);
                    if (jsonObject.has("cycleCount")) {
                        String cycleCount = jsonObject.optString("cycleCount");
                        count = Long.parseLong(cycleCount);
                    }
                }
            } catch (Exception e) {
                Log.w("RUM", "JankProxy [invokeFunc] Exception=" + e.toString());
                e.printStackTrace();
            }
            Log.w("RUM", "JankProxy [invokeFunc] JANK_FUNC count=" + count);
            NativeInterface.getInstance().testFunc(count);
            return ;
        }

        Log.i("RUM", "JankProxy [invokeFunc] 未能识别 graphPath");

    }

    /**
     *
     * @param isEnable 配置中是否开启
     */
    public synchronized void setEnable(boolean isEnable, Context context) {
        // The lock is reentrant, so the nested startLagMonitor call runs under the same monitor.
        // Passing false only records the flag; it does not stop a monitor that is already running.
        mEnalbe = isEnable;
        LogUtil.i("RUM", "JankProxy [autoHandleLagMonitor] isUse_isEnable" + isUse+"_"+mEnalbe);
        if (isUse) {
            startLagMonitor(context);
        }
    }

    public synchronized void startLagMonitor(Context context) {

        LogUtil.i("RUM", "JankProxy [startLagMonitor] start");

        // Set before the enable check, so a start made while disabled is remembered and
        // setEnable(true) completes it later.
        isUse = true;
        if (!mEnalbe) {
            LogUtil.i("RUM", "JankProxy [startLagMonitor] mEnalbe" + mEnalbe);
            return ;
        }
        LogUtil.i("RUM", "JankProxy [startLagMonitor] lagEnable=" + ", mIsOpenJank=" + mIsOpenJank);

        if (!mIsOpenJank) {
            int archType = Device.getInstance().getArchType(context);
            boolean is_emulator = EmulatorDetector.detectLocal(context);
            // Any failed check returns before mIsOpenJank is set. For example, on API 22 or an
            // emulator nothing is marked, so a later call runs these checks again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || is_emulator || archType !=64) {
                LogUtil.i("RUM", "JankProxy [startLagMonitor] archType="+archType +", is_emulator="+is_emulator +", SDK_INT="+ Build.VERSION.SDK_INT+", 不符合启动条件，无需开启卡顿监控");
                return;
            }
            LogUtil.i("RUM", "JankProxy [startLagMonitor] 启动卡顿sdk");
            mIsOpenJank = true;

            // Every setInfo call comes before the native startLagMonitor, so native already holds
            // these values when it starts.
            NativeInterface.getInstance().setInfoB(
                    "script_stack_enabled", ConfigProxy.sConfigData
                    .isScriptStackEnabled());
            NativeInterface.getInstance().setInfo(
                    "transid", GlobalParams.transid);
            // 版本号
            NativeInterface.getInstance().setInfo(
                    "engine_version", CommonDataProxy.getInstance().getCommonData()
                    .getStringKey("engine_version"));
            NativeInterface.getInstance().setInfo(
                    "resource_version", CommonDataProxy.getInstance().getCommonData()
                    .getStringKey("resource_version"));
            // 是否开启Log
            NativeInterface.getInstance().setInfoI(
                    "open_log", LogUtil.mIsJankLogOpen ? 1 : 0);
            // Reached only after the check above, so on this path the device is 64-bit and not an
            // emulator, and unwind_type becomes 64.
            setArchType(context);
            NativeInterface.getInstance().setInfoI(
                    "lazy_interval", ConfigProxy.sConfigData.getLagLazyInterval());
            // The configured jank time is multiplied by 1000 before it is handed over; for example
            // 2 becomes 2000.
            NativeInterface.getInstance().setInfoL(
                    "lag_threshold", ConfigProxy.sConfigData.getLagJankTime() *1000);

            NativeInterface.getInstance().setInfoI("catch_limit", ConfigProxy.sConfigData.getLagCatchLimit());

            LogUtil.i("RUM", "JankProxy [startLagMonitor] sUploadDirAbsolutePath="+Rum.sUploadDirAbsolutePath);

            // 先读取配置文件
            Util.readDebugConfig();
            NativeInterface.getInstance().startLagMonitor();
        } else {
            LogUtil.i("RUM", "JankProxy [startLagMonitor] 已经启动卡顿sdk，无需重新启动");
        }
    }

    public synchronized void stopLagMonitor() {
        LogUtil.i("RUM", "JankProxy [stopLagMonitor] start");

        LogUtil.i("RUM", "JankProxy [stopLagMonitor] mIsOpenJank="+mIsOpenJank);

        // The start request is dropped, so a later setEnable(true) does not restart the monitor.
        isUse = false;

        // The flag is cleared before the native stop, so a second stop only logs.
        if (mIsOpenJank) {
            mIsOpenJank = false;
            NativeInterface.getInstance().stopLagMonitor();
        } else {
            LogUtil.i("RUM", "JankProxy [stopLagMonitor] 已经关闭卡顿sdk，无需重新关闭");
        }
    }

    /**
     * Not synchronized and does not check mIsOpenJank; the call goes to native whatever the start
     * state is, and so does wakeupLagMonitor.
     */
    public void sleepLagMonitor() {
        LogUtil.i("RUM", "JankProxy [sleepLagMonitor] start");
        NativeInterface.getInstance().sleepLagMonitor();
    }

    public void wakeupLagMonitor() {
        LogUtil.i("RUM", "JankProxy [wakeupwakeup] start");
        NativeInterface.getInstance().wakeupLagMonitor();
    }

    /**
     * Exceptions from arch or emulator detection are caught and logged; in that case no
     * unwind_type is sent.
     */
    public void setArchType(Context context) {
        LogUtil.i("RUM", "JankProxy [setArchType] start");
        try {
            int archType = Device.getInstance().getArchType(context);
            boolean is_emulator = EmulatorDetector.detectLocal(context);
            LogUtil.i("RUM", "JankProxy [setArchType] archType = " + archType + ", is_emulator=" + is_emulator);
            if (64 == archType && !is_emulator) {
                LogUtil.i("RUM", "JankProxy [setArchType] libunwind skipping");
                NativeInterface.getInstance().setInfoI("unwind_type", 64);
            } else {
                LogUtil.i("RUM", "JankProxy [setArchType] libunwind standard");
                NativeInterface.getInstance().setInfoI("unwind_type", 32);
            }
        } catch (Exception e) {
            LogUtil.i("RUM", "JankProxy [setArchType] Exception = " + e.toString());
            e.printStackTrace();
        }
    }

}
