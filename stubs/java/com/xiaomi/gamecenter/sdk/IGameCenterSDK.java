/*
 * STAND-IN for the game-center app's service interface (the app the SDK binds to is not part of
 * this project). Only the call the SDK makes.
 */
package com.xiaomi.gamecenter.sdk;

import android.os.RemoteException;

public interface IGameCenterSDK {
    /**
     * JSON with the sections userInfo, deviceInfo and gameInfo.
     */
    String userAntiInfo() throws RemoteException;
}
