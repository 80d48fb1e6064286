/*
 * Writes debug messages to the Android log under the fixed tag "WebViewPlugin".
 */
package com.obririx.webview;

import android.util.Log;

public class WebViewPluginLog
{
	public static void print(String message)
	{
		Log.d("WebViewPlugin", message);
	}
}
