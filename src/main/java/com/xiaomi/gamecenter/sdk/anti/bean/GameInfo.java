package com.xiaomi.gamecenter.sdk.anti.bean;

/**
 * The game and its anti-addiction settings.
 */
public class GameInfo {
    /**
     * Anti type of a game that requires every player to have a verified real name.
     */
    public static final int ANTI_TYPE_FORCE_REAL_NAME = 1;
    public static final int ANTI_TYPE_DEFAULT = 0;
    private final String appId;
    private final String packageName;
    private final boolean isForceRealName;
    private final boolean isSingleSDK;

    public GameInfo(String appId, String packageName, boolean isForceRealName, boolean isSingleSDK) {
        this.appId = appId;
        this.packageName = packageName;
        this.isForceRealName = isForceRealName;
        this.isSingleSDK = isSingleSDK;
    }

    public int getAntiType() {
        return isForceRealName ? ANTI_TYPE_FORCE_REAL_NAME : ANTI_TYPE_DEFAULT;
    }
}
