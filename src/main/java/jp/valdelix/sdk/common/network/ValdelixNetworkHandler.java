/*
 * Receives a network request's outcome: the response or the error.
 */
package jp.valdelix.sdk.common.network;

/**
 * 通信処理の結果通知.
 */
public interface ValdelixNetworkHandler {

	void onFailure(Throwable error);

	void onSuccess(Object response);
}
