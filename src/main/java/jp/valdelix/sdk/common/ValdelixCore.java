package jp.valdelix.sdk.common;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SDKの起動と、ValdelixWebViewActivity用リスナの登録.
 */
public class ValdelixCore {

	/** Listeners of ValdelixWebViewActivity launches, by request code. */
	static final Map<Integer, ValdelixListenerContainer> webViewListeners = new ConcurrentHashMap<Integer, ValdelixListenerContainer>();

	/**
	 * Starts the SDK for the app's user. Ads open only after this; views waiting in
	 * ValdelixMutex.WaitFor go on once it is done.
	 */
	public static void start(Context context, String userId) {
		synchronized (ValdelixMutex.LOCK) {
			ValdelixSettings.set(context, userId);
			ValdelixMutex.LOCK.notifyAll();
		}
	}

	public static void deleteWebViewListener(int requestCode) {
		webViewListeners.remove(requestCode);
	}

	public static void setWebViewListener(int requestCode, ValdelixListenerContainer listener) {
		webViewListeners.put(requestCode, listener);
	}
}
