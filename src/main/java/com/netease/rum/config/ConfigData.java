/*
 * Holds the runtime settings for the EPI, lag and unexpected-crash modules. Each field starts from
 * a built-in default and can be overwritten by parseConfigInfo from a JSON string. The parser
 * reads three optional sections, "epi", "lag" and "unexpected_crash", and changes a field only
 * when its key is present, so absent keys keep the value the object already held. Most
 * out-of-range numbers are ignored, while a few are replaced by fixed fallbacks. getLag and
 * getUnknownCrashConfig return the same nested objects this instance uses, so changes made through
 * them show up in the getters here.
 */
package com.netease.rum.config;

import android.text.TextUtils;

import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class ConfigData {
    /**
     * Default EPI settings, kept until a parsed value passes the checks in parseConfigInfo.
     */
    public int epiExpire = 30;
    public boolean epiWifiOnly = false;
    public boolean epiEnabled = true;
    public int epiProbeInterval = 30;
    public int epiProbeTimesPerFile = 30;
    public Lag lag = new Lag();
    public UnExceptedCrash unExceptedCrash = new UnExceptedCrash();

    public int getExpire() {
        return epiExpire;
    }

    public boolean isEpiEnabled() {
        return epiEnabled;
    }

    public int getEpiProbeInterval() {
        return epiProbeInterval;
    }

    public int getEpiProbeTimesPerFile() {
        return epiProbeTimesPerFile;
    }

    public boolean isEpiWifiOnly() {
        return epiWifiOnly;
    }

    public boolean isLagEnabled() {
        return lag.lagEnabled;
    }

    public void setLagEnabled(boolean lagEnabled) {
        this.lag.lagEnabled = lagEnabled;
    }

    public void setScriptStackEnabled(boolean scriptStackEnabled){ this.lag.scriptStackEnabled = scriptStackEnabled;}

    public boolean isScriptStackEnabled() {
        return lag.scriptStackEnabled;
    }

    public int getLagLazyInterval() {
        return lag.lagLazyInterval;
    }

    public int getLagJankTime() {
        return lag.lagJankTime;
    }

    public int getLagCatchLimit() {
        return lag.lagCatchLimit;
    }

    public UnExceptedCrash getUnknownCrashConfig() {
        return unExceptedCrash;
    }

    public Lag getLag() {
        return lag;
    }

    /**
     * Applies a JSON config on top of the current values; a null or empty string leaves everything
     * unchanged. The update is not all-or-nothing: if an exception is thrown part way, fields
     * assigned before it keep their new values and the rest keep their old ones.
     */
    public void parseConfigInfo(String configInfo) {
        LogUtil.i("RUM","ConfigProxy [parseConfigInfo] start");
        if (TextUtils.isEmpty(configInfo)) {
            LogUtil.w("RUM", "ConfigProxy [parseConfigInfo] param error");
            return;
        }
        LogUtil.i("RUM", "ConfigProxy [parseConfigInfo] configInfo = " + configInfo);
        try {
            JSONObject jsonObject = new JSONObject(configInfo);

            if (jsonObject.has("epi")) {
                JSONObject epiJsonObject = jsonObject.optJSONObject("epi");
                if (epiJsonObject.has("expire")) {
                    int expire = epiJsonObject.optInt("expire");
                    // optInt yields 0 for a missing or non-numeric value, which falls outside 1 to
                    // 120, so such input leaves epiExpire unchanged.
                    if (expire >= 1 && expire <= 120) {
                        epiExpire = expire;
                    }
                }
                if (epiJsonObject.has("wifi_only")) {
                    epiWifiOnly = epiJsonObject.optBoolean("wifi_only");
                }
                if (epiJsonObject.has("enabled")) {
                    epiEnabled = epiJsonObject.optBoolean("enabled");
                }
                if (epiJsonObject.has("probe_interval")) {
                    int probeInterval = epiJsonObject.optInt("probe_interval");
                    // Unlike expire, an out-of-range interval resets to 30 instead of being
                    // ignored, and values 1 or 2 are raised to 3; for example 2 gives 3, 0 gives
                    // 30 and 60 stays 60.
                    if (probeInterval >= 1 && probeInterval <= 120) {
                        epiProbeInterval = probeInterval < 3 ? 3 : probeInterval;
                    } else {
                        epiProbeInterval = 30;
                    }
                }
                // This runs after probe_interval, so the comparison uses the interval just parsed.
                // With an interval of 3, upload_period 1 gives 3, 200 gives 200 and 700 gives 30.
                if (epiJsonObject.has("upload_period")) {
                    int uploadPeriod = epiJsonObject.optInt("upload_period");
                    if (uploadPeriod < epiProbeInterval) {
                        epiProbeTimesPerFile = epiProbeInterval;
                    } else if (uploadPeriod <= 600) {
                        epiProbeTimesPerFile = uploadPeriod;
                    } else {
                        epiProbeTimesPerFile = 30;
                    }
                }
            }
            if (jsonObject.has("lag")) {
                JSONObject lagJsonObject = jsonObject.optJSONObject("lag");
                if (lagJsonObject.has("enabled")) {
                    lag.lagEnabled = lagJsonObject.optBoolean("enabled");
                }
                if (lagJsonObject.has("script_stack_enabled")) {
                    lag.scriptStackEnabled = lagJsonObject.optBoolean("script_stack_enabled");
                }
                if (lagJsonObject.has("lazy_interval")) {
                    int lazyInterval = lagJsonObject.optInt("lazy_interval");
                    // Any non-negative value is accepted with no upper limit, including 0.
                    if (lazyInterval >= 0) {
                        lag.lagLazyInterval = lazyInterval;
                    }
                }
                if (lagJsonObject.has("jank_time")) {
                    int jankTime = lagJsonObject.optInt("jank_time");
                    if (jankTime >= 10 && jankTime <= 1000) {
                        lag.lagJankTime = jankTime;
                    }
                }
                if (lagJsonObject.has("catch_limit")) {
                    int catchLimit = lagJsonObject.optInt("catch_limit");
                    if (catchLimit >= 20 && catchLimit <= 100) {
                        lag.lagCatchLimit = catchLimit;
                    }
                }
            }
            if (jsonObject.has(UnExceptedCrash.TAG)) {
                // A section value that is not an object is skipped by the null check below. When
                // the object lacks "enabled", optBoolean returns false and the crash module is
                // turned off.
                JSONObject crashJsonObject = jsonObject.optJSONObject(UnExceptedCrash.TAG);
                if (crashJsonObject != null) {
                    unExceptedCrash.enable = crashJsonObject.optBoolean(UnExceptedCrash.ENABLE);
                }
            }
        } catch (Exception e) {
            LogUtil.w("RUM", "ConfigProxy [parseConfigInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds a multi-line summary of the EPI fields and the nested objects' own toString output,
     * for logging.
     */
    @Override
    public String toString() {
        String configInfo = "";

        configInfo += "\n" + "EPI Module config content : {";
        configInfo += "epiWifiOnly=" + epiWifiOnly;
        configInfo += ", epiEnabled=" + epiEnabled;
        configInfo += ", epiExpire=" + epiExpire;
        configInfo += ", epiProbeInterval=" + epiProbeInterval;
        configInfo += ", epiProbeTimesPerFile=" + epiProbeTimesPerFile + "}\n";
        configInfo += "Lag Module config content : " + lag.toString() + "\n";
        configInfo += "UnExceptedCrash Module config content : " +  unExceptedCrash.toString() + "\n";
        return configInfo;
    }

    /**
     * Lag-detection settings whose defaults apply until parseConfigInfo accepts new values;
     * jank_time must be 10 to 1000 and catch_limit 20 to 100.
     */
    public static class Lag {
        public boolean lagEnabled = true;
        public boolean scriptStackEnabled = true;
        public int lagLazyInterval = 5;
        public int lagJankTime = 83;
        public int lagCatchLimit = 20;

        @Override
        public String toString() {
            return "{" +
                    "lagEnabled=" + lagEnabled +
                    ", lagLazyInterval=" + lagLazyInterval +
                    ", lagJankTime=" + lagJankTime +
                    ", lagCatchLimit=" + lagCatchLimit +
                    '}';
        }
    }

    /**
     * TAG and ENABLE are the JSON keys parseConfigInfo reads for this section, and enable defaults
     * to true.
     */
    public static class UnExceptedCrash {
        public static String TAG = "unexpected_crash";
        public static String ENABLE = "enabled";
        public boolean enable = true;

        @Override
        public String toString() {
            return "{" +
                    "enable=" + enable +
                    '}';
        }
    }
}
