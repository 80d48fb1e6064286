/*
 * A plain data holder with no logic of its own: where the file comes from and goes (netPath,
 * location, cachePath), the md5 it should have, the running byte counts, speed and time, the retry
 * count, result code and error text, and its current stage in style.
 */
package com.netease.betasdk.download;

/**
 * One file download task and its state; NtDownloader.addDownloadTask makes it, and the game sets
 * its delegate.
 */
public class NtDownloadSource {
    public enum NtDownloadSourceStyle {
        NtDownloadSourceStyleWait,
        NtDownloadSourceStyleDown,
        NtDownloadSourceStyleSuspend,
        NtDownloadSourceStyleStop,
        NtDownloadSourceStyleFail,
        NtDownloadSourceStyleFinished
    }

    public String netPath;
    public String md5;
    public String fileName;
    public String location;
    public String cachePath;
    public long totalBytesWritten;
    public long totalBytesExpectedToWrite;
    public long nowBytesWritten;
    public long downloadSpeed;
    public long totalDownloadTime;
    public long totalDownloadSize;
    public int retryCount;
    public int resultCode;
    public String errorDetail;
    public NtDownloadSourceStyle style;
    public NtDownloadSourceDelegate delegate;
}
