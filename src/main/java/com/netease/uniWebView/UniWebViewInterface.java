/*
 * Bridges a Unity game to one shared web view held in a full-screen FrameLayout that is added to
 * the activity's content. Every public method except SetCallback posts its work to the activity's
 * UI thread and acts on the static wv. Init must run first; the later calls return quietly while
 * wv is null. Pages send JSON messages whose "func" field chooses the action: some answer the page
 * directly, and others relay a {callbackType, data} JSON string to the Unity object named through
 * SetCallback. The isClearHistory flag carries one extra history clear over to the next goBack
 * message.
 */
package com.netease.uniWebView;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UniWebViewInterface {
    /**
     * Static, so every instance shares one view, and Init on any instance replaces the view.
     */
    public static UniWebView wv;
    private FrameLayout wvContainer;
	/**
	 * Set by LoadURL and by SetVisibility(false), then used up by the next goBack message, which
	 * clears history once more before it answers.
	 */
	private boolean isClearHistory;
	/**
	 * Name of the Unity GameObject that receives messages; it stays null until SetCallback is
	 * called.
	 */
	private String callbackModule;
	private static String BACKBUTTON_CALLBACKTYPE = "BackButton_CallbackType";
	private static String MUSICPAUSE_CALLBACKTYPE = "MusicPause_CallbackType";
	private static String MUSICRELOAD_CALLBACKTYPE = "MusicReload_CallbackType";

	public void Init() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A view from an earlier Init is removed and destroyed before it is replaced.
				if (wv != null)
				{
					((ViewGroup) wv.getParent()).removeView(wv);
					wv.destroy();
				}
                wv = new UniWebView(activity);
				wv.setUserAgent("ma80", UniSdkUtils.getAppVersionName(activity), UniSdkUtils
					.getAppVersionName(activity), SdkMgr.getInst().getChannel());
				wv.setVisibility(View.GONE);
				wv.setBackgroundColor(Color.TRANSPARENT);
				handleWebView();
				// Remote web-content debugging is turned on only for debuggable builds.
				if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				{
					UniWebView.setWebContentsDebuggingEnabled(true);
				}
				// The container is created once per instance and kept across later Init calls, so
				// each new view is added to the same container.
				if (wvContainer == null)
				{
					wvContainer = new FrameLayout(activity);
					activity.addContentView(wvContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					wvContainer.setFocusable(true);
					wvContainer.setFocusableInTouchMode(true);
				}
				wvContainer.addView(wv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	/**
	 * For example, ("BackButton_CallbackType", "true") yields
	 * {"callbackType":"BackButton_CallbackType","data":"true"}. If put throws, the object built so
	 * far is still returned.
	 */
	private String PackJsonData(String callbackType, String data) {
		JSONObject js = new JSONObject();
		try {
			js.put("callbackType", callbackType);
			js.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}

	private void unity3dSendMessage(String data)
	{
		// Calls the OnWebViewCallback method on the object named by callbackModule.
		UnityPlayer.UnitySendMessage(callbackModule, "OnWebViewCallback", data);
		Log.d("UniSDK UniWebView", "UniWebView unity3dSendMessage" + ":" + data);
	}

	public void SetCallback(String callbackModule) {
		this.callbackModule = callbackModule;
    }

	private void handleWebView()
	{
		wv.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
			@Override
			public void callback(String url, String callbackJs) {
				try {
					Log.d("UniSDK UniWebView", "UniWebView url callback:" + url);
					final JSONObject json = new JSONObject(url);
					final Activity activity = UnityPlayer.currentActivity;
					if ("goBack".equalsIgnoreCase(json.optString("func"))) {// 网页返回
						if (isClearHistory) {
							isClearHistory = false;
							wv.clearHistory();
						}
						// Reports only whether the view has history to go back to; the Unity side
						// decides whether to call GoBackView.
						if (wv.canGoBack()) {
							unity3dSendMessage(PackJsonData(BACKBUTTON_CALLBACKTYPE, "true"));
						} else {
							unity3dSendMessage(PackJsonData(BACKBUTTON_CALLBACKTYPE, "false"));
						}
					} else if("closeWebView".equalsIgnoreCase(json.optString("func"))){
                        Toast.makeText(activity, "关闭窗口", Toast.LENGTH_SHORT).show();
						wv.setVisibility(View.GONE);
					}else if("playGameMusic".equalsIgnoreCase(json.optString("func"))){
                        Toast.makeText(activity, "播放背景音乐", Toast.LENGTH_SHORT).show();
						unity3dSendMessage(PackJsonData(MUSICRELOAD_CALLBACKTYPE, "播放背景音乐"));
					}else if("stopGameMusic".equalsIgnoreCase(json.optString("func"))){
                        Toast.makeText(activity, "暂停背景音乐", Toast.LENGTH_SHORT).show();
						unity3dSendMessage(PackJsonData(MUSICPAUSE_CALLBACKTYPE, "暂停背景音乐"));
					}else if("refreshToken".equalsIgnoreCase(json.optString("func"))){
						Toast.makeText(activity, "刷新Token，并且回调给h5", Toast.LENGTH_SHORT).show();
						// Answers the page by running its supplied callback with a fixed success
						// result; with an empty callbackJs nothing is sent.
						if (!TextUtils.isEmpty(callbackJs)) {
							wv.evaluateJavascript(callbackJs, "{\"errno\": \"0\", \"message\": \"\"}");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void Destroy(){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(wv == null)
					return;
				// Only the view is removed, so the container stays attached for a later Init.
				wvContainer.removeView(wv);
				wv.destroy();
				wv = null;
			}
		});
	}


	public void LoadURL(final String url) {
		Log.i("UniSDK UniWebView", "LoadURL url = " + url);
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(wv == null)
                {
                    Log.i("UniSDK UniWebView", "wv == null");
                    return;
                }
                Log.i("UniSDK UniWebView", "url = " + url);
                // Marks the next goBack message to clear history again after this load.
                isClearHistory = true;
                wv.clearHistory();
				wv.loadUrl(url);
			}
		});
	}

	public void EvaluateJS(final String js){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(wv == null)
					return;
				// Runs the script through a javascript: URL, so no result comes back to the
				// caller.
				wv.loadUrl("javascript:" + js);
			}
		});
	}

	public void SetMargins(final int left, final int top, final int right, final int bottom) {
		final Activity activity = UnityPlayer.currentActivity;
		// The margins inset the full-size view within its container. The params are built on the
		// calling thread and applied on the UI thread.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(wv == null)
					return;
				wv.setLayoutParams(params);
			}
		});
	}

	public void SetVisibility(final boolean visibility) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(wv == null)
					return;
				if (visibility) {
					wv.setVisibility(View.VISIBLE);
					wvContainer.requestFocus();
					wv.requestFocus();
				} else {
					// Hiding also wipes history and cache, so the next showing does not offer
					// back-navigation into earlier pages.
					isClearHistory = true;
					wv.clearHistory();
					wv.clearCache(true);
					wv.setVisibility(View.GONE);
				}
			}
		});
	}

	public void GoBackView(){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run(){
				if(wv == null)
					return;
				// With no history left the call does nothing.
				if(wv.canGoBack()){
					wv.goBack();
				}
			}
		});
	}
}
