/*
 * A singleton that reads ActivityManager.MemoryInfo into a nested map after init, then turns that
 * map into one of four states. Without init the map is empty, so getMemoryState returns UNKNOWN.
 */
package com.netease.rum.plugin.memory.memory_advice;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory-pressure advice from the system's memory figures: CRITICAL once the system reports low
 * memory, APPROACHING_LIMIT when what is left is under twice the low-memory threshold.
 */
public class MemoryAdvisor {

    public enum MemoryState {UNKNOWN, OK, APPROACHING_LIMIT, CRITICAL}

    /**
     * Created eagerly, so getInstance always returns the same object, even before init.
     */
    private static final MemoryAdvisor sAdvisor = new MemoryAdvisor();
    private ActivityManager mActivityManager;

    public static MemoryAdvisor getInstance() {
        return sAdvisor;
    }

    public void init(Context context) {
        // The application context is used, so the advisor holds no activity.
        mActivityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** {"metrics": {availMem, totalMem, threshold, lowMemory}}; empty before init. */
    public Map<String, Object> getAdvice() {
        Map<String, Object> advice = new HashMap<>();
        // Before init there is no manager, so the map stays empty.
        if (mActivityManager == null) return advice;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        Map<String, Object> metrics = new HashMap<>();
        metrics.put("availMem", mi.availMem);
        metrics.put("totalMem", mi.totalMem);
        metrics.put("threshold", mi.threshold);
        metrics.put("lowMemory", mi.lowMemory);
        advice.put("metrics", metrics);
        return advice;
    }

    public static MemoryState getMemoryState(Map<String, Object> advice) {
        try {
            // lowMemory wins, whatever the byte figures say.
            if ((Boolean) JsonUtils.getFromPath("metrics/lowMemory", advice)) return MemoryState.CRITICAL;
            long avail = ((Number) JsonUtils.getFromPath("metrics/availMem", advice)).longValue();
            long threshold = ((Number) JsonUtils.getFromPath("metrics/threshold", advice)).longValue();
            // For example, 300 MB available with a 200 MB threshold gives 300 < 400, so
            // APPROACHING_LIMIT. With 500 MB available the state is OK.
            return avail < 2 * threshold ? MemoryState.APPROACHING_LIMIT : MemoryState.OK;
        } catch (MissingPathException e) {
            // A map without these paths, such as the empty one given before init, gives UNKNOWN.
            return MemoryState.UNKNOWN;
        }
    }
}
