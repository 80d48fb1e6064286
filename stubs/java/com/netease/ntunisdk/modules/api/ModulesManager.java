/*
 * STAND-IN for the modules framework's ModulesManager (outside code). Two modules, called with a
 * JSON {"methodId": ...}:
 * - "deviceInfo": getImei (the phone's IMEI when readable, else ""), getTransId (an install id,
 *   kept in the app's preferences), getUnisdkDeviceId (from ANDROID_ID and the build).
 * - "applicationLifecycle": start_listen, is_register, register_system (+Context). Once registered,
 *   the app's real activity events reach every callback as {"methodId":"life_model",
 *   "life_model_int":1..4} (create/start/stop/destroy) and {"methodId":"app_foreground",
 *   "foreground":bool} when the first activity starts or the last one stops. is_register answers
 *   for the Application of the context last given to init.
 */
package com.netease.ntunisdk.modules.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private Context context;
    private final List<String[]> keys = new CopyOnWriteArrayList<>();
    private final List<ModulesCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean listening;
    private Application registered;
    private int started;

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addModuleCallback(String source, String module, ModulesCallback callback) {
        keys.add(new String[]{source, module});
        callbacks.add(callback);
    }

    public String extendFunc(String source, String module, String json) {
        return extendFunc(source, module, json, context);
    }

    public String extendFunc(String source, String module, String json, Context ctx) {
        try {
            String method = new JSONObject(json).optString("methodId");
            if ("deviceInfo".equals(module)) return deviceInfo(method);
            if (!"applicationLifecycle".equals(module)) return "";
            switch (method) {
                case "start_listen":
                    listening = true;
                    return "true";
                case "is_register":
                    return String.valueOf(registered != null && registered == context);
                case "register_system":
                    Application app = (Application) ctx.getApplicationContext();
                    if (registered != app) {
                        app.registerActivityLifecycleCallbacks(lifecycle);
                        registered = app;
                        started = 0;
                    }
                    return "true";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String deviceInfo(String method) throws Exception {
        switch (method) {
            case "getImei":
                try {
                    return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
                } catch (SecurityException | UnsupportedOperationException e) {
                    return "";
                }
            case "getTransId":
                SharedPreferences sp = context.getSharedPreferences("modules_device", Context.MODE_PRIVATE);
                if (!sp.contains("transid")) sp.edit().putString("transid", UUID.randomUUID().toString().replace("-", "")).commit();
                return sp.getString("transid", "");
            case "getUnisdkDeviceId":
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                byte[] md5 = MessageDigest.getInstance("MD5").digest((androidId + Build.FINGERPRINT + Build.SERIAL).getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte b : md5) sb.append(String.format("%02x", b));
                return sb.toString();
        }
        return "";
    }

    private void send(String json) {
        if (!listening) return;
        for (int i = 0; i < callbacks.size(); i++) {
            if ("applicationLifecycle".equals(keys.get(i)[1])) callbacks.get(i).extendFuncCallback(keys.get(i)[0], "applicationLifecycle", json);
        }
    }

    private void life(int model) {
        send("{\"methodId\":\"life_model\",\"life_model_int\":" + model + "}");
    }

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle b) {
            life(1);
        }

        public void onActivityStarted(Activity a) {
            life(2);
            if (started++ == 0) send("{\"methodId\":\"app_foreground\",\"foreground\":true}");
        }

        public void onActivityStopped(Activity a) {
            life(3);
            if (started > 0 && --started == 0) send("{\"methodId\":\"app_foreground\",\"foreground\":false}");
        }

        public void onActivityDestroyed(Activity a) {
            life(4);
        }

        public void onActivityResumed(Activity a) {
        }

        public void onActivityPaused(Activity a) {
        }

        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }
    };
}
