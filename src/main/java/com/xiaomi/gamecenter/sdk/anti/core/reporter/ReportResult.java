/*
 * Carries the answer to one report, an int code and its message, across processes as a Parcel.
 */
package com.xiaomi.gamecenter.sdk.anti.core.reporter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to one report: a result code and its message.
 */
public class ReportResult implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ReportResultCreator();
    final int code;
    final String message;

    ReportResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Reads the int before the string to match writeToParcel, because a Parcel holds values by
     * position, not by name.
     */
    ReportResult(Parcel parcel) {
        this.code = parcel.readInt();
        this.message = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(code);
        parcel.writeString(message);
    }
}
