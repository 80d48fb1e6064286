package com.xiaomi.gamecenter.sdk.anti.core.reporter;

/**
 * Counts play time between heartbeats.
 */
public class HeartBeatTimeReporter {
    /**
     * Set when the anti state changed: time counted under the old state is not reported.
     */
    public static volatile boolean stateChanged = false;
    private static long lastBeat = 0;

    private HeartBeatTimeReporter() {
    }

    /**
     * The play time since the last heartbeat (since now at the first one or after a state change).
     */
    public static synchronized ReportLimitCache beat() {
        long now = System.currentTimeMillis();
        if (lastBeat == 0 || stateChanged) {
            stateChanged = false;
            lastBeat = now;
        }
        ReportLimitCache cache = new ReportLimitCache(lastBeat, now);
        lastBeat = now;
        return cache;
    }
}
