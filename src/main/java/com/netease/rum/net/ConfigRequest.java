/*
 * Fetches a configuration payload by POSTing a JSON description of the app and device to a given
 * URL, then hands the outcome to a NetCallback. exec builds the body from values held in the
 * common and epi data proxies and wraps it in a POST request. It runs that request synchronously
 * through the shared OkHttpProxy client on the calling thread, then passes the status and body
 * text to handleResponse.
 */
package com.netease.rum.net;

import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.plugin.epi.EpiDataProxy;
import com.netease.rum.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 请求配置表相关信息 的request
 */
public class ConfigRequest {

    private RequestBody createRequestBody() {
        RequestBody body = null;
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        JSONObject object = new JSONObject();
        String projectId = CommonDataProxy.getInstance().getCommonData().getStringKey("project");
        String appKey = CommonDataProxy.getInstance().getCommonData().getStringKey("app_key");
        String bundleVersion = CommonDataProxy.getInstance().getCommonData().getStringKey("bundle_version");
        String rumVersion = CommonDataProxy.getInstance().getCommonData().getStringKey("rum_version");
        String engineVersion = CommonDataProxy.getInstance().getCommonData().getStringKey("engine_version");
        String resourceVersion = CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version");
        String channel = CommonDataProxy.getInstance().getCommonData().getStringKey("channel");
        String branch = CommonDataProxy.getInstance().getCommonData().getStringKey("branch");

        try {
            // os_type is fixed to android and model comes from Build.MODEL; the other fields
            // mirror the common data keys of the same name, plus uid from the epi data.
            object.put("project", projectId);
            object.put("app_key", appKey);
            object.put("os_type", "android");
            object.put("bundle_version", bundleVersion);
            object.put("rum_version", rumVersion);
            object.put("engine_version", engineVersion);
            object.put("resource_version", resourceVersion);
            object.put("channel", channel);
            object.put("branch", branch);
            object.put("uid", EpiDataProxy.getInstance().getEpiData().getStringKey("uid"));
            object.put("model", Build.MODEL);
            LogUtil.i("RUM", "ConfigRequest [createRequestBody] request body:" + object.toString());
        } catch (Exception ex) {
            LogUtil.w("RUM", "ConfigRequest [createRequestBody] Exception=" + ex.toString());
            ex.printStackTrace();
        }
        // The body is built even if a put threw, so it then carries only the fields added before
        // the exception.
        body = RequestBody.create(type, String.valueOf(object));
        return body;
    }

    /**
     * @param url
     * @param body
     * @return
     */
    private Request createRequest(final String url, RequestBody body) {
        LogUtil.i("RUM", "ConfigRequest [createRequest] start");
        // Each request gets a fresh random UUID in its Authorization header, so no two calls share
        // one.
        return new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(url)
                .post(body)
                .build();
    }

    public void exec(String url, NetCallback callback) {
        Request request = createRequest(url, createRequestBody());
        // Blocks until the call completes or fails; execute yields null on any exception, which
        // handleResponse reports as code -1.
        Response response = OkHttpProxy.getInstance().execute(request);
        handleResponse(response, callback);
    }

    public void handleResponse(Response response, NetCallback callback) {
        // No response at all is reported as code -1 with empty text.
        if (response == null) {
            if (callback != null) {
                callback.onNetCallback(-1, "");
            }
            return;
        }
        int code = response.code();
        String result = "";
        if (200 == code) {
            LogUtil.i("RUM", "ConfigRequest [handleResponse] response=" + response.toString());
            try {
                InputStream inputStream = response.body().byteStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                BufferedReader buffer = new BufferedReader(inputStreamReader);
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so a body sent as the two lines {"a":1 and } arrives
                // as {"a":1}.
                while (true) {
                    String recieveString = buffer.readLine();
                    if (recieveString == null) {
                        break;
                    }
                    builder.append(recieveString);
                }
                result = builder.toString();
                LogUtil.i("RUM", "ConfigRequest [handleResponse] response 响应内容=" + result);
            } catch (Exception ex) {
                LogUtil.w("RUM", "ConfigRequest [handleResponse] Exception=" + ex.toString());
                ex.printStackTrace();
            } finally {
                // Closing here releases the response whether or not reading succeeded.
                response.close();
            }
        } else {
            try {
                // string() reads and closes the body; the text is only logged, and the callback
                // below still gets an empty result.
                String body = response.body().string();
                LogUtil.i("RUM", "ConfigRequest [handleResponse] response body=" + body);
            } catch (Exception ex) {
                LogUtil.w("RUM", "ConfigRequest [handleResponse] Exception2=" + ex.toString());
                ex.printStackTrace();
            }
        }
        if (callback != null) {
            // Body text reaches the caller only on 200: a 404 arrives as (404, "") and a 200 whose
            // read failed arrives as (200, "").
            callback.onNetCallback(code, result);
        }
    }
}
