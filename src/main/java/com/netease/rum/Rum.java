/*
 * Rum is the SDK's singleton entry point: it starts monitoring and accepts key/value data and
 * scene events from the host app. init_rum records the context and an upload directory, then
 * starts a worker thread. That thread runs initInner, which sets up globals, device info, the base
 * key/value pairs, zip, the exit checker, modules and the memory monitor. It then requests remote
 * config. Collection, upload, periodic lifecycle, jank and unexpected-crash handling start only if
 * the delivered config has epiEnabled set. The make_*_pair overloads feed SrcData's two JSON
 * stores, and the scene methods reach ScenesProxy only while ConfigProxy.sConfigData reports epi
 * enabled.
 */
package com.netease.rum;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.rum.config.ConfigData;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.moduleManager.ModuleManager;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.plugin.jank.JankProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.Device;
import com.netease.rum.util.EmulatorDetector;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.RomNameUtil;
import com.netease.rum.zip.ZipProxy;

/**
 * State is split between the singleton instance, which holds only the init flag, and public static
 * fields that init_rum fills and the worker thread and other classes read.
 */
public class Rum {

    private static final String TAG = "Rum";

    /**
     * Created lazily by sharedInstance; every later call returns this same object.
     */
    private static Rum sRum;
    /**
     * Null until init_rum accepts a non-null context; initInner and the module setup read it from
     * the worker thread.
     */
    public static Context sContext;
    /**
     * The app cache directory's absolute path plus "/rum"; a cache dir of X gives "X/rum". The
     * same string is handed to ZipProxy in initInner and to UploadProxy after config arrives.
     */
    public static String sUploadDirAbsolutePath; //上传路径

    /**
     * Set before the worker thread starts, so a second init_rum returns false even while the first
     * one's background work is still running.
     */
    private volatile boolean mIsInit = false;

    private Rum() {

    }

    public static Rum sharedInstance() {
        if (sRum == null) {
            sRum = new Rum();
        }
        return sRum;
    }

    /**
     * Records device and app facts as rum pairs in SrcData. It runs after GlobalParams.init and
     * Device.init, because it reads their values. The make_rum_pair overload used for each key
     * depends on the static type the getter returns.
     */
    private void setBaseInfo(Context context) {
        long start_time = System.currentTimeMillis();
        // Concatenating with "" turns the millisecond timestamp into a String, so the String
        // overload stores it.
        sharedInstance().make_rum_pair("start_time", start_time + "");
        sharedInstance().make_rum_pair("bundle_version", Device.getInstance().getBundleVersion(context));
        sharedInstance().make_rum_pair("transid", GlobalParams.transid);
        sharedInstance().make_rum_pair("device_id", GlobalParams.unisdkDeviceId);

        sharedInstance().make_rum_pair("model", Build.MODEL);
        sharedInstance().make_rum_pair("os_type", "android");
        sharedInstance().make_rum_pair("cpu_corenum", Device.getInstance().getNumberOfCPUCores());
        sharedInstance().make_rum_pair("system_version", Build.VERSION.RELEASE);
        sharedInstance().make_rum_pair("cpu_type", Device.getInstance().getCPUType());
        // The kHz figure is divided by 1024 before storing; 2048000 gives 2000.
        sharedInstance().make_rum_pair("cpu_freq", Device.getInstance().getCPUFreqKHz()/1024);
        sharedInstance().make_rum_pair("screen_resolution", Device.getInstance().getScreenResolution());
        sharedInstance().make_rum_pair("ram_size", Device.getInstance().getTotalMemory());
        // Booleans are stored as the ints 1 and 0 rather than as true/false.
        sharedInstance().make_rum_pair("is_root", Device.getInstance().isRooted() ? 1: 0);
        sharedInstance().make_rum_pair("is_emulator", EmulatorDetector.detectLocal(context) ? 1 : 0);
        // open_gl, gpu and gl_version all take the value of getGlVersion, and gpu_type and
        // gl_renderer both take getGlRenderer, so those keys hold equal values.
        sharedInstance().make_rum_pair("open_gl", Device.getInstance().getGlVersion());
        sharedInstance().make_rum_pair("gpu_type", Device.getInstance().getGlRenderer());
        sharedInstance().make_rum_pair("rom_all", Device.getInstance().getTotalSize());

        sharedInstance().make_rum_pair("mfr", Build.MANUFACTURER);
        sharedInstance().make_rum_pair("brand", Build.BRAND);
        sharedInstance().make_rum_pair("cpu", Device.getInstance().getPlatform());
        sharedInstance().make_rum_pair("gpu", Device.getInstance().getGlVersion());
        sharedInstance().make_rum_pair("cpu_vendor", Device.getInstance().getCpuHardware());
        sharedInstance().make_rum_pair("base_version", Device.getInstance().getBaseVersion());
        sharedInstance().make_rum_pair("unisdk_version", Device.getInstance().getChannelVersion());
        sharedInstance().make_rum_pair("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        sharedInstance().make_rum_pair("with_sd_card", Device.getInstance().isContainSD());

        sharedInstance().make_rum_pair("cpu_abi", Build.CPU_ABI);
        sharedInstance().make_rum_pair("cpu_abi2", Build.CPU_ABI2);
        sharedInstance().make_rum_pair("gl_renderer", Device.getInstance().getGlRenderer());
        sharedInstance().make_rum_pair("gl_vendor", Device.getInstance().getGlVendor());
        sharedInstance().make_rum_pair("gl_version", Device.getInstance().getGlVersion());
        sharedInstance().make_rum_pair("imei", GlobalParams.imei);
        sharedInstance().make_rum_pair("board", Build.BOARD);
        sharedInstance().make_rum_pair("system_rom", RomNameUtil.getRomName());
        // This value is a literal in this method, not read from any build setting.
        sharedInstance().make_rum_pair("rum_version", "1.5.0");
        sharedInstance().make_rum_pair("bundle_id", Device.getInstance().getBundleIdentifier());
        sharedInstance().make_rum_pair("channel", Device.getInstance().getChannel());
    }

    /**
     * Runs only when the config's lag flag is set. It enables JankProxy with the stored context
     * and passes transid and the epi flag to the native layer. The flag is read from
     * ConfigProxy.sConfigData, not from the configData argument.
     */
    private void handleJankModule(ConfigData configData) {
        if (configData.lag.lagEnabled) {
            JankProxy.getInstance().setEnable(configData.lag.lagEnabled, sContext);
            NativeInterface.getInstance().setInfo("transid", GlobalParams.transid);
            NativeInterface.getInstance().setInfoB("ftime_enable", ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    /**
     * The check uses the argument's unExceptedCrash.enable, but the value passed on comes from
     * ConfigProxy.sConfigData.getUnknownCrashConfig().
     */
    private void handleUnExceptedCrashModule(ConfigData configData) {
        if (configData.unExceptedCrash.enable) {
            ConfigData.UnExceptedCrash unknownCrashConfig = ConfigProxy.sConfigData.getUnknownCrashConfig();
            CheckNormalExitManager.getInstance().setEnable(unknownCrashConfig.enable);
        }
    }

    /**
     * Runs on the worker thread, and the order matters. The log switch is checked first so later
     * LogUtil calls follow it. GlobalParams and Device are initialised before setBaseInfo reads
     * them. ZipProxy depends on the upload path that init_rum already set. The exit checker is
     * initialised before its start time is refreshed.
     */
    private void initInner(Context context) {
        LogUtil.checkIsLogOpen();
        GlobalParams.init(sContext);
        Device.getInstance().init(context);
        setBaseInfo(context);
        CommonDataProxy.getInstance().init();
        ZipProxy.getInstance().init(sUploadDirAbsolutePath);
        CheckNormalExitManager.getInstance().init(context);
        CheckNormalExitManager.getInstance().refreshStartTime();
        registerModule(sContext);
        MemoryMonitorManager.getInstance().init(sContext);
    }

    /**
     * Returns false if already initialised or if the context is null; in either case nothing
     * changes. True means only that the background start began, not that config arrived or any
     * module is running.
     */
    public synchronized boolean init_rum(final Context context) {
        Log.i("RUM", TAG + " [init] " + "start");
        if (mIsInit) {
            LogUtil.i("RUM", TAG + " [init] " + "已经初始化");
            return false;
        }
        if (context == null) {
            LogUtil.i("RUM", TAG + " [init] " + "context error");
            return false;
        }
        sContext = context;
        // Computed before the thread starts, so initInner and the config callback both see the
        // path.
        sUploadDirAbsolutePath = context.getCacheDir().getAbsolutePath() + "/" + "rum";
        mIsInit = true;

        // Everything slow (device probing, config request) happens off the caller's thread;
        // init_rum does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initInner(context);
                ConfigProxy.getInstance().requestConfig(new ConfigProxy.ConfigCallBack() {
                    @Override
                    public void onFinish(ConfigData configData) {
                        LogUtil.i("RUM", TAG + " [init_rum] " + "configData=" + configData.toString());
                        // If the config disables epi, nothing past initInner starts. The scene
                        // methods also stay inactive because they check the same flag.
                        if (configData.epiEnabled) {
                            CommonDataProxy.getInstance().start();
                            // UploadProxy gets its directory just before upload is called on it.
                            // PeriodLifeProxy likewise gets init before start.
                            UploadProxy.getInstance().init(sUploadDirAbsolutePath);
                            UploadProxy.getInstance().upload();
                            PeriodLifeProxy.getInstance().init();
                            PeriodLifeProxy.getInstance().start();
                            handleJankModule(configData);
                            handleUnExceptedCrashModule(configData);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Logs the pair even when the key is null or empty, then drops such keys. Otherwise the pair
     * is added to SrcData's src data JSON; the other overloads differ only in value type.
     */
    public void make_rum_pair(String key, String value) {
        LogUtil.i("RUM", TAG + " [make_rum_pair2] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSrcDataJson(key, value);
    }

    public void make_rum_pair(String key, float value) {
        LogUtil.i("RUM", TAG + " [make_rum_pair2] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSrcDataJson(key, value);
    }

    public void make_rum_pair(String key, int value) {
        LogUtil.i("RUM", TAG + " [make_rum_pair2] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSrcDataJson(key, value);
    }

    public void make_rum_pair(String key, long value) {
        LogUtil.i("RUM", TAG + " [make_rum_pair2] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSrcDataJson(key, value);
    }

    public void make_rum_pair(String key, double value) {
        LogUtil.i("RUM", TAG + " [make_rum_pair2] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSrcDataJson(key, value);
    }

    /**
     * Java picks this overload for any argument whose static type matches none of the primitive or
     * String versions, for example a Boolean.
     */
    public void make_rum_pair(String key, Object value) {
        LogUtil.i("RUM", TAG + " [make_rum_pair2] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSrcDataJson(key, value);
    }

    //make_scene_pair

    public void make_scene_pair(String key, String value) {
        LogUtil.i("RUM", TAG + " [make_scene_pair] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // Scene pairs go to SrcData's separate scene JSON, not the src data JSON that
        // make_rum_pair fills. Empty keys are dropped in the same way.
        SrcData.getInstance().addToSceneDataJson(key, value);
    }

    public void make_scene_pair(String key, float value) {
        LogUtil.i("RUM", TAG + " [make_scene_pair] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSceneDataJson(key, value);
    }

    public void make_scene_pair(String key, int value) {
        LogUtil.i("RUM", TAG + " [make_scene_pair] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSceneDataJson(key, value);
    }

    public void make_scene_pair(String key, long value) {
        LogUtil.i("RUM", TAG + " [make_scene_pair] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSceneDataJson(key, value);
    }

    public void make_scene_pair(String key, double value) {
        LogUtil.i("RUM", TAG + " [make_scene_pair] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSceneDataJson(key, value);
    }

    public void make_scene_pair(String key, Object value) {
        LogUtil.i("RUM", TAG + " [make_scene_pair] " + "key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SrcData.getInstance().addToSceneDataJson(key, value);
    }

    //scene
    public void enter_scene(String scene) {
        LogUtil.i("RUM", TAG + " [enter_scene] " + "scene=" + scene);
        // The gate is read on every call, so calls made before config sets the epi flag are logged
        // and ignored rather than queued.
        if (ConfigProxy.sConfigData.isEpiEnabled()) {
            ScenesProxy.getInstance().enterScene(scene);
            // Only entering a scene also sends the scene name to the native layer under the key
            // "scene"; loaded_scene and leave_scene do not.
            NativeInterface.getInstance().setInfo("scene", scene);
        } else {
            LogUtil.i("RUM", TAG + " [enter_scene] " + "isEpiEnabled=" + ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    public void loaded_scene(String scene) {
        LogUtil.i("RUM", TAG + " [loaded_scene] " + "scene=" + scene);
        if (ConfigProxy.sConfigData.isEpiEnabled()) {
            // This forwards to ScenesProxy under the same epi gate as enter_scene.
            ScenesProxy.getInstance().loadedScene(scene);
        } else {
            LogUtil.i("RUM", TAG + " [loaded_scene] " + "isEpiEnabled=" + ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    public void leave_scene(String scene) {
        LogUtil.i("RUM", TAG + " [leave_scene] " + "scene=" + scene);
        if (ConfigProxy.sConfigData.isEpiEnabled()) {
            // This forwards to ScenesProxy under the same epi gate as enter_scene.
            ScenesProxy.getInstance().leaveScene(scene);
        } else {
            LogUtil.i("RUM", TAG + " [leave_scene] " + "isEpiEnabled=" + ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    /**
     * This delegates directly, with no check of mIsInit or the config, unlike the scene methods.
     */
    public void setNormalExit() {
        CheckNormalExitManager.getInstance().setNormalExit();
    }

    /**
     * ModuleManager.init is called before the application lifecycle module is registered, and both
     * receive the context stored by init_rum.
     */
    private void registerModule(Context context) {
        ModuleManager.init(context);
        ModuleManager.registerApplicationLifecycleModule(context);
    }

}
