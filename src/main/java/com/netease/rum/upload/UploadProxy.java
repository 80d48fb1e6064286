/*
 * Uploads zipped data files from one directory. init stores the directory and registers a handler
 * callback with TimeHandler; upload only posts message 8, and the callback then runs uploadAllZip,
 * which checks the Wi-Fi-only setting, selects unexpired files through filter and sends each
 * through FileRequest. Per-file results are counted in the shared count field until every selected
 * file has answered, then batch completion is reported. Until init gets a non-empty path,
 * mUploadFilePath is null and each upload attempt stops at the parameter check without any
 * callback.
 */
package com.netease.rum.upload;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.net.FileRequest;
import com.netease.rum.net.NetCallback;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class UploadProxy {

    private static final String ZIP_FILE = ".zip";
    private static UploadProxy sRumUploadProxy;
    private String mUploadFilePath = null;
    /**
     * Number of per-file results received in the current batch; reset to 0 when a batch starts,
     * when it completes, and when nothing is found.
     */
    private int count = 0;

    private UploadProxy() {
    }

    public static UploadProxy getInstance() {
        if (sRumUploadProxy == null) {
            sRumUploadProxy = new UploadProxy();
        }
        return sRumUploadProxy;
    }

    /**
     * @param uploadFilePath 需要上传的文件存放的文件夹路径
     */
    public void init(String uploadFilePath) {
        LogUtil.i(LogUtil.TAG, "RumUploadProxy [init] uploadFilePath=" + uploadFilePath);
        // An empty path returns before the callback is registered, so a proxy that never got a
        // valid path never handles message 8.
        if (TextUtils.isEmpty(uploadFilePath)) return;
        mUploadFilePath = uploadFilePath;
        //计数回调
        TimeHandler.getInstance().registerCallback(callback);
    }

    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 8 为 upload() 发送的上传消息
            if (msg.what == 8) {

                // Runs when TimeHandler delivers the message, so upload returns before any file is
                // examined.
                uploadAllZip();
            }
            return true;
        }
    };

    /**
     * 上传入口
     */
    public void upload() {
       TimeHandler.getInstance().sendEmptyMessage(8);
    }


    /**
     * 实现上传逻辑
     */
    public void uploadAllZip() {
        LogUtil.i(LogUtil.TAG, "RumUploadProxy [uploadInner] isEpiWifiOnly=" + ConfigProxy.sConfigData.isEpiWifiOnly() + ", isConnectedWifi" +
                "=" + Util.isConnectedWifi(Rum.sContext));
        // With the Wi-Fi-only setting on and no Wi-Fi, the round is skipped silently; files stay
        // on disk for a later round, where any that expired meanwhile are deleted by filter.
        if (ConfigProxy.sConfigData.isEpiWifiOnly() && (!Util.isConnectedWifi(Rum.sContext)))
            return;
        // The extra "_android.zip" argument narrows the set to names containing it; the ".zip"
        // type check also requires that ending, so "a_android.zip" passes and "a_android.zip.bak"
        // does not.
        uploadAllFileByFilter(mUploadFilePath, ZIP_FILE, new UpLoadCallback() {
            @Override
            public void onFileUploadResult(int code, String info) {
                LogUtil.i(LogUtil.TAG, "RumUploadProxy [uploadInner] [onFileUploadResult] 上传结果 code=" + code + ", " +
                        "fileName=" + info);
            }

            @Override
            public void onAllFileUploadResult(boolean hasUploadNewData) {
                LogUtil.i(LogUtil.TAG, "RumUploadProxy [uploadInner] [onUploadResult] 全部文件上传完成" );
            }
        }, "_android.zip");
    }

    /**
     * 单个可执行文件的的上传接口
     *
     * @param srcAbsoluteFilePath 需要上传文件的绝对路径
     * @param desFileName         需要上传文件的文件名，不包含路径
     * @param upLoadCallback      上传结果回调
     */
    public void uploadSingleFile(String srcAbsoluteFilePath, String desFileName, final
    UpLoadCallback upLoadCallback) {
        LogUtil.i(LogUtil.TAG, "UploadProxy [uploadSingleFile] srcAbsoluteFilePath=" + srcAbsoluteFilePath
                + ", desFileName=" + desFileName);
        // Bad parameters return without calling the callback.
        if (TextUtils.isEmpty(srcAbsoluteFilePath) || TextUtils.isEmpty(desFileName) ||
                upLoadCallback == null) {
            LogUtil.w(LogUtil.TAG, "UploadProxy [uploadSingleFile] param error");
            return;
        }
        // The NetCallback result, success or failure, is forwarded unchanged; nothing here deletes
        // a file after upload.
        new FileRequest(srcAbsoluteFilePath, desFileName).exce(Const.URL.UPLOAD_URL, new NetCallback() {

            @Override
            public void onNetCallback(final int code, final String info) {
                LogUtil.i(LogUtil.TAG, "EpiDataProxy [uploadFromFilter] code=" + code +
                        ", " +
                        "info=" + info);
                upLoadCallback.onFileUploadResult(code, info);
            }
        });
    }

    /**
     * 多个可执行文件上传接口
     *
     * @param uploadDirPath filter 的目录
     * @param fileType 文件类型 e.g. ".zip"
     * @param upLoadCallback      上传结果的回调
     */
    private synchronized void uploadAllFileByFilter(final String uploadDirPath, final String fileType,
                                       final UpLoadCallback upLoadCallback, final String... args) {
        LogUtil.i(LogUtil.TAG, "UploadProxy [uploadFromFilter] uploadDirPath=" + uploadDirPath + ", " +
                "fileType=" + fileType);
        if (TextUtils.isEmpty(uploadDirPath) || TextUtils.isEmpty(fileType) || upLoadCallback ==
                null) {
            LogUtil.w(LogUtil.TAG, "UploadProxy [uploadFromFilter] param error");
            return;
        }
        // filter has already deleted expired matches by the time the list comes back.
        final ArrayList<String> list = filter(uploadDirPath, fileType, args);
        count = 0;
        if (list == null || list.size() <= 0) {
            LogUtil.i(LogUtil.TAG, "UploadProxy [upload] 没有zip包需要上传");
            count = 0;
            // An empty directory still reports completion with true, so the caller cannot tell it
            // apart from a batch that sent files.
            upLoadCallback.onAllFileUploadResult(true);
            return;
        }

        // All uploads are started before any result arrives; the method's lock covers only
        // starting them, not the callbacks.
        for (final String fileName : list) {
            String uploadFilePath = uploadDirPath + File.separator + fileName;
            uploadSingleFile(uploadFilePath, fileName, new UpLoadCallback() {

                @Override
                public void onFileUploadResult(int code, String info) {
                    LogUtil.i(LogUtil.TAG, "EpiDataProxy [onFileUploadResult] code=" + code +
                            ", " +
                            "info=" + info + ", mCount=" + count + ", list.size()=" + list.size
                            ());
                    count++;
                    // Completion fires inside the last result, before that file's own
                    // onFileUploadResult: with 3 files, the third answer makes count 3, resets it
                    // to 0, reports completion and only then reports the third file.
                    if (count == list.size()) {
                        count = 0;
                        upLoadCallback.onAllFileUploadResult(true);
                    }
                    upLoadCallback.onFileUploadResult(code, info);
                }

                @Override
                public void onAllFileUploadResult(boolean hasUploadNewData) {
                }
            });
        }
    }

    private ArrayList<String> filter(final String uploadDirPath, final String fileType,
                                     final String... args) {
        final ArrayList<String> fileList = new ArrayList<>();
        if (TextUtils.isEmpty(uploadDirPath) || TextUtils.isEmpty(fileType)) {
            LogUtil.i(LogUtil.TAG, "UploadProxy [filter] param error");
            return fileList;
        }
        File uploadDir = new File(uploadDirPath);
        // list is used only to visit each entry: fileList collects the names, and list's own
        // return value, null for a missing directory, is ignored, leaving fileList empty.
        uploadDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                LogUtil.i(LogUtil.TAG, "UploadProxy [filter] fileName = " + name);
                try {
                    File file = new File(dir.getAbsolutePath() + File.separator + name);
                    // Every extra argument must be a substring of the name; one miss rejects the
                    // file without touching it.
                    if (args != null) {
                        for (String arg : args) {
                            LogUtil.i(LogUtil.TAG, "UploadProxy [filter] arg = " + arg);
                            if (!name.contains(arg)) {
                                return  false;
                            }
                        }
                    }
                    //过滤完成后的逻辑
                    if (name.endsWith(fileType)) {
                        long lastModified = file.lastModified();
                        long currentTimeMillis = System.currentTimeMillis();
                        // Whole days since last change, truncated: 2.9 days gives 2, which with an
                        // expire setting of 2 is still uploaded, while 3.1 days gives 3 and the
                        // file is deleted.
                        long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;
                        LogUtil.i(LogUtil.TAG, "UploadProxy [filter] lastModified = " + lastModified +
                                ", currentTimeMillis=" + currentTimeMillis + ", day=" + day + ", " +
                                "mExpire=" + ConfigProxy.sConfigData.getExpire());
                        if (day > ConfigProxy.sConfigData.getExpire()) {
                            LogUtil.i(LogUtil.TAG, "UploadProxy [filter] 文件已过期, 不需要上传，删除文件");
                            file.delete();
                        } else {
                            LogUtil.i(LogUtil.TAG, "UploadProxy [filter] 需要上传");
                            fileList.add(name);
                            return true;
                        }
                    } else {
                        LogUtil.i(LogUtil.TAG, "UploadProxy [filter] 不需要上传");
                    }
                } catch (Exception e) {
                    // An exception skips only this entry; the visit carries on with the rest.
                    LogUtil.i(LogUtil.TAG, "UploadProxy [filter] Exception =" + e.toString());
                    e.printStackTrace();
                }
                return false;
            }
        });

        LogUtil.i(LogUtil.TAG, "UploadProxy [filter] need to zip , fileList=" + fileList.toString());
        return fileList;
    }

}
