/*
 * Carries one play-time span as start and end millisecond stamps, made by
 * HeartBeatTimeReporter.beat and sent across processes as a Parcel.
 */
package com.xiaomi.gamecenter.sdk.anti.core.reporter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stretch of play time waiting to be reported, in milliseconds since the epoch.
 */
public class ReportLimitCache implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ReportLimitCacheCreator();
    final long startTime;
    final long endTime;

    ReportLimitCache(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Reads the two longs in the order writeToParcel writes them, start then end; changing either
     * order would swap the stamps.
     */
    ReportLimitCache(Parcel parcel) {
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
    }
}
