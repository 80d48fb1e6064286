/*
 * Checks the Parcelable round trips of ReportLimitCache and ReportResult. Typed arrays written
 * with writeTypedArray come back through each CREATOR with null slots kept. The second test writes
 * raw values rather than objects, so it pins the wire layout: two longs for a cache, then an int
 * and a string for a result.
 */
package com.xiaomi.gamecenter.sdk.anti.core.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportParcelTest {
    @Test
    public void cachesAndResultsRoundTripThroughCreatorsArraysIncluded() {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new ReportLimitCache[]{new ReportLimitCache(1000L, 61000L), null}, 0);
        parcel.writeTypedArray(new ReportResult[]{new ReportResult(200, "ok"), new ReportResult(-1, null)}, 0);
        // The read position must be rewound to the start before reading. The two arrays are read
        // back in the order they were written.
        parcel.setDataPosition(0);
        ReportLimitCache[] caches = (ReportLimitCache[]) parcel.createTypedArray(ReportLimitCache.CREATOR);
        ReportResult[] results = (ReportResult[]) parcel.createTypedArray(ReportResult.CREATOR);
        parcel.recycle();
        assertEquals(2, caches.length);
        assertEquals(1000L, caches[0].startTime);
        assertEquals(61000L, caches[0].endTime);
        assertNull(caches[1]);
        assertEquals(200, results[0].code);
        assertEquals("ok", results[0].message);
        assertEquals(-1, results[1].code);
        assertNull(results[1].message);
    }

    @Test
    public void fieldsAreReadInWrittenOrder() {
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(5L);
        parcel.writeLong(9L);
        parcel.writeInt(7);
        parcel.writeString("limited");
        parcel.setDataPosition(0);
        // The cache consumes the first two longs (5 and 9), leaving the position at the int 7,
        // which the result reads next along with its string.
        ReportLimitCache cache = new ReportLimitCacheCreator().newReportLimitCache(parcel);
        ReportResult result = (ReportResult) ReportResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(5L, cache.startTime);
        assertEquals(9L, cache.endTime);
        assertEquals(7, result.code);
        assertEquals("limited", result.message);
    }
}
