package com.xiaomi.gamecenter.sdk.anti;

import com.xiaomi.gamecenter.sdk.anti.bean.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.bean.GameInfo;
import com.xiaomi.gamecenter.sdk.anti.bean.UserInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;

/**
 * The anti-addiction SDK. start checks the user given since the last start: only an adult passes;
 * a minor, an unknown user, or a visitor where the game requires a real name fails and ends the game.
 */
public class MiAntiSDK {
    static final AppAntiStateChangeListener listener = new AppAntiStateChangeListener();
    private static GameInfo gameInfo;
    private static DeviceInfo deviceInfo;
    private static UserInfo userInfo;
    private static int antiType;
    /**
     * Package of the game the SDK runs for; null while stopped.
     */
    static volatile String runningPackage;

    private MiAntiSDK() {
    }

    public static synchronized void setGameInfo(GameInfo info) {
        gameInfo = info;
    }

    public static synchronized void setDeviceInfo(DeviceInfo info) {
        deviceInfo = info;
    }

    public static synchronized void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    public static synchronized void setAntiType(int type) {
        antiType = type;
    }

    public static void start(String packageName) {
        boolean passed;
        synchronized (MiAntiSDK.class) {
            runningPackage = packageName;
            passed = userInfo != null && userInfo.isAdult()
                    && !(userInfo.isVisitor() && antiType == GameInfo.ANTI_TYPE_FORCE_REAL_NAME);
            userInfo = null;
        }
        Logger.d("MiAntiSDK", "start " + packageName + ", anti state passed : " + passed);
        listener.onStateChanged(new AppAntiStateChangeListener.AntiState(passed));
    }

    public static synchronized void stop(String packageName) {
        if (packageName != null && packageName.equals(runningPackage)) {
            runningPackage = null;
        }
    }

    /**
     * Shuts the SDK down: no game runs under it and no further check is looped.
     */
    public static void exit() {
        Logger.e("MiAntiSDK", "anti check failed, exit " + runningPackage);
        synchronized (MiAntiSDK.class) {
            runningPackage = null;
            userInfo = null;
            listener.antiState = null;
        }
        AntiLoopManager.getInstance().stopLoop();
    }
}
