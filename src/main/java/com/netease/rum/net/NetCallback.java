/*
 * Receives a request's status code and a message when it finishes.
 */
package com.netease.rum.net;

public interface NetCallback {
    void onNetCallback(int errorCode, String errorMsg);
}
