/*
 * Mirrors log lines into a file through a bounded queue and one background writer thread. init
 * names the file, empties any existing copy, sizes the queue and calls start; add enqueues lines
 * from any thread, and the writer appends each to the file until it takes the "finish" sentinel
 * that finish posts. Lines are dropped, not waited on, once the queue is full.
 */
package com.netease.rum.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class LogSystem {

    private boolean mHasInit = false;
    private boolean mHasStart = false;
    private BlockingQueue<String> mQueue = null;
    private File mFile = null;
    private BufferedWriter mOut = null;
    private int mLength = 500;


    /**
     * Returns 1 only when the writer thread was started; a null context, a second call or a failed
     * file setup yields 0.
     */
    public int init(Context context, int length, String absolutePath) {
        if (context == null) {
            LogUtil.i(LogUtil.TAG, "LogSystem [init] context is null, [init] fail");
            return 0;
        }

        if (mHasInit) {
            LogUtil.i(LogUtil.TAG, "LogSystem [init] has init");
            return 0;
        }
        try {
            // The suffix is appended without a separator, so a path ending in rum_debug_log names
            // the sibling file rum_debug_logcat.
            mFile = new File(absolutePath + "cat");
            if (mFile.exists()) {
                LogUtil.i(LogUtil.TAG, "LogSystem [init] delete file");
                mFile.delete();
                mFile.createNewFile();
            }
            mHasInit = true;
        } catch (Exception e) {
            LogUtil.i(LogUtil.TAG, "LogSystem [init] Exception=" + e);
        }
        // Capacity is at least 500 lines; a queue already made by add keeps its own size.
        mLength = Math.max(length, 500);
        if (mQueue == null) {
            mQueue = new ArrayBlockingQueue<>(mLength);
        }
        return start();
    }

    public void add(String msg) {
        if (mQueue == null) {
            mQueue = new ArrayBlockingQueue<>(mLength);
        }
        try {
            // The newline is added before queuing, so a message "finish" becomes "finish\n" and
            // never matches the sentinel; offer returns false and drops the line when the queue is
            // full.
            msg = msg + "\n";
            mQueue.offer(msg);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(LogUtil.TAG, "LogSystem [add] Exception = " + e.toString());
        }
    }

    public int start() {
        if (mFile == null) {
            LogUtil.i(LogUtil.TAG, "LogSystem [Thread] mFile is null , [start] fail");
            return 0;
        }
        if (!mHasInit) {
            LogUtil.i(LogUtil.TAG, "LogSystem [Thread] not initialized yet");
            return 0;
        }
        //启动后台线程读取日志，和写入日志文件
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mQueue != null) {
                        String item = null;
                        // take blocks until a line arrives, so the thread waits rather than
                        // polling.
                        item = mQueue.take();
                        if (item.equals("finish")) {
                            break;
                        }

                        try {
                            if (mFile != null) {
                                // The file is reopened in append mode and closed for every line,
                                // so each line is on disk once written, at the cost of one open
                                // per line.
                                mOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mFile, true)));
                            }
                            if (mOut != null) {
                                mOut.write(item);
                            }
                        } catch (IOException e) {
                            // Logcat only: LogUtil would queue the error line here again.
                            Log.i(LogUtil.TAG, "LogSystem [Thread] IOException =" + e);
                        } finally {
                            if (mOut != null) {
                                try {
                                    mOut.close();
                                } catch (IOException e) {
                                    Log.i(LogUtil.TAG, "LogSystem [Thread] finally IOException =" + e);
                                }
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    LogUtil.i(LogUtil.TAG, "LogSystem [Thread] InterruptedException =" + e);
                }
            }
        })).start();

        mHasStart = true;
        return 1;
    }

    public boolean isInit() {
        return mHasInit;
    }

    public boolean isStart() {
        return mHasStart;
    }

    public void finish() {
        if (mFile == null) {
            LogUtil.i(LogUtil.TAG, "LogSystem [finish] mFile is null , [finish] fail");
            return;
        }
        if (mQueue != null) {
            // Unlike add(String), this uses Queue.add, which throws IllegalStateException when the
            // queue is full.
            mQueue.add("finish");
        }
    }

}
