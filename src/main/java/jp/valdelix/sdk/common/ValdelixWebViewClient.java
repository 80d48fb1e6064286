package jp.valdelix.sdk.common;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;

/**
 * 広告WebViewのページ読み込みイベント.
 */
public class ValdelixWebViewClient extends WebViewClient {

	private final Activity activity;
	private final ValdelixListenerContainer listener;
	private boolean loaded = false;

	public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * The load ends here, once: an ad view becomes visible and hides its progress bar, then the
	 * listener hears OnLoaded and OnOpened.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		if (loaded) {
			return;
		}
		loaded = true;
		if (view instanceof ValdelixAdViewCore) {
			ValdelixAdViewCore adView = (ValdelixAdViewCore) view;
			adView.setLoadComplete(true);
			adView.setNowVisibility();
			adView.setProgressBarInvisible();
			adView.callBackOnLoaded();
			adView.callBackOnOpened();
		} else if (listener != null) {
			listener.OnLoaded();
			listener.OnOpened();
		}
	}

	/**
	 * The page failed to load (WebView calls this for the main frame only): the listener hears
	 * OnFailedOpen, and the ad view or the activity closes without OnClosed.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (listener != null) {
			listener.OnFailedOpen(new ValdelixException(description));
		}
		if (view instanceof ValdelixAdViewCore) {
			((ValdelixAdViewCore) view).closeWithoutCallback();
		} else {
			activity.finish();
		}
	}
}
