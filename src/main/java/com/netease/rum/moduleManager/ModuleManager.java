/*
 * Connects this library to the "applicationLifecycle" module of the shared modules framework,
 * using the source name "crashhunter". Registration attaches a callback and asks the module to
 * start listening. It then checks whether the module is already registered and registers it with
 * the given context only if it is not. Lifecycle events arrive as JSON in the callback and are
 * passed first to CheckNormalExitManager and then to MemoryMonitorManager. Every request is a JSON
 * string whose "methodId" selects the operation, and synchronous replies are read as booleans.
 */
package com.netease.rum.moduleManager;

import android.content.Context;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleManager {
    private static final String SOURCE = "crashhunter";

    /**
     * Passes the context to the shared ModulesManager instance, which the other methods here also
     * use.
     */
    public static void init(Context context) {
        ModulesManager.getInst().init(context);
    }

    /**
     * Returns true only when this call did the registration. It returns false when the module is
     * already registered, when registration answers anything but "true", or when a request throws.
     * The callback and the listen request come before the check, so they happen on every call.
     */
    public static boolean registerApplicationLifecycleModule(Context context) {
        LogUtil.i("RUM", "CrashHunterProxy [initAppLifecycle] start");
        addApplicationLifecycleModuleCallback();
        startApplicationLifecycleListener();
        try {
            boolean create = false;
            if (!checkApplicationLifecycleModuleIsRegister()) {
                create = registerApplicationLifecycleModuleInner(context);
            }
            LogUtil.i("RUM", "CrashHunterProxy [initAppLifecycle] check result by it self create:" + create);
            return create;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addApplicationLifecycleModuleCallback() {
        ModulesManager.getInst().addModuleCallback(SOURCE, "applicationLifecycle",
                new ModulesCallback() {
            @Override
            public void extendFuncCallback(String platform, String funcKey, String msg) {
                LogUtil.d("test applicationLifecycle extendFuncCallback:" + msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    String method = jsonObject.optString("methodId");
                    int ret = -1;
                    // Maps methodId to a code, with -1 for anything unrecognised; -1 matches no
                    // case below, so such a message is ignored.
                    switch (method) {
                        case "life_model":
                            ret = 0;
                            break;
                        case "app_foreground":
                            ret = 1;
                            break;
                    }
                    switch (ret) {
                        case 0:
                            int model = jsonObject.optInt("life_model_int");
                            // Values 1 to 4 mean create, start, stop and destroy. Any other value
                            // is ignored, including the 0 that optInt returns when the key is
                            // missing.
                            switch (model) {
                                case 1:
                                    CheckNormalExitManager.getInstance().onActivityCreate();
                                    MemoryMonitorManager.getInstance().onActivityCreate();
                                    break;
                                case 2:
                                    CheckNormalExitManager.getInstance().onActivityStart();
                                    MemoryMonitorManager.getInstance().onActivityStart();
                                    break;
                                case 3:
                                    CheckNormalExitManager.getInstance().onActivityStop();
                                    MemoryMonitorManager.getInstance().onActivityStop();
                                    break;
                                case 4:
                                    CheckNormalExitManager.getInstance().onActivityDestroy();
                                    MemoryMonitorManager.getInstance().onActivityDestroy();
                                    break;
                            }
                            break;
                        case 1:
                            // optBoolean gives false when "foreground" is missing, so such a
                            // message is reported as background.
                            boolean isForeground = jsonObject.optBoolean("foreground");
                            CheckNormalExitManager.getInstance().isAppForeground(isForeground);
                            MemoryMonitorManager.getInstance().isAppForeground(isForeground);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void startApplicationLifecycleListener() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("methodId", "start_listen");

            ModulesManager.getInst().extendFunc(SOURCE, "applicationLifecycle", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean checkApplicationLifecycleModuleIsRegister() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("methodId", "is_register");
        String ret = ModulesManager.getInst().extendFunc(SOURCE, "applicationLifecycle", jsonObject.toString());
        LogUtil.d("applicationLifecycle sync res:" + ret);
        // Boolean.parseBoolean returns true only for "true" in any letter case; a null or any
        // other reply counts as not registered and leads to a registration attempt.
        return Boolean.parseBoolean(ret);
    }

    private static boolean registerApplicationLifecycleModuleInner(Context context) throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("methodId", "register_system");

        // Unlike the other requests, this one also passes the context.
        String ret = ModulesManager.getInst().extendFunc(SOURCE, "applicationLifecycle", jsonObject.toString(), context);


        return Boolean.parseBoolean(ret);
    }
}
