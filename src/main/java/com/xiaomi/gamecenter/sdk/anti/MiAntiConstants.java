package com.xiaomi.gamecenter.sdk.anti;

/**
 * Flags shared by the anti-addiction SDK.
 */
public class MiAntiConstants {
    /**
     * Set when the game center service's anti state changed while the loop ran.
     */
    public static volatile boolean stateChanged = false;

    private MiAntiConstants() {
    }
}
