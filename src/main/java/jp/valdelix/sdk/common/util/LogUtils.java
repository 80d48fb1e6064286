/*
 * Writes debug lines and stack traces to the Android log under one shared tag.
 */
package jp.valdelix.sdk.common.util;

import android.util.Log;

/**
 * デバッグログ.
 */
public class LogUtils {

	private static final String TAG = "Valdelix";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void printStackTrace(Throwable throwable) {
		Log.e(TAG, throwable.toString(), throwable);
	}
}
