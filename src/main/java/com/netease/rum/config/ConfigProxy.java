package com.netease.rum.config;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.net.ConfigRequest;
import com.netease.rum.net.NetCallback;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request plugin configuration information from the back end.
 */
public class ConfigProxy {
    /**
     * This is a lazily created singleton. sConfigData is static, so every callback receives the
     * same merged instance.
     */
    private static ConfigProxy sConfigProxy;
    public static ConfigData sConfigData = new ConfigData();
    private int reTryCount = 0;

    /**
     * This interface is used to receive notification when a plugin
     * configuration request is complete.
     */
    public interface ConfigCallBack {

        /**
         * This method will be invoked when config request is completed.
         *
         * @param configData config data after {@link ConfigData#parseConfigInfo(String)} parse.
         */
        void onFinish(ConfigData configData);
    }

    private ConfigProxy(){};

    public static ConfigProxy getInstance() {
        if (sConfigProxy == null) {
            sConfigProxy = new ConfigProxy();
        }

        return sConfigProxy;
    }

    /**
     * Requests plugins configuration information.
     *
     * @param callBack the callback to notify when the request is complete.
     */
    public void requestConfig(final ConfigCallBack callBack) {
        // Returning true marks every message as handled, so the Handler's own handleMessage never
        // sees it. Only what == 7 triggers the request.
        TimeHandler.getInstance().registerCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 7) {
                    // start request
                    requestConfigInner(callBack);
                }
                return true;
            }
        });

        TimeHandler.getInstance().sendEmptyMessage(7);
    }

    private void requestConfigInner(final ConfigCallBack callBack){
        new ConfigRequest().exec(Const.URL.CONFIG_URL, new NetCallback() {
            @Override
            public void onNetCallback(int code, String response) {
                LogUtil.i("RUM", "ConfigProxy [requestConfigInner] code=" + code + ", info=" + response);
                // An empty response neither retries nor calls back.
                if (TextUtils.isEmpty(response)) {
                    LogUtil.i("RUM", "ConfigProxy [requestConfigInner] param error");
                    return;
                }
                try {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        // A body that is not JSON, such as an error page, is retried below.
                        jsonObject = new JSONObject();
                    }

                    if (code == 200 && jsonObject.has("data")) {
                        JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                        sConfigData.parseConfigInfo(dataJsonObject.toString());
                        // The callback fires only on a 200 response that has a data field. Any
                        // other response attempts a retry.
                        callBack.onFinish(sConfigData);
                    } else {
                        retryRequestConfig(callBack);
                    }

                } catch (Exception e) {
                    LogUtil.i("RUM", "ConfigProxy [requestConfigInner] Exception = " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * reTryCount is never reset, so at most three retries happen over this singleton's lifetime.
     * The ten-second sleep blocks the thread running onNetCallback, and an interruption lands in
     * that method's catch.
     */
    private void retryRequestConfig(final ConfigCallBack callBack) throws Exception {
        if (reTryCount < 3) {
            reTryCount ++;
            Thread.sleep(10*1000L);
            TimeHandler.getInstance().sendEmptyMessage(7);
        }
    }
}
