package com.netease.betasdk.download;

/**
 * Given by the game for one source; called from the source's download thread.
 */
public interface NtDownloadSourceDelegate {
    void onStartDownloadSource(NtDownloadSource source);

    void downloadSource(NtDownloadSource source, int bytesRead, long totalBytesWritten,
                        long totalBytesExpectedToWrite, int code, long totalDownloadSpeed);

    /**
     * When the source ends, finished or failed (see its style and resultCode); not on suspend.
     */
    void didDownloadFinish(NtDownloadSource source);
}
