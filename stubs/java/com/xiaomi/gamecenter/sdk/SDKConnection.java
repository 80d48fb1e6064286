/*
 * STAND-IN for the SDK's connection to the game-center app (the app is not part of this project).
 * The host sets `service`; null means no service is bound. StateService answers userAntiInfo from
 * the user, device and game state the host gives it; a section left null is left out. Nothing
 * here decides whether a user passes the anti-addiction check.
 */
package com.xiaomi.gamecenter.sdk;

import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKConnection {
    public static volatile IGameCenterSDK service;

    public static IGameCenterSDK getSDK(boolean bind) {
        return service;
    }

    public static class StateService implements IGameCenterSDK {
        public volatile JSONObject userInfo;
        public volatile JSONObject deviceInfo;
        public volatile JSONObject gameInfo;

        @Override
        public String userAntiInfo() throws RemoteException {
            try {
                return new JSONObject().putOpt("userInfo", userInfo).putOpt("deviceInfo", deviceInfo)
                        .putOpt("gameInfo", gameInfo).toString();
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    }
}
