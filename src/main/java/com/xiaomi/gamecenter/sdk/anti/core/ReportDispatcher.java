package com.xiaomi.gamecenter.sdk.anti.core;

import com.xiaomi.gamecenter.sdk.anti.core.reporter.HeartBeatTimeReporter;
import com.xiaomi.gamecenter.sdk.anti.core.reporter.ReportLimitCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects anti-addiction reports, oldest first, until they are sent.
 */
public class ReportDispatcher {
    private static final ReportDispatcher INSTANCE = new ReportDispatcher();
    public final List<ReportLimitCache> pending = Collections.synchronizedList(new ArrayList<ReportLimitCache>());

    private ReportDispatcher() {
    }

    public static ReportDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the given report; null reports the play time since the last heartbeat.
     */
    public void report(ReportLimitCache cache) {
        pending.add(cache != null ? cache : HeartBeatTimeReporter.beat());
    }
}
