/*
 * Downloads files over HTTP into a temp cache and resumes partial files, with at most threadCount
 * sources active at once. addDownloadTask queues sources in downloadSources. startAllTask or
 * continueDownload starts a one-second timer that sets isDownloading, and callNextDownloadTask
 * then moves sources into downloadingSourceDict and hands each one to an NtDownloadThread.
 * doDownloadSource does the transfer, the size and MD5 checks, and the move into place.
 * threadDownloadEnd then frees a slot and pulls the next source, or stops the timer. Shared
 * counters and collections are updated while synchronized on the downloader.
 */
package com.netease.betasdk.download;

import android.util.Log;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.utils.NtBetaUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.netease.betasdk.download.NtDownloadSource.NtDownloadSourceStyle.*;

public class NtDownloader {
	/**
	 * When true, a download whose size already matches must also match its MD5 (compared ignoring
	 * case) before it is moved; when false, only the size is checked.
	 */
	public boolean needVerifyMd5 = true;

    /**
     * Daemon timer created by startTimer; it is null whenever stopTimer has run.
     */
    Timer timer = null;

    /**
     * Created lazily on the first call to SharedInstance.
     */
    static NtDownloader instance;
    public NtDownloaderDelegate delegate;
    /**
     * Maximum number of entries in downloadingSourceDict. For example, with 10 here and 3 active
     * sources, callNextDownloadTask starts up to 7 more.
     */
    public int threadCount = 10;
    /**
     * Value of nowTotalDownloadedSize at the previous tick. Each tick sets the speed to now minus
     * pre, e.g. 5000000 - 3000000 = 2000000 bytes in that second.
     */
    long preTotalDownloadedSize = 0;
    long nowTotalDownloadedSize = 0;
    public long totalDownloadSpeed = 0;
    /**
     * Active sources keyed by fileName, so a second source with the same fileName replaces the
     * first entry.
     */
    private ConcurrentHashMap<String, NtDownloadSource> downloadingSourceDict = new ConcurrentHashMap<String, NtDownloadSource>();
    /**
     * FIFO queue of waiting sources; callNextDownloadTask always takes index 0.
     */
    private ArrayList<NtDownloadSource> downloadSources = new ArrayList<>();
    /**
     * Set by startTimer and cleared by stopTimer; callNextDownloadTask starts nothing while this
     * is false.
     */
    public boolean isDownloading;
    /**
     * Read only when addDownloadTask builds cachePath, so setTempPath affects only tasks added
     * after it.
     */
    public String tempPath = NtBetaUtil.getWritablePath() + "/temp";
    public ArrayList<NtDownloadThread> threads = new ArrayList<NtDownloadThread>();

    static public NtDownloader SharedInstance() {
        if (instance == null) {
            instance = new NtDownloader();
        }
        return instance;
    }

    /**
     * Switches off java.util.logging output from HttpURLConnection's logger.
     */
    public NtDownloader() {

        Logger logger = Logger.getLogger(HttpURLConnection.class.getName());
        logger.setLevel(Level.OFF);
    }

    /**
     * Finds the root logger's ConsoleHandler, or adds one, and sets it to OFF so it prints
     * nothing.
     */
    private void enableConsoleHandler() {
        Logger logger = Logger.getLogger("");
        ConsoleHandler consoleHandler = null;
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                consoleHandler = (ConsoleHandler) handler;
                break;
            }
        }
        if (consoleHandler == null) {
            consoleHandler = new ConsoleHandler();
            logger.addHandler(consoleHandler);
        }
        consoleHandler.setLevel(Level.OFF);
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    /**
     * Only queues the source in the wait state; nothing starts until callNextDownloadTask runs
     * while isDownloading is true.
     */
    public NtDownloadSource addDownloadTask(String netPath, String location, String fileName,
                                            String md5, long totalBytesExpectedToWrite) {
        NtDownloadSource source = new NtDownloadSource();
        source.netPath = netPath;
        source.md5 = md5;
        source.fileName = fileName;
        source.location = location;
        // Slashes become underscores so every cache file sits directly in tempPath, and the md5
        // suffix gives each file version its own cache. Example: "a/b.zip" with md5 "abc" becomes
        // tempPath + "/a_b.zip_vabc".
        source.cachePath = tempPath + "/" + source.fileName.replaceAll("/", "_") + "_v" + source.md5;
        // The size of an existing partial file becomes the resume offset.
        source.totalBytesWritten = NtBetaUtil.getFileSize(source.cachePath);
        source.totalBytesExpectedToWrite = totalBytesExpectedToWrite;
        // A cache at or over the expected size is discarded so the transfer restarts at 0.
        // Example: expected 100 with 100 cached bytes leads to deletion; an expected size of 0
        // always resets.
        if (source.totalBytesWritten >= source.totalBytesExpectedToWrite) {
            source.totalBytesWritten = 0;
            NtBetaUtil.deleteFile(source.cachePath);
        }
        source.style = NtDownloadSourceStyleWait;
        downloadSources.add(source);
        return source;
    }

    /**
     * Affects only downloading or failed sources. The read loop in doDownloadSource sees the
     * Suspend style at its next chunk and returns, leaving the cache file for a later resume.
     */
    public void suspendDownload(NtDownloadSource source) {
        if (source.style == NtDownloadSourceStyleDown || source.style == NtDownloadSourceStyleFail) {
            source.retryCount = 0;
            source.style = NtDownloadSourceStyleSuspend;
        }
    }

    /**
     * stopTimer clears isDownloading first so no queued source gets pulled in. Only active sources
     * are suspended; queued ones stay waiting.
     */
    public void suspendAllTask() {

        stopTimer();
        for (NtDownloadSource value : downloadingSourceDict.values()) {
            suspendDownload(value);
        }
    }

    /**
     * Maps each file name in tempPath to its length as a string. The map is empty when tempPath is
     * not a directory.
     */
    public HashMap<String, String> getUnFinishFiles() {
        HashMap<String, String> result = new HashMap<>();
        File file = new File(tempPath);
        if (file.isDirectory()) {
            for (File file1 : file.listFiles()) {
                result.put(file1.getName(), String.valueOf(file1.length()));
            }
        }
        return result;
    }

    public void continueDownload() {
        // The timer must start first, because it sets isDownloading, which callNextDownloadTask
        // needs in order to fill free slots.
        startTimer();
        if (downloadingSourceDict.size() > 0) {
            for (NtDownloadSource value : downloadingSourceDict.values()) {
                continueDownload(value);
            }
        }
        callNextDownloadTask();
    }

    /**
     * Only suspended or failed sources restart. The transfer resumes from the current length of
     * the cache file, not from zero.
     */
    public void continueDownload(NtDownloadSource source) {
        if (source.style == NtDownloadSourceStyleSuspend || source.style == NtDownloadSourceStyleFail) {
            source.style = NtDownloadSourceStyleDown;
            startTask(source);
        } else {
            if (NtBetaSdk.ENABLE_LOG) {
                Log("不能继续未暂停的下载任务！");
            }
        }
    }

    public void startAllTask() {

        // Resetting the counters keeps bytes from an earlier run out of the first tick's speed.
        resetDownloadState();
        startTimer();
        callNextDownloadTask();
    }

    /**
     * Reached from the timer when nothing is active but sources are queued and a network is
     * available; it refills slots through callNextDownloadTask.
     */
    public void reStartAllTasks() {
        for (NtDownloadSource value : downloadingSourceDict.values()) {
        }
        callNextDownloadTask();
    }

    /**
     * Always returns true; the work runs through downloadSourceInThread.
     */
    public boolean startTask(NtDownloadSource source) {

        downloadSourceInThread(source);

        return true;
    }

    public void stopDownload(NtDownloadSource source) {
        if (source.style == NtDownloadSourceStyleDown) {
        }

        // Sets Stop whatever the previous style was.
        source.style = NtDownloadSourceStyleStop;
    }

    public void stopAllTask() {
        stopTimer();
        for (NtDownloadSource value : downloadingSourceDict.values()) {
            stopDownload(value);
        }
    }

    //调用下一个任务
    public boolean callNextDownloadTask() {
        synchronized (this) {
            if (!isDownloading) {
                return false;
            }
            if (downloadSources.size() == 0) {

                return false;
            }
            // Number of free slots. Sources move from the head of the queue into the active map
            // until the slots or the queue run out. Example: threadCount 10, 8 active and 5 queued
            // starts 2 and leaves 3 queued.
            int downloadCount = threadCount - downloadingSourceDict.size();
            if (downloadCount > 0) {
                for (int i = 0; i < downloadCount; i++) {
                    NtDownloadSource source = downloadSources.get(0);
                    source.style = NtDownloadSourceStyleDown;

                    downloadSources.remove(0);

                    downloadingSourceDict.put(source.fileName, source);
                    startTask(source);
                    if (downloadSources.size() == 0) {

                        break;
                    }
                }
                // Reached only when at least one source was started, because the queue was
                // non-empty on entry.
                return true;
            }
            return false;
        }
    }

    void resetDownloadState() {
        preTotalDownloadedSize = 0;
        nowTotalDownloadedSize = 0;
    }

    public void startTimer() {
        // Cancels any running timer so two timers never tick at once. The new daemon timer first
        // fires after 1 s and then every 1 s.
        stopTimer();
        isDownloading = true;
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimerUpdate();
            }
        };
        timer.schedule(task, 1 * 1000, 1 * 1000);
    }

    void stopTimer() {
        if (NtBetaSdk.ENABLE_LOG) {
            Log("stop timer====");
        }
        // Cleared even when no timer exists, so this also blocks callNextDownloadTask.
        isDownloading = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void onTimerUpdate() {
        synchronized (this) {
            totalDownloadSpeed = nowTotalDownloadedSize - preTotalDownloadedSize;
            preTotalDownloadedSize = nowTotalDownloadedSize;
            for (NtDownloadSource value : downloadingSourceDict.values()) {
                // Per-source speed is the bytes written since the last tick, e.g. 300000 written
                // minus 100000 at the last tick gives 200000. totalDownloadTime counts ticks,
                // which are seconds, spent active.
                value.downloadSpeed = value.totalBytesWritten - value.nowBytesWritten;
                value.nowBytesWritten = value.totalBytesWritten;
                value.totalDownloadTime += 1;
            }
            if (downloadingSourceDict.size() == 0 && downloadSources.size() > 0 && NtBetaUtil.hasNetwork()) {
                reStartAllTasks();
            }
            // Called on every tick; delegate must be set before the timer starts, or this throws a
            // NullPointerException on the timer thread.
            delegate.downloadProcess(NtDownloader.this, totalDownloadSpeed);
        }
    }

    private void downloadSourceInThread(NtDownloadSource source) {
        synchronized (this) {
            NtDownloadThread thread = null;
            // A free thread that is not yet interrupted is interrupted and skipped. A free thread
            // that is already interrupted is reused. A new thread is created when neither case is
            // found.
            for (NtDownloadThread _thread : threads) {
                if (_thread.isFree) {
                    if (!_thread.isInterrupted()) {
                        _thread.interrupt();
                    } else {
                        if (NtBetaSdk.ENABLE_LOG) {
                            Log.i("d", "use exist thread");
                        }
                        thread = _thread;
                        break;
                    }
                }

            }
            if (null == thread) {
                thread = new NtDownloadThread();
            }
            // Runs inside the downloader's lock; the lock is reentrant, so callers such as
            // callNextDownloadTask may already hold it.
            thread.download(NtDownloader.this, source);
        }
    }

    public void threadDownloadEnd(NtDownloadThread thread) {
        synchronized (this) {
            // A suspended source keeps its entry in the active map and its thread stays not free,
            // so continueDownload can resume it later.
            if (thread.source.style == NtDownloadSourceStyleSuspend) {
                //暂停状态，直接返回
                return;
            }
            // Only finished sources leave the active map. Failed ones stay and keep using a slot
            // until continueDownload restarts them.
            if (thread.source.style == NtDownloadSourceStyleFinished) {
                if (downloadingSourceDict.get(thread.source.fileName) != null) {
                    downloadingSourceDict.remove(thread.source.fileName);
                }
            }
            if (thread.source.delegate != null) {
                thread.source.delegate.didDownloadFinish(thread.source);
            }

            thread.isFree = true;
            // With nothing queued and nothing active the timer stops; otherwise the freed slot is
            // refilled.
            if (downloadSources.size() == 0 && downloadingSourceDict.size() == 0) {//无下载任务了
                this.stopTimer();
            } else {
                this.callNextDownloadTask();
            }
        }

    }


    static private void Log(String msg) {
        if (NtBetaSdk.ENABLE_LOG)
            Log.d("NtDownloader", msg);
    }

    /**
     * Opens a GET with a 30 s read timeout. Identity encoding keeps the received byte count equal
     * to the file size. A positive size adds a resume range, e.g. 4096 gives "bytes=4096-".
     * connect() runs before the connection is returned.
     */
    public static HttpURLConnection ConfitHttpUrlConnection(String url,long size) throws IOException {
        URL url1 = new URL(url);
        HttpURLConnection conn  = (HttpURLConnection) url1.openConnection();
        Log("CurrenstSize:" + size);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setReadTimeout(30000);
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setRequestProperty("Content-type", "application/octet-stream");
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Charset", "UTF-8");

        if (size > 0) {
            conn.setRequestProperty("Range", "bytes=" + size + "-");
        }
        conn.connect();
        return conn;
    }

    public void doDownloadSource(NtDownloadSource source) {
        InputStream is = null;
        FileOutputStream fos = null;
        boolean allCompleted = true;
        HttpURLConnection conn  = null;
        // source.delegate must be non-null; it is told about the start before any file or network
        // work begins.
        source.delegate.onStartDownloadSource(source);
        File tempFile = new File(source.cachePath);
        NtBetaUtil.createDir(tempFile.getParent());
        // Creates an empty cache file so length() returns 0 and the append stream has a file to
        // extend.
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] buf = new byte[1024 * 1024];   //每次缓冲 1024 * 1024 部分到的数据。
        if (source.style != NtDownloadSourceStyleSuspend)
        {
            try {
                // Append mode puts resumed bytes after the ones already cached.
                fos= new FileOutputStream(source.cachePath, true);
                long CurrenstSize = tempFile.length();
                 conn = ConfitHttpUrlConnection(source.netPath,CurrenstSize);
                if (conn != null) {
                    int responseCode = conn.getResponseCode();
                    // Follows exactly one 301 or 302. The new Location is stored in netPath and
                    // the request is repeated with the same offset.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        source.netPath = conn.getHeaderField("Location");
                        conn.disconnect();
                        conn = ConfitHttpUrlConnection(source.netPath,CurrenstSize);

                    }
                }

                if (conn != null) {
                    // When the cache already holds the expected size or more, no stream is opened
                    // and control goes straight to verification.
                    if (CurrenstSize < source.totalBytesExpectedToWrite)
                        is = conn.getInputStream();
                }
                if (is != null) {
                    File fileDir = new File(tempFile.getParent());
                    if (!fileDir.isDirectory()) {
                        fileDir.mkdirs();
                    }
                    // 200 rather than 206: the server ignored the Range header and sends the whole
                    // file, so the cache starts over.
                    if (CurrenstSize > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        fos.getChannel().truncate(0);
                        source.totalBytesWritten = 0;
                    }

                    int numread;
                    while ((numread = is.read(buf)) != -1) {

                        // Checked once per chunk, so a suspension takes effect after the current
                        // read returns. The return still runs the finally block, skips
                        // verification and leaves the style as Suspend.
                        if (source.style != NtDownloadSourceStyleSuspend)
                        {
                            source.totalBytesWritten += numread;
                            source.totalDownloadSize += numread;
                            synchronized (this) {
                                nowTotalDownloadedSize += numread;
                            }
                        } else {
                            // suspended while downloading: close everything and leave without verifying
                            Log.e("NtPatchSystem", "NtDownloadSourceStyleSuspend:" + source.fileName);
                            return;
                        }
                        // Each chunk is reported to the delegate before it is written to the file.
                        source.delegate.downloadSource(source, numread, source.totalBytesWritten, source.totalBytesExpectedToWrite, 0 , totalDownloadSpeed);
                        fos.write(buf,0,numread);


                    }
                }
            } catch (FileNotFoundException e) {

                e.printStackTrace();

                // Each of the four catch branches sets the failed flag and tags errorDetail with a
                // numeric prefix from 1 to 4 that shows the exception kind.
                allCompleted = false;
                System.out.println("1----:" + e.getMessage());
                source.errorDetail = "1-Ntdownloader,error::url:" + source.netPath + ", detail:" + e.getLocalizedMessage();
            } catch (MalformedURLException e) {

                e.printStackTrace();

                allCompleted = false;
                System.out.println("2----:" + e.getMessage());
                source.errorDetail = "2-Ntdownloader,error::url:" + source.netPath + ", detail:" + e.getLocalizedMessage();
            } catch (ProtocolException e) {

                e.printStackTrace();

                allCompleted = false;
                System.out.println("3----:" + e.getMessage());
                source.errorDetail = "3-Ntdownloader,error::url:" + source.netPath + ", detail:" + e.getLocalizedMessage();
            } catch (IOException e) {

                e.printStackTrace();

                allCompleted = false;
                System.out.println("4----:" + e.getMessage());
                source.errorDetail = "4-Ntdownloader,error::url:" + source.netPath + ", detail:" + e.getLocalizedMessage();
            } finally {
                // Closes the stream and file, then disconnects, on success, on failure and on the
                // suspend return.
                try {
                    if (is != null)
                        is.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }
        }else {
            // Suspended before the transfer began: returns without opening a connection and keeps
            // the Suspend style.
            Log.e("NtPatchSystem", "NtDownloadSourceStyleSuspend:" + source.fileName);
            return;
        }

        if (allCompleted) {
            long fileSize = NtBetaUtil.getFileSize(source.cachePath);
            boolean hasError = false;
            // The size must match exactly, e.g. expected 1000 with 999 on disk gives resultCode
            // 1103. The MD5 is compared only after the size matches.
            if (fileSize != source.totalBytesExpectedToWrite) {
                source.resultCode = 1103;
                String error = "[" + source.netPath + "]文件大小不一致，要求大小：" + source.totalBytesExpectedToWrite + ", 实际大小：" + fileSize;
                if (NtBetaSdk.ENABLE_LOG)
                    Log.e("NtDownloader", error);
                source.errorDetail = error;
                hasError = true;
            } else if (needVerifyMd5) {
                String fileMd5 = NtBetaUtil.fileMd5(source.cachePath);
                if (fileMd5 == null || !fileMd5.equalsIgnoreCase(source.md5)) {
                    source.resultCode = 1104;
                    String error = "[" + source.netPath + "]文件MD5不一致，要求：" + source.md5 + ", 实际：" + fileMd5;
                    Log.e("NtDownloader", error);
                    source.errorDetail = error;
                    hasError = true;
                }
            }
            if (!hasError) {
                // On a successful move the source becomes Finished with resultCode 0 and
                // errorDetail cleared; a failed move gives 1100.
                if (NtBetaUtil.moveFile(source.cachePath, source.location)) {
                    source.style = NtDownloadSourceStyleFinished;
                    source.resultCode = 0;
                    source.errorDetail = null;
                } else {
                    source.resultCode = 1100;
                    source.errorDetail = "[" + source.netPath + "]移动文件失败";
                    hasError = true;
                }
            }
            if (hasError) {
                allCompleted = false;
                Log.e("NtDownloader:", "error:" + source.netPath);
                // After a size, MD5 or move error the cache is deleted, so the next attempt starts
                // from 0 instead of resuming bad data.
                NtBetaUtil.deleteFile(source.cachePath);
            }
        }
        if (!allCompleted) {
            // After a network or file exception the cache is kept, so continueDownload resumes
            // from its length. The Fail style is one that continueDownload and suspendDownload
            // accept.
            source.style = NtDownloadSourceStyleFail;
        }
        if (source.errorDetail != null) {
            Log.e("NtDownloader", "download[" + source.netPath + "]finish:" + source.errorDetail);
        }
    }
}
