/*
 * Uploads one local zip file as a multipart POST and disposes of it once the server accepts it or
 * rejects it with a high error code. Each instance is bound to a single filePath and fileName.
 * exce builds the form body (project, app key, a data_type chosen from the file name, and the file
 * itself) and sends it synchronously through OkHttpProxy. handleResponse then decides whether to
 * copy the file to external storage and delete it, before reporting the HTTP code to the callback.
 */
package com.netease.rum.net;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 上传文件类
 */
public class FileRequest {

    /**
     * Local file this instance uploads and, when finished, copies and deletes; it is set only in
     * the constructor.
     */
    private String filePath;
    /**
     * Sent as the multipart file name and used to pick data_type.
     */
    private String fileName;

    public FileRequest(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * dataType：
     * 1 行为数据
     * 2 秒开时间
     * 3 卡顿堆栈
     * 4 崩溃上下文
     * 5 非期望崩溃
     *
     * @param projectId
     * @param appKey
     * @param path
     * @param fileName
     * @return
     */
    private RequestBody createRequestBody(String projectId, String appKey, String path, String fileName) {
        RequestBody requestBody = null;
        // Substring checks run in this order and the first match wins. So
        // unexpected_crash_context.zip gets 4, not 5, and a name matching none of them returns
        // null.
        if (fileName.contains("epi")) {
            requestBody = createRequestBody(projectId, appKey, path, fileName, "1");
        } else if (fileName.contains("common")) {
            requestBody = createRequestBody(projectId, appKey, path, fileName, "0");
        } else if (fileName.contains("ftime")) {
            requestBody = createRequestBody(projectId, appKey, path, fileName, "2");
        } else if (fileName.contains("jank")) {
            requestBody = createRequestBody(projectId, appKey, path, fileName, "3");
        } else if (fileName.contains("context")) {
            requestBody = createRequestBody(projectId, appKey, path, fileName, "4");
        } else if (fileName.contains("unexpected_crash")) {
            requestBody = createRequestBody(projectId, appKey, path, fileName, "5");
        }
        return requestBody;
    }


    /**
     * dataType：
     * 1 行为数据
     * 2 秒开时间
     * 3 卡顿堆栈
     * 4 崩溃上下文
     * 5 非期望崩溃
     *
     * @param projectId
     * @param appKey
     * @param path
     * @param fileName
     * @param dataType
     * @return
     */
    private RequestBody createRequestBody(String projectId, String appKey, String path, String fileName, String dataType) {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("project", projectId)
                .addFormDataPart("app_key", appKey)
                .addFormDataPart("data_type", dataType)
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(path)))
                .build();
    }

    /**
     * @param path     文件路径
     * @param fileName 文件名
     * @return
     */
    private RequestBody createRequestBody(String path, String fileName) {
        LogUtil.i("RUM", "FileRequest [createRequestBody] filePath = " + filePath + ", fileName=" + this.fileName);
        // An empty path or name gives a null body, which createRequest turns into a null request.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            LogUtil.i("RUM", "FileRequest [createRequestBody] param error");
            return null;
        }
        String projectId = CommonDataProxy.getInstance().getCommonData().getStringKey("project");
        String appKey = CommonDataProxy.getInstance().getCommonData().getStringKey("app_key");
        LogUtil.i("RUM", "FileRequest [createRequestBody] project = " + projectId + ", appKey=" + appKey);
        return createRequestBody(projectId, appKey, path, fileName);
    }

    /**
     * @param url
     * @param body
     * @return
     */
    private Request createRequest(final String url, RequestBody body) {
        if (body == null) {
            LogUtil.i("RUM", "FileRequest [createRequest] param error");
            return null;
        }
        return new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(url)
                .post(body)
                .build();
    }

    public void exce(String url, NetCallback callback) {
        Request request = createRequest(url, createRequestBody(filePath, fileName));
        // A null request from either guard above makes execute fail inside its own try and return
        // null, so handleResponse reports -1.
        Response response = OkHttpProxy.getInstance().execute(request);
        handleResponse(response, callback);
    }

    /**
     * 文件上传filePath 与FileRequest对象一一对应
     *
     * @param response
     */
    public void handleResponse(Response response, NetCallback callback) {
        LogUtil.i("RUM", "FileRequest [handleResponse] filePath = " + filePath + ", fileName=" + fileName);
        if (response == null) {
            LogUtil.i("RUM", "FileRequest [handleResponse] filePath = " + filePath + ", fileName=" + fileName + ", 上传失败");
            if (callback != null) {
                callback.onNetCallback(-1, "filePath = " + filePath + ", fileName=" + fileName);
            }
            return;
        }
        int code = response.code();
        try {
            if (200 == code) {
                LogUtil.i("RUM", "FileRequest [onResponseHandle] filePath = " + filePath + ", fileName=" + fileName + ", 上传成功 code=" + code);
                // The response is closed before the file work because its body is not needed on
                // success.
                response.close();
                handleFile(); // 文件路径，一一对应
            } else {
                String errorBody = response.body().string();
                LogUtil.i("RUM", "FileRequest [onResponseHandle] filePath = " + filePath + ", fileName=" + fileName + ", 上传失败 code=" + code + ", response=" + errorBody);
                // The error body is parsed as JSON; if parsing fails, the exception is caught and
                // the file is kept.
                JSONObject errorObject = new JSONObject(errorBody);
                if (errorObject.has("code")) {
                    int errorCode = errorObject.optInt("code");
                    // Server codes of 1100 and above discard the file like a success.
                    // {"code":1101} deletes it, while {"code":1000} or a body without code leaves
                    // it.
                    if (errorCode >= 1100) {
                        handleFile();
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.i("RUM", "FileRequest [onResponseHandle] Exception=" + ex.toString());
            ex.printStackTrace();
        }

        if (callback != null) {
            LogUtil.i("RUM", "FileRequest [handleResponse] onNetCallback  filePath = " + filePath + ", fileName=" + fileName);
            // Reached after every non-null response, including caught exceptions, with the HTTP
            // code rather than the JSON error code.
            callback.onNetCallback(code, "filePath = " + filePath + ", fileName=" + fileName);
        }
    }

    /**
     * 处理文件：将zip包保存入sd后删除本地zip包
     */
    private void handleFile() {
        File file = new File(filePath);
        // A missing file is skipped, so a repeated call after deletion does nothing.
        if (file.exists()) {
            LogUtil.i("RUM", "FileRequest [handleFile] 已上传成功，本地删除zip包, filePath=" + filePath + ", fileName=" + fileName);
            //1.将zip包保存入sd
            Util.copyZipFileToSD(file);
            //2.删除zip包
            boolean result = file.delete();
            // The copy happens first because deleting would remove the source; a failed delete is
            // only logged.
            LogUtil.i("RUM", "FileRequest [handleFile] 删除结果 result=" + result);
        }
    }
}
