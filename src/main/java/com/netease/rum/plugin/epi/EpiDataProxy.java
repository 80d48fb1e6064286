/*
 * Drives EPI sampling from PeriodLifeProxy events. init reads the enable flag from config and
 * registers this instance as a listener. While enabled, each onFreshTime samples CPU, memory,
 * temperature, battery, network and storage into Rum pairs, copies the current SrcData and scene
 * JSON into EpiData, builds the record for the window from startTime to now, and writes it as
 * app.perf in the current period directory. onPathChange closes a period: the first call only sets
 * startTime, and later calls write the final record to the old path, clear EpiData and move
 * startTime to the new period start.
 */
package com.netease.rum.plugin.epi;

import android.os.Environment;
import android.os.StatFs;

import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.PeriodLifeListener;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.util.CpuUtil;
import com.netease.rum.util.Device;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONObject;

public class EpiDataProxy implements PeriodLifeListener {

    private static EpiDataProxy sEpiDataProxy;
    private EpiData mEpiData = null;
    /**
     * Stays false until init reads the config, so events arriving before init do nothing.
     */
    private boolean mEnable = false;
    /**
     * Start of the current period's window; 0 means no path change has been seen yet.
     */
    private long startTime = 0;

    private EpiDataProxy() {
        mEpiData = new EpiData();
    }

    public static EpiDataProxy getInstance() {
        if (sEpiDataProxy == null) {
            sEpiDataProxy = new EpiDataProxy();
        }
        return sEpiDataProxy;
    }

    // EPI初始化
    public void init() {
        mEnable = ConfigProxy.sConfigData.isEpiEnabled();
        PeriodLifeProxy.getInstance().addLifeEventListener(this);
        Device.getInstance().getProcessCpuRate();
    }

    @Override
    public void onFreshTime(long now) {
        if (mEnable) {
            // Sampling runs first, then the SrcData and scene JSON are copied in, then the record
            // is built and written.
            fresh();
            parseEpiData(SrcData.getInstance().getSrcDataJson(), SrcData.getInstance().getSceneDataJson());
            // Before the first onPathChange, startTime is still 0, so these records carry a
            // start_time of 0.
            getEpiData().handleEpiDataJson(startTime, now);
            // Written to the current period directory on every tick; the closing write for a
            // period goes to oldPath in onPathChange.
            Util.str2File(mEpiData.toString(), PeriodLifeProxy.getInstance().getDirPath(), "app.perf", true);
            LogUtil.i("RUM", TAG + " [start] start SrcData.getInstance().getSceneDataJson()=" + SrcData.getInstance().getSceneDataJson());
        }
    }

    @Override
    public void onPathChange(String oldPath, long lastStartTime) {
        if (mEnable) {
            // The first path change at time T only sets startTime to T. A later call with
            // lastStartTime L writes the window from T to L into oldPath and then sets startTime
            // to L.
            if (0 == startTime) {
                startTime = System.currentTimeMillis();
                return;
            }

            getEpiData().handleEpiDataJson(startTime, lastStartTime);
            Util.str2File(mEpiData.toString(), oldPath, "app.perf", true);
            // Cleared after the write so the next period's epi_infos starts empty.
            mEpiData.clearEpiDataJson();

            startTime = lastStartTime;

        }
    }


    public void parseEpiData(JSONObject srcDataJson, JSONObject sceneDataJson) {
        LogUtil.i("RUM", TAG + " [parseEpiData] sceneData=" + sceneDataJson);
        if (mEpiData != null) {
            mEpiData.setSrcData(srcDataJson);
        }
        // A null scene keeps the previously stored scene JSON.
        if (sceneDataJson != null) {
            mEpiData.setSceneData(sceneDataJson);
        }
    }

    private void fresh() {
        LogUtil.i("RUM", TAG + " [fresh] start");
        Device.getInstance().freshMeminfoBySmap();
        // The same CPU sample is recorded as a pair and also passed to CpuUtil.countCpu.
        float cpu = CpuUtil.getCpuUsage();
        Rum.sharedInstance().make_rum_pair("app_cpu_usage", cpu);
        CpuUtil.countCpu(cpu);
        Rum.sharedInstance().make_rum_pair("vss_memory", Device.getInstance().getSummaryTotalVss());
        Rum.sharedInstance().make_rum_pair("pss_memory", Device.getInstance().getSummaryTotalPss());
        Rum.sharedInstance().make_rum_pair("swap_memory", Device.getInstance().getSummaryTotalSwap());
        Rum.sharedInstance().make_rum_pair("nativepss_memorydetail", Device.getInstance().getSummaryNativeHeap());
        Rum.sharedInstance().make_rum_pair("dalvik_memorydetail", Device.getInstance().getSummaryJavaHeap());
        Rum.sharedInstance().make_rum_pair("cpu_temperature", Device.getInstance().getTemperature());
        Rum.sharedInstance().make_rum_pair("battery_level_info", Device.getInstance().getBatteryLevelInfo());
        Rum.sharedInstance().make_rum_pair("send_network", Device.getInstance().getTxBytes());
        Rum.sharedInstance().make_rum_pair("recv_network", Device.getInstance().getRxBytes());
        Rum.sharedInstance().make_rum_pair("net_type", Device.getInstance().getNetType());
        Rum.sharedInstance().make_rum_pair("is_low_mem", MemoryMonitorManager.getInstance().isMemoryWarn());
        //获取ROM剩余空间
        Rum.sharedInstance().make_rum_pair("rom_remain", Device.getInstance().getAvailableSize());
        //获取外部存储大小
        StatFs ExSdCardStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The product is cast, so the fraction is scaled before it is dropped; for example, 3.7
        // becomes 3788.
        Rum.sharedInstance().make_rum_pair("ex_size", (int) (Device.getInstance().getTotalSize(ExSdCardStat, Environment.getExternalStorageState(), false) * 1024));
        Rum.sharedInstance().make_rum_pair("ex_avl_size", (int) (Device.getInstance().getAvailableSize(ExSdCardStat, Environment.getExternalStorageState(), false) * 1024));
    }

    public EpiData getEpiData() {
        // Creates a fresh EpiData if none is held, so callers always get a non-null instance.
        if(mEpiData == null){
            mEpiData = new EpiData();
        }
        return mEpiData;
    }

    private static final String TAG = "EpiDataProxy";

}
