/*
 * Error codes; ValdelixException uses a code's name as its message.
 */
package jp.valdelix.sdk.common;

/**
 * SDKのエラー.
 */
public class ValdelixErrors {

	public enum ErrorCode {
		VALDELIX_UNEXPECTED_ERROR,
		VALDELIX_NEED_TO_INITIALIZE,
		VALDELIX_PARAMETER_ERROR
	}
}
