/*
 * Callback pair: one result per uploaded file, one signal per batch.
 */
package com.netease.rum.upload;

public interface UpLoadCallback {
    void onFileUploadResult(int code, String info);

    void onAllFileUploadResult(boolean hasUploadNewData);
}
