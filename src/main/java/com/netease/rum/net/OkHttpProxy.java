/*
 * Holds one OkHttp client, created eagerly along with the class's singleton, and runs requests on
 * it synchronously. ConfigRequest and FileRequest share this client and its connection pool.
 * execute turns every failure into a null Response, so callers only need to check for null.
 */
package com.netease.rum.net;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.netease.rum.util.LogUtil;

import java.util.concurrent.TimeUnit;

public class OkHttpProxy {

    private static final String TAG = "OkHttpProxy";
    static private OkHttpProxy sOkHttpProxy = new OkHttpProxy();
    private OkHttpClient mOkHttpClient = null;

    private OkHttpProxy() {
        createOkHttpClient();
    }

    static public OkHttpProxy getInstance() {
        return sOkHttpProxy;
    }

    /**
     * 5 s connect, read and write timeouts, up to 5 idle connections kept 30 s, no retry on
     * connection failure. If building throws, mOkHttpClient stays null.
     */
    private void createOkHttpClient() {
        try {
            OkHttpClient.Builder builer = new OkHttpClient.Builder();
            builer.connectTimeout(5000L, TimeUnit.MILLISECONDS);
            builer.readTimeout(5000L, TimeUnit.MILLISECONDS);
            builer.writeTimeout(5000L, TimeUnit.MILLISECONDS);
            builer.connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS));
            // Sends a ping every 30 s on HTTP/2 and web socket connections.
            builer.pingInterval(30, TimeUnit.SECONDS);
            builer.retryOnConnectionFailure(false);
            mOkHttpClient = builer.build();
            // This per-host limit applies to asynchronous calls queued on the dispatcher; execute
            // below calls synchronously.
            mOkHttpClient.dispatcher().setMaxRequestsPerHost(30);
        } catch (Exception ex) {
            LogUtil.i("RUM", "OkHttpProxy [createOkHttpClient] Exception = " + ex.toString());
            ex.printStackTrace();
        }
    }

    public Response execute(Request request) {
        LogUtil.i("RUM", "OkHttpProxy [execute] start");
        Response response = null;
        try {
            LogUtil.i("RUM", "OkHttpProxy [execute] request = " + request.toString());
            // If client construction failed, this throws and is caught, so the caller sees null
            // just as for a network error.
            response = mOkHttpClient.newCall(request).execute();
        } catch (Exception ex) {
            LogUtil.i("RUM", "OkHttpProxy [execute] Exception = " + ex.toString());
            ex.printStackTrace();
        }
        return response;
    }
}
