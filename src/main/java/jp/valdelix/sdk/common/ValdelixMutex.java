package jp.valdelix.sdk.common;

/**
 * 初期化処理と共有する排他制御.
 */
public class ValdelixMutex {

	/** Held by ValdelixCore.start while the SDK initialises, and notified when it is done. */
	static final Object LOCK = new Object();

	private static final long DEFAULT_TIMEOUT = 10000;

	/**
	 * Waits on a thread of its own, up to timeout ms (null: 10 s), until handler.check() is true
	 * while holding the lock, then calls handler.onFinish with the outcome on that thread.
	 */
	public static void WaitFor(final Long timeout, final ValdelixMutexCheckHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + (timeout != null ? timeout : DEFAULT_TIMEOUT);
				boolean result;
				synchronized (LOCK) {
					while (!(result = handler.check())) {
						long left = end - System.currentTimeMillis();
						if (left <= 0) {
							break;
						}
						try {
							LOCK.wait(left);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				handler.onFinish(result);
			}
		}).start();
	}
}
