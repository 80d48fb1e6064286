/*
 * Turns Parcel data back into ReportResult instances and typed arrays. The raw Creator entry
 * points forward to the typed methods. The patch proxy may replace every method except
 * newReportResultArray.
 */
package com.xiaomi.gamecenter.sdk.anti.core.reporter;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

public class ReportResultCreator implements Parcelable.Creator {
    public static ChangeQuickRedirect changeQuickRedirect;

    ReportResultCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parcel}, this, changeQuickRedirect, false, 481, new Class[]{Parcel.class}, Object.class);
        // The return type is Object because the Creator has no type argument; the value is a
        // ReportResult.
        return proxyResult.isSupported ? proxyResult.result : newReportResult(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Integer(size)}, this, changeQuickRedirect, false, 480, new Class[]{Integer.TYPE}, Object[].class);
        return proxyResult.isSupported ? (Object[]) proxyResult.result : newReportResultArray(size);
    }

    public ReportResult newReportResult(Parcel parcel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parcel}, this, changeQuickRedirect, false, 479, new Class[]{Parcel.class}, ReportResult.class);
        // The ReportResult(Parcel) constructor does all the reading, so its read order must match
        // the order in which the object was written.
        return proxyResult.isSupported ? (ReportResult) proxyResult.result : new ReportResult(parcel);
    }

    public ReportResult[] newReportResultArray(int size) {
        // A negative size throws NegativeArraySizeException, and a fresh array holds only nulls.
        return new ReportResult[size];
    }
}
