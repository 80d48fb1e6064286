package com.obririx.webview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view that WebViewPluginWindow floats over the Unity activity.
 */
public class WebViewPluginWebView extends WebView
{
	public WebViewPluginWebView(Context context)
	{
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// Links open inside this view rather than in a browser.
		setWebViewClient(new WebViewClient());
	}
}
