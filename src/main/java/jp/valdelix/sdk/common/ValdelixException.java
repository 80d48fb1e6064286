package jp.valdelix.sdk.common;

/**
 * SDKのエラーを通知する例外. Carries an error code or a message.
 */
public class ValdelixException extends Exception {

	public ValdelixException(ValdelixErrors.ErrorCode errorCode) {
		super(errorCode.name());
	}

	public ValdelixException(String message) {
		super(message);
	}
}
