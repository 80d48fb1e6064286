package com.netease.betasdk.download;

/**
 * Given by the game; called each second from the downloader's timer while it runs.
 */
public interface NtDownloaderDelegate {
    void downloadProcess(NtDownloader downloader, long totalDownloadSpeed);
}
