package com.netease.uniWebView;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The web view UniWebViewInterface drives. A page sends a request through the "UniWebView"
 * JavaScript object, for example UniWebView.callback('{"func":"refreshToken"}', 'onToken'); the
 * request reaches the UniWebViewCallback on the UI thread.
 */
public class UniWebView extends WebView {
	public interface UniWebViewCallback {
		void callback(String url, String callbackJs);
	}

	private UniWebViewCallback uniWebViewCallback;

	public UniWebView(Activity activity) {
		super(activity);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Links open inside this view, so its history is what goBack walks.
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(new PageBridge(), "UniWebView");
	}

	/** Appends "appName/ver (ver2; channel)" to the default user agent. */
	public void setUserAgent(String appName, String ver, String ver2, String channel) {
		WebSettings settings = getSettings();
		settings.setUserAgentString(settings.getUserAgentString() + " " + appName + "/" + ver + " (" + ver2 + "; " + channel + ")");
	}

	public void setUniWebViewCallback(UniWebViewCallback callback) {
		uniWebViewCallback = callback;
	}

	/** Calls the page's function js with arg as its one string argument. */
	public void evaluateJavascript(String js, String arg) {
		evaluateJavascript(js + "(" + JSONObject.quote(arg) + ")", (ValueCallback<String>) null);
	}

	private class PageBridge {
		// Runs on the web view's JavaScript thread, so the request is posted to the UI thread.
		@JavascriptInterface
		public void callback(final String url, final String callbackJs) {
			post(new Runnable() {
				public void run() {
					if (uniWebViewCallback != null) {
						uniWebViewCallback.callback(url, callbackJs);
					}
				}
			});
		}
	}
}
