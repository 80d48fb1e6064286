/*
 * Runs a periodic anti-addiction check on its own handler thread, as one singleton for the whole
 * process. start() queries the game center service once, on the calling thread. When the user is
 * not an adult, it marks the loop active and queues MSG_LOOP every five minutes. Each tick queries
 * again on the handler thread. If the result no longer matches, it raises the state-change flags
 * and restarts MiAntiSDK for the app's package instead of queuing the next tick. setContext must
 * run before any query that gets complete JSON, because the game info reads the package name from
 * the stored context.
 */
package com.xiaomi.gamecenter.sdk.anti;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.IGameCenterSDK;
import com.xiaomi.gamecenter.sdk.SDKConnection;
import com.xiaomi.gamecenter.sdk.anti.bean.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.bean.GameInfo;
import com.xiaomi.gamecenter.sdk.anti.bean.UserInfo;
import com.xiaomi.gamecenter.sdk.anti.core.reporter.HeartBeatTimeReporter;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiLoopManager implements Handler.Callback {
    /**
     * 300000 ms is 300 s, so an active loop checks again every five minutes.
     */
    public static final int LOOP_INTERVAL_MS = 300000;
    public static final int MSG_LOOP = 1;
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Created eagerly when the class loads, so the handler thread below is started once and shared
     * by every caller.
     */
    private static final AntiLoopManager INSTANCE = new AntiLoopManager();
    private Context context;
    private DeviceInfo deviceInfo;
    private GameInfo gameInfo;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Set to true only by start(), when the first query finds a user who is not an adult;
     * handleMessage ignores MSG_LOOP while it is false.
     */
    private boolean antiActive = false;
    private UserInfo userInfo;

    private AntiLoopManager() {
        // The thread must be started before its looper is read, because HandlerThread.getLooper
        // returns null for a thread that was never started.
        this.handlerThread = new HandlerThread(getClass().getSimpleName());
        this.handlerThread.start();
        // Messages are delivered to this object's handleMessage on that thread, not on the
        // caller's thread.
        this.handler = new Handler(this.handlerThread.getLooper(), this);
    }

    public static AntiLoopManager getInstance() {
        return INSTANCE;
    }

    private void postLoopDelayed(int delayMs) {
        // When the patch proxy reports isSupported, the body is skipped (or its result is
        // returned); every method here opens with the same guard.
        if (!PatchProxy.proxy(new Object[]{new Integer(delayMs)}, this, changeQuickRedirect, false, 362, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            Logger.d("MiAntiSDK", "loop anti message delayed " + delayMs);
            // This only posts. Any MSG_LOOP already queued stays, so a zero delay from kickLoop
            // adds a second pending tick rather than replacing the first.
            this.handler.sendEmptyMessageDelayed(MSG_LOOP, delayMs);
        }
    }

    private void scheduleNextLoop() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 361, new Class[0], Void.TYPE).isSupported) {
            postLoopDelayed(LOOP_INTERVAL_MS);
        }
    }

    // Loads user, device and game info from the game center service and
    // returns true when the user is not an adult.
    private boolean queryAntiState() {
        // Stays false unless all three JSON sections are present, so partial data counts as no
        // anti state.
        boolean antiState = false;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 363, new Class[0], Boolean.TYPE);
        if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
        try {
            // A null service ends the query with false and leaves the cached info unchanged.
            IGameCenterSDK sdk = SDKConnection.getSDK(true);
            if (sdk == null) {
                return false;
            }
            String antiInfo = sdk.userAntiInfo();
            // An empty or null string skips parsing and falls through to the final return false.
            if (!TextUtils.isEmpty(antiInfo)) {
                JSONObject antiJson = new JSONObject(antiInfo);
                JSONObject userJson = antiJson.optJSONObject("userInfo");
                JSONObject deviceJson = antiJson.optJSONObject("deviceInfo");
                JSONObject gameJson = antiJson.optJSONObject("gameInfo");
                // The info fields and the MiAntiSDK setters are updated only when all three
                // sections exist; otherwise the previous values remain.
                if (userJson != null && deviceJson != null && gameJson != null) {
                    this.userInfo = new UserInfo(userJson.optString("fuid"), userJson.optString("openId"),
                            userJson.optString("openSession"));
                    this.userInfo.setPi(userJson.optString("pi"));
                    this.userInfo.setAdult(userJson.optBoolean("isAdult"));
                    this.userInfo.setVisitor(userJson.optBoolean("isVisitor"));
                    this.deviceInfo = new DeviceInfo(deviceJson.optString("imei"), deviceJson.optString("imsi"),
                            deviceJson.optString("oaid"), deviceJson.optString("deviceNo"), deviceJson.optString("ua"));
                    // The package name comes from the stored application context, so setContext
                    // must have run first or this throws NullPointerException.
                    this.gameInfo = new GameInfo(gameJson.optString("appId"), this.context.getPackageName(),
                            gameJson.optBoolean("isForceRealName"), gameJson.optBoolean("isSingleSDK"));
                    MiAntiSDK.setGameInfo(this.gameInfo);
                    MiAntiSDK.setDeviceInfo(this.deviceInfo);
                    MiAntiSDK.setUserInfo(this.userInfo);
                    // The anti type is taken from the built GameInfo, not read directly from the
                    // JSON.
                    MiAntiSDK.setAntiType(this.gameInfo.getAntiType());
                    antiState = !this.userInfo.isAdult();
                }
                return antiState;
            }
        } catch (RemoteException | JSONException e) {
            Logger.e("MiAntiSDK", "check user anti state failed : " + Logger.getStackTraceString(e));
        }
        return false;
    }

    public void setContext(Context context) {
        if (!PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 356, new Class[]{Context.class}, Void.TYPE).isSupported) {
            // Keeps the application context so the singleton does not hold an Activity; a null
            // argument throws here.
            this.context = context.getApplicationContext();
        }
    }

    public void start() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 358, new Class[0], Void.TYPE).isSupported) {
            // Runs synchronously on the caller's thread, including the remote call to the game
            // center service.
            boolean queryAntiState = queryAntiState();
            Logger.d("MiAntiSDK", "init anti state : " + queryAntiState);
            // For an adult user or a failed query, nothing is queued and antiActive keeps its
            // previous value.
            if (queryAntiState) {
                this.antiActive = true;
                scheduleNextLoop();
            }
        }
    }

    public void kickLoop() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 359, new Class[0], Void.TYPE).isSupported) {
            // A delay of 0 makes the handler thread run a check as soon as it is free.
            postLoopDelayed(0);
        }
    }

    public void stopLoop() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 360, new Class[0], Void.TYPE).isSupported) {
            Logger.d("MiAntiSDK", "stop loop anti message");
            // Removes only queued ticks. antiActive and the thread are unchanged, and a tick that
            // is already running can still queue the next one.
            this.handler.removeMessages(MSG_LOOP);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{message}, this, changeQuickRedirect, false, 357, new Class[]{Message.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
        // Any message other than MSG_LOOP is logged and reported as unhandled by returning false.
        if (message.what != MSG_LOOP) {
            Logger.e("MiAntiSDK", "unknown anti looper msg : " + message);
        } else if (this.antiActive) {
            // antiActive is true here, so this branch runs whenever the query returns false,
            // whether the user is now an adult or the query failed. Example: start finds a user
            // who is not an adult, a later tick reads isAdult true, and the SDK is stopped and
            // restarted.
            if (queryAntiState() != this.antiActive) {
                Logger.e("MiAntiSDK", "service anti state changed, sdk continue");
                // Both static flags are set before MiAntiSDK is stopped and restarted, and this
                // path queues no next tick.
                MiAntiConstants.stateChanged = true;
                HeartBeatTimeReporter.stateChanged = true;
                MiAntiSDK.stop(this.context.getPackageName());
                MiAntiSDK.start(this.context.getPackageName());
                return true;
            }
            // When the state is unchanged, the five-minute cycle continues.
            scheduleNextLoop();
            return false;
        }
        return false;
    }
}
