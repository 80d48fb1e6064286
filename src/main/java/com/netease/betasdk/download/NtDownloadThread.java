package com.netease.betasdk.download;

/**
 * Downloads one source off the caller's thread, then hands itself back to the downloader.
 */
public class NtDownloadThread extends Thread {
    public boolean isFree = true;
    public NtDownloadSource source;
    NtDownloader downloader;

    public void download(NtDownloader downloader, NtDownloadSource source) {
        this.downloader = downloader;
        this.source = source;
        this.isFree = false;
        start();
    }

    @Override
    public void run() {
        downloader.doDownloadSource(source);
        downloader.threadDownloadEnd(this);
    }
}
