package jp.valdelix.sdk.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ValdelixWebViewActivity 起動用のリクエストコード.
 */
public class ValdelixWorks {

	private static final AtomicInteger lastRequestCode = new AtomicInteger(0x5600);

	/** A fresh request code for each launch. */
	public static int getRequestCode() {
		return lastRequestCode.incrementAndGet();
	}
}
