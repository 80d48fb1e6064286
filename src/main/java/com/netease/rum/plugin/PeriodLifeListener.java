/*
 * Callbacks that PeriodLifeProxy invokes when its data folder changes and on each refresh tick.
 */
package com.netease.rum.plugin;

public interface PeriodLifeListener {
    void onPathChange(String newPath, long time);

    void onFreshTime(long freshTime);
}
