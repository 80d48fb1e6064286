/*
 * Callbacks an app registers per request code in ValdelixCore; ValdelixWebViewActivity calls
 * OnClosed when back is pressed.
 */
package jp.valdelix.sdk.common;

/**
 * アプリ側へのイベント通知用リスナ.
 */
public interface ValdelixListenerContainer {

	void OnOpened();

	void OnFailedOpen(Throwable throwable);

	void OnClosed();

	void OnClosedWithError(int errorCode, String message);

	void OnLoaded();
}
