/*
 * STAND-IN for the unified SDK's manager (outside code, not part of this project).
 * getInst() gives the one instance; getChannel() answers the channel the host configured.
 */
package com.netease.ntunisdk.base;

public class SdkMgr {
    private static final SdkMgr INST = new SdkMgr();

    /** The channel the game was packaged for; the host sets it. */
    public volatile String channel = "";

    public static SdkMgr getInst() {
        return INST;
    }

    public String getChannel() {
        return channel;
    }
}
