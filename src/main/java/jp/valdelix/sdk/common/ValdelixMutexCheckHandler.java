package jp.valdelix.sdk.common;

/**
 * ValdelixMutex.WaitFor の待ち条件と完了処理.
 */
public interface ValdelixMutexCheckHandler {

	/** true when the wait is over. */
	boolean check();

	/** Called once: true if check() became true, false if the wait timed out. */
	void onFinish(boolean result);
}
