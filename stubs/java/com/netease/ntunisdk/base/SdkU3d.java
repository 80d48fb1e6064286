/*
 * STAND-IN for the unified SDK's Unity entry (outside code, not part of this project).
 * ntHasPlatform answers from the share platforms the host configured; ntShare hands the share
 * request (a JSON string) to the handler the host registered.
 */
package com.netease.ntunisdk.base;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SdkU3d {
    public interface ShareHandler {
        void onShare(String json);
    }

    private static final SdkU3d INST = new SdkU3d();

    /** Share platforms present on this build ("Weixin", "Weibo"); the host fills it. */
    public final Set<String> platforms = ConcurrentHashMap.newKeySet();
    /** Receives every share request; the host registers it. */
    public static volatile ShareHandler shareHandler;

    public static SdkU3d getInst() {
        return INST;
    }

    public boolean ntHasPlatform(String name) {
        return platforms.contains(name);
    }

    public static void ntShare(String json) {
        ShareHandler handler = shareHandler;
        if (handler == null) {
            throw new IllegalStateException("no share handler registered");
        }
        handler.onShare(json);
    }
}
