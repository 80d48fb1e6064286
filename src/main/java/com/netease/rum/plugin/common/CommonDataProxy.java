/*
 * Collects common data from SrcData into a CommonData object, writes it as a text file in the
 * upload directory, zips the common files and uploads the archive. start first removes leftover
 * "_common_android.zip" archives and parses once. It then registers a TimeHandler callback and
 * posts message 1 with a 1000 ms delay, so the first upload runs about a second later. When an
 * upload reports any code other than 200, the callback waits 10 s and repeats the whole
 * zip-and-upload path while the retry counter is below 10. The single instance is created lazily
 * by getInstance.
 */
package com.netease.rum.plugin.common;

import android.os.Handler;
import android.os.Message;

import com.netease.rum.Rum;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UpLoadCallback;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.ZipProxy;

import java.io.File;

public class CommonDataProxy {

    private static CommonDataProxy sCommonDataProxy;
    private CommonData mCommonData = null;
    /**
     * Counts retries made so far; a retry is started only while this is below 10, so at most 10
     * retries run.
     */
    private int mReTryCount;

    private CommonDataProxy() {
        mCommonData = new CommonData();
    }

    public static CommonDataProxy getInstance() {
        if (sCommonDataProxy == null) {
            sCommonDataProxy = new CommonDataProxy();
        }
        return sCommonDataProxy;
    }

    public void start() {

        deleteLastCommonZip();

        //先采集一波common保存在sdcard
        parseCommonData();
        // 启动的时候，过一段时间再发送
        TimeHandler.getInstance().registerCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only message 1 starts an upload; returning true marks every message as handled
                // by this callback.
                if (msg.what == 1) {
                    LogUtil.i("RUM", TAG + " [start] call [upload]");
                    zipAndUpload();

                }
                return true;
            }
        });

        // Posts the message the callback above waits for, one second after start.
        TimeHandler.getInstance().sendEmptyMessageDelayed(1, 1000L);
    }

    private void deleteLastCommonZip() {
        LogUtil.i("RUM", TAG + " [deleteLastCommonZip] clear history");
        File uploadDirHistory = new File(Rum.sUploadDirAbsolutePath);

        File[] historys = uploadDirHistory.listFiles();
        try {
            if (historys != null) {
                for (File history : historys) {
                    if (history != null) {
                        // Matches by substring, so any archive whose name holds this suffix is
                        // deleted; the text files written by zipAndUpload end in ".txt" and are
                        // not matched.
                        if (history.getName().contains("_common_android.zip")) {
                            LogUtil.i("RUM", TAG + " [deleteLastCommonZip] delete history");
                            history.delete();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /* 环境初始化 */
    public void init() {
        parseCommonData();
    }

    private void parseCommonData() {

        if(mCommonData != null) {
            mCommonData.setSrcData(SrcData.getInstance().getSrcDataJson());
            mCommonData.handleCommonDataJson();
        }
    }

    public void zipAndUpload() {
        if(mCommonData == null){
            LogUtil.w("RUM", TAG + " [zipAndUpload] mCommonData is null");
            return;
        }
        // Re-parsing here means every upload, retries included, sends the SrcData values current
        // at that moment.
        parseCommonData();
        String commonInfo = mCommonData.toString();

        LogUtil.i("RUM", TAG + " [upload] commom上传数据 commonInfo=" + commonInfo);
        // The prefix from Util.createRandom(6) varies the file name between writes.
        Util.str2File(commonInfo, Rum.sUploadDirAbsolutePath, Util.createRandom(6) + "_common_android.txt", true);
        String fileName = ZipProxy.getInstance().zipCommonFiles();
        upload(fileName);
    }

    private void upload(String fileName) {
        UploadProxy.getInstance().uploadSingleFile(Rum.sUploadDirAbsolutePath + "/" + fileName, fileName, new UpLoadCallback() {
            @Override
            public void onFileUploadResult(int code, String fileName) {
                LogUtil.i("RUM", TAG + " [upload] " + "[onFileUploadResult] 上传结果" + " code=" + code + ", fileName=" + fileName);
                // Any result other than 200 counts as a failure; with the counter at 0 through 9 a
                // retry starts.
                if (200 != code) {
                    if (mReTryCount < 10) {
                        retryUpload();
                    }
                }
            }

            @Override
            public void onAllFileUploadResult(boolean hasUploadNewData) {

            }
        });
    }

    private void retryUpload() {
        try {
            // Blocks the calling thread for 10 s before counting the attempt; an interrupt skips
            // both the count and the retry.
            Thread.sleep(10000L);
            mReTryCount++;
            zipAndUpload();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public CommonData getCommonData() {
        return mCommonData;
    }

    private static final String TAG = "CommonDataProxy";

}
