/*
 * Floats a caller-supplied WebView over the Unity activity in a transparent, non-modal Dialog, and
 * lets the caller load pages, resize, move, hide and destroy it. The constructor measures the
 * display, wraps the WebView in a transparent FrameLayout and records the status bar height that
 * setPosition adds to y. Key events are also passed to the Unity activity. show makes the window
 * unfocusable only while it appears, then reports focus back to Unity twice. dismiss destroys and
 * nulls mWebView, after which the null-checking methods do nothing.
 */
package com.obririx.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewPluginWindow extends Dialog
{
	protected Context   mContext;
	protected String    mGameObject;
	protected FrameLayout       mContent;
	protected Window            mWindow;
	protected WebViewPluginWebView     mWebView;

	protected boolean   mIsFullScreen;
	/**
	 * Zero in fullscreen mode, otherwise the top of the activity's visible display frame;
	 * setPosition adds it to each y.
	 */
	protected int       mStatusBarHeight;
	protected int       mDisplayWidth;
	protected int       mDisplayHeight;
	protected int       mWidth;
	protected int       mHeight;
	protected int		mPosX, mPosY;

	public WebViewPluginWindow(Context context, String gameObject, WebViewPluginWebView webView)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mWindow = getWindow();

		mContext = context;
		mGameObject = gameObject;

		{
			Point outSize = new Point();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(outSize);
			mDisplayWidth = outSize.x;
			mDisplayHeight = outSize.y;
		}

		// 背景を透過に
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// NOT_TOUCH_MODAL lets touches outside the dialog's bounds reach the Unity activity behind
		// it; LAYOUT_NO_LIMITS lets the window extend past the screen edges.
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		{
			// mWidth and mHeight start as the full display size until setSize replaces them.
			Point outSize = new Point();
			mWindow.getWindowManager().getDefaultDisplay().getSize(outSize);
			mWidth  = outSize.x;
			mHeight = outSize.y;
		}

		mPosX = 0;
		mPosY = 0;

		createContent();
		createWebView(webView);

		// The frame fills the dialog, and the WebView fills the frame, so the window's layout size
		// decides the WebView's size.
		addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mContent.addView(mWebView);

		// ステータスバーが有効かどうか（通常モードかフルスクリーンモードか）
		mIsFullScreen = (((Activity)mContext).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

		if(mIsFullScreen)
		{
			WebViewPluginLog.print("フルスクリーン");
			// フルスクリーンモードの場合ステータスバーは無効
			mStatusBarHeight = 0;
		}
		else
		{
			// ステータスバーの高さを取得
			Rect rect = new Rect();
			((Activity)mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			// rect.top is where the visible area begins below the status bar, e.g. 72 when the bar
			// is 72 pixels tall.
			mStatusBarHeight = rect.top;
			WebViewPluginLog.print("通常モード");
		}

		WebViewPluginLog.print(("WebViewを初期化"));
	}

	@Override
	public void onBackPressed() {
		// Not calling super keeps the Back key from closing the dialog.
		WebViewPluginLog.print(("WebViewのWindowでBackキーをキャッチ [何もしない]"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		WebViewPluginLog.print(("WebViewのWindow でキーイベントをキャッチ: "+event));
		return super.onKeyDown(keyCode, event);
	}

	// キーイベントを Unity 側の Activity にも渡す
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		WebViewPluginLog.print(("WindowのWindow でキーイベントをディスパッチ: " + event));
		// Unity's activity sees each key event first; its result is ignored and the dialog then
		// handles the event as usual.
		UnityPlayer.currentActivity.dispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	public void loadUrl(final String url, final String postData) {
		if(mWebView != null) {
			// A non-empty postData sends a POST whose body is the UTF-8 bytes of the string; null
			// or an empty string does a plain GET.
			if(postData != null && !postData.isEmpty()) {
				WebViewPluginLog.print(("次のURLを読み込み: " + url + ", POST DATA: " + postData));
				mWebView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
			}
			else {
				mWebView.loadUrl(url);
				WebViewPluginLog.print(("次のURLを読み込み: " + url));
			}
		}
	}

	public void stopLoading()
	{
		if(mWebView != null)
		{
			mWebView.stopLoading();
		}
	}

	public void setSize(int width, int height) {
		if(mWebView != null) {
			mWidth = width;
			mHeight = height;
			// Sets the window's own pixel size, which the WebView fills through the MATCH_PARENT
			// frame.
			mWindow.setLayout(width, height);
			WebViewPluginLog.print(("サイズを変更: " + mWidth + "x" + mHeight));
		}
	}

	public void setPosition(int x, int y) {
		if(mWebView != null) 
		{
			mPosX = x;
			// E.g. setPosition(10, 20) with a 72-pixel status bar places the window at x 10, y 92,
			// so callers give y relative to the area below the bar.
			mPosY = y + mStatusBarHeight;
			WindowManager.LayoutParams params = mWindow.getAttributes();
			// TOP and LEFT gravity makes params.x and params.y offsets from the top-left corner
			// instead of from the center.
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = mPosX;
			params.y = mPosY;

			mWindow.setAttributes(params);

			WebViewPluginLog.print(("位置を変更: " + mPosX + "x" + mPosY));
		}
	}

	protected void createContent() {
		mContent = new FrameLayout(getContext());
		mContent.setBackgroundColor(Color.TRANSPARENT);
	}

	protected void createWebView(WebViewPluginWebView webView) {
		mWebView = webView;
	}

	public void clearCache()
	{
		if(mWebView != null)
		{
			mWebView.clearCache(true);
			WebViewPluginLog.print(("キャッシュを削除しました"));
		}
	}

	public void setVisible(boolean visible)
	{
		if(visible)
		{
			// Clearing both flags restores touch and key input to the window.
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			mWebView.setAlpha(1.0f);
			WebViewPluginLog.print(("表示しました"));
		}
		else
		{
			// While hidden, touches and focus pass to Unity, but the WebView stays alive with its
			// page loaded.
			mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			// 完全な透明ではなく、ほぼ透明にして不可視にする
			mWebView.setAlpha(0.001f);
			WebViewPluginLog.print(("非表示にしました"));
		}
	}

	@Override
	public void dismiss()
	{
		// After this runs, loadUrl, setSize, setPosition and the other null-checking methods do
		// nothing, because mWebView is null.
		super.dismiss();
		if(mContent != null)
		{
			mContent.removeView(mWebView);
		}
		if(mWebView != null)
		{
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
		WebViewPluginLog.print(("WebViewを破棄"));
	}

	@Override
	public void show() {
		// The dialog is shown while unfocusable, so it appears without taking focus from Unity;
		// the flag is cleared once the navigation bar is hidden.
		setNotFocusable(mWindow);
		super.show();
		hideNavigationBar(mWindow);
		clearNotFocusable(mWindow);

		// Reports focus back to the Unity activity after 300 ms and again after 1000 ms. Each call
		// runs on its own Timer thread, not on the UI thread, and the thread ends after its call.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				UnityPlayer.currentActivity.onWindowFocusChanged(true);
				timer.cancel();
			}
		};

		timer.schedule(task, 300);

		final Timer timer2 = new Timer();
		TimerTask task2 = new TimerTask() {
			@Override
			public void run() {
				UnityPlayer.currentActivity.onWindowFocusChanged(true);
				timer2.cancel();
			}
		};

		timer2.schedule(task2, 1000);
	}

	private void hideNavigationBar(final Window window) {

		// setSystemUiVisibiltyで、隠す部分を指定
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		window.getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Each time the system UI visibility changes, such as when the bars
						// reappear, immersive sticky flags are set again so the navigation and
						// status bars hide once more.
						window.getDecorView().setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_FULLSCREEN
						);
					}
				});
	}

	// show の間だけ FLAG_NOT_FOCUSABLE を付ける
	private void setNotFocusable(Window window) {
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	// setNotFocusable で付けた FLAG_NOT_FOCUSABLE を外す
	private void clearNotFocusable(Window window) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
