/*
 * Rebuilds ReportLimitCache objects and arrays from a Parcel for Android's Parcelable mechanism.
 * The untyped Creator methods delegate to the typed factory methods. Every method except
 * newReportLimitCacheArray first lets the patch proxy supply its result.
 */
package com.xiaomi.gamecenter.sdk.anti.core.reporter;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

public class ReportLimitCacheCreator implements Parcelable.Creator {
    public static ChangeQuickRedirect changeQuickRedirect;

    ReportLimitCacheCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parcel}, this, changeQuickRedirect, false, 477, new Class[]{Parcel.class}, Object.class);
        // Declared as Object because the Creator is implemented without a type argument; the
        // object returned is still a ReportLimitCache.
        return proxyResult.isSupported ? proxyResult.result : newReportLimitCache(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Integer(size)}, this, changeQuickRedirect, false, 476, new Class[]{Integer.TYPE}, Object[].class);
        return proxyResult.isSupported ? (Object[]) proxyResult.result : newReportLimitCacheArray(size);
    }

    public ReportLimitCache newReportLimitCache(Parcel parcel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parcel}, this, changeQuickRedirect, false, 475, new Class[]{Parcel.class}, ReportLimitCache.class);
        // All field reading is left to the ReportLimitCache(Parcel) constructor, which must read
        // values in the order they were written.
        return proxyResult.isSupported ? (ReportLimitCache) proxyResult.result : new ReportLimitCache(parcel);
    }

    public ReportLimitCache[] newReportLimitCacheArray(int size) {
        // Elements start as null, and a negative size throws NegativeArraySizeException.
        return new ReportLimitCache[size];
    }
}
