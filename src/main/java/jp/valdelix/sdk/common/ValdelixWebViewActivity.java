package jp.valdelix.sdk.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 広告ページを自身のWebViewで表示するActivity. Loads the "url" extra and reports through the
 * listener registered in ValdelixCore under the "requestCode" extra.
 */
public class ValdelixWebViewActivity extends Activity {

	private int requestCode;
	private ValdelixListenerContainer listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestCode = getIntent().getIntExtra("requestCode", 0);
		listener = ValdelixCore.webViewListeners.get(requestCode);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new ValdelixWebViewClient(this, listener));
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/** The back key closes the ad page: OnClosed. */
	@Override
	public void onBackPressed() {
		if (listener != null) {
			listener.OnClosed();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			ValdelixCore.deleteWebViewListener(requestCode);
		}
		super.onDestroy();
	}
}
