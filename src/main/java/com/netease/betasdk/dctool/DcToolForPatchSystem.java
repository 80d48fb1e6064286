package com.netease.betasdk.dctool;

import android.util.Log;

import com.netease.betasdk.PatchSystem.NtPatchList;

/**
 * Statistics of the patch system. The figures of each list download go to the log under this tag,
 * whatever the outcome.
 */
public class DcToolForPatchSystem {
    static final String TAG = "DcToolForPatchSystem";

    public static void PatchListDownloadFinish(NtPatchList list) {
        Log.i(TAG, "PatchListDownload list=" + list.fileName + " url=" + list.url
                + " httpCode=" + list.httpCode + " error=" + list.errorMessage
                + " updateItems=" + list._updateItems.size() + " updateSize=" + list.totalUpdateSize
                + " time=" + list.listDownloadTime + " speed=" + list.listDownloadSpeed);
    }
}
