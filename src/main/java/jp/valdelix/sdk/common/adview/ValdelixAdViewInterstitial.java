/*
 * Shows an interstitial ad over the current activity, either as an overlay added to the activity's
 * content view (open and openMain) or inside a full-screen PopupWindow (openNative and
 * openMainNative). The public open methods check initialization and the activity, then post the
 * real work to the UI thread. The main methods build a dimmed RelativeLayout that closes the ad on
 * a background tap or the back key. They lock the activity to its current orientation after saving
 * the previously requested one. They then fit a fixed design size into the available area and pass
 * the centering margins with the container to openAdArea or openAdAreaNative. _popup is shared
 * state: the native path creates it, and every close listener dismisses and clears it.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {

	// Interstitialサイズ
	private static final int INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN = 608;
	/**
	 * Design size of the ad box in portrait before scaling; landscape uses 784x632 instead. The
	 * margins are pixels taken off the frame before scaling: left and right in portrait, top and
	 * bottom in landscape.
	 */
	private static final int INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN = 844;
	private static final int INTERSTITIAL_P_WINDOW_MARGIN_LEFT = 24;
	private static final int INTERSTITIAL_P_WINDOW_MARGIN_RIGHT = 8;
	private static final int INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN = 784;
	private static final int INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN = 632;
	private static final int INTERSTITIAL_L_WINDOW_MARGIN_TOP = 4;
	private static final int INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM = 4;

	/**
	 * Constructor
	 * @param activity 親 Activity
	 * @param modelType 利用モデル種別
	 * @param listenerContainer モデル固有の Listener
	 */
	public ValdelixAdViewInterstitial(Activity activity, ValdelixConstsForSDK.SdkType modelType, ValdelixListenerContainer listenerContainer) {
		// Both flags are set right after the core is built, so every instance closes on the back
		// key and runs full screen.
		super(activity, modelType, listenerContainer);

		// 戻るキーでの close 許可
		this.setCloseOnBackKey(true);

		// モデルごとに全画面設定
		this.setIsFullScreen(true);
	}

	/**
	 * Interstitialを表示する
	 * @param alpha 透過(0-100%) 0=透過なし,100=完全透過
	 * @param adLocation 広告位置
	 */
	public void open(final int alpha, final String adLocation) {

		// 初期化チェック
		if (!Utils.initCheck(_conttainer)) {
			// A failed check returns silently with no failure callback, unlike the null-activity
			// case below.
			return;
		}

		// activity駄目だった場合
		if (_activity == null) {
			this.callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		// openMain touches views and the activity's orientation, so it is posted to the UI thread;
		// open returns before the ad is shown.
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				openMain(alpha, adLocation);
			}
		});
	}

	/**
	 * Interstitialを表示する
	 * @param alpha 透過(0-100%) 0=透過なし,100=完全透過
	 * @param adLocation 広告位置
	 */
	public void openMain(int alpha, String adLocation) {

		// Viewを最前面表示予定のActivityに付属のViewを取得
		// Android標準
		ViewGroup parentView = _activity.findViewById(android.R.id.content);

		// 透過処理をいれる
		if( alpha < 0 ){ alpha = 0; }
		// Clamping to 0..100 keeps the color alpha computed below within 0..255.
		if( alpha > 100 ){ alpha = 100; }

		// 全画面に覆いかぶさるViewを作成する  
		RelativeLayout adContainerLayout = new RelativeLayout(_activity);

		// 透過率を設定する 10ごとに1割変化
		int scaledAlpha = (int)((100-alpha) * 255 / 100.0);
		// Opacity is the inverse of alpha: alpha 30 gives 70 * 255 / 100.0 = 178.5, truncated to
		// 178; alpha 0 gives opaque black (255) and alpha 100 gives a clear background (0).
		adContainerLayout.setBackgroundColor(Color.argb(scaledAlpha,0,0,0));

		// 背景画面のクリックで閉じる
		adContainerLayout.setOnClickListener(new View.OnClickListener(){
			// A tap that reaches the container outside the ad closes it; any popup is dismissed
			// first, with an IllegalArgumentException from dismiss ignored. The field is then
			// cleared so the other listener does not dismiss the popup again.
			public void onClick(View v) {
				LogUtils.debug("### Interstitial: closed by click");

				// ポップアップを閉じる
				if (_popup != null) {
					try {
						_popup.dismiss();
					}
					catch (IllegalArgumentException e) {
						// Do nothing
					}
					_popup = null;
				}

				// Interstitialを閉じる
				_thisInstance.close();
			}
		});

		adContainerLayout.setOnKeyListener(new View.OnKeyListener() {
			// Acts only on the back key's ACTION_UP, so one press closes once; returning true for
			// every key and action makes the container consume all key events while it has focus.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// back-key
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					LogUtils.debug("### Interstitial: closed by back-key");

					// ポップアップを閉じる
					if (_popup != null) {
						try {
							_popup.dismiss();
						}
						catch (IllegalArgumentException e) {
							// Do nothing
						}
						_popup = null;
					}

					// Interstitialを閉じる
					_thisInstance.close();
				}
				return true;
			}
		});


		// 広告を表示する親Viewはcontentのみ
		parentView.addView(adContainerLayout, 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		// Viewを表示する 
		adContainerLayout.setVisibility(View.VISIBLE);
		// The container must hold focus for its key listener to receive the back key; in touch
		// mode requestFocus can fail, so requestFocusFromTouch is tried next.
		adContainerLayout.setFocusable(true);
		adContainerLayout.setFocusableInTouchMode(true);
		if (!adContainerLayout.requestFocus()) {
			adContainerLayout.requestFocusFromTouch();
		}

		// Orientation毎のマージンサイズ補正
		int requestedOrientation = 0;
		Rect margin;
		int currentWidth = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
		int currentHeight = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
		// The current configuration picks both the design size and which sides get a fixed margin;
		// any non-portrait value, including undefined, takes the landscape branch.
		if(_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			margin = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0,
					INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
		} else {
			// Landscape
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			margin = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP,
					0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);

			currentWidth = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
			currentHeight = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
		}

		//端末のOrientationを保存
		this.saveOrientation(_activity.getRequestedOrientation());

		//Orientationを強制指定
		_activity.setRequestedOrientation(requestedOrientation);

		// 描画領域サイズ取得
		int frameWidth = parentView.getWidth();
		int frameHeight = parentView.getHeight();

		// 広告領域サイズ縮小
		frameWidth -= (margin.left + margin.right);
		// The fixed margins are removed first, so scaling fits the box into what remains.
		frameHeight -= (margin.top + margin.bottom);

		// 画面サイズに合わせて拡大率を決定
		double scale;
		// The smaller ratio is chosen so the whole box fits. For example, a 1248x1920 portrait
		// content view gives a 1216x1920 frame with ratios 1216/608 = 2.0 and 1920/844 ≈ 2.27, so
		// scale is 2.0.
		if ((frameWidth / (currentWidth * 1.0)) < (frameHeight / (currentHeight * 1.0))) {
			scale = frameWidth / (currentWidth * 1.0);
		}
		else {
			scale = frameHeight / (currentHeight * 1.0);
		}

		// Margin が Postiveである事を前提にoffsetを計算
		// 左右方向
		int offsetWidthSize = frameWidth - ((int)(currentWidth * scale));

		// 上下方向
		int offsetHeightSize = frameHeight - ((int)(currentHeight * scale));

		// 縦横でのoffset補正
		int offsetWidth = offsetWidthSize / 2;
		// The leftover space is split evenly between opposite sides. Continuing the example, a
		// height of 844 * 2.0 = 1688 leaves 232, so top and bottom become 116 each, and the zero
		// width leftover keeps left and right at 24 and 8. An odd leftover loses one pixel to
		// integer division.
		int offsetHeight = offsetHeightSize / 2;
		margin.left += offsetWidth;
		margin.top += offsetHeight;
		margin.right += offsetWidth;
		margin.bottom += offsetHeight;

		// Layoutを開く
		openAdArea( 
				adContainerLayout, 
				margin,
				ValdelixConsts.AdModel.INTERSTITIAL, 
				adLocation, ValdelixConsts.AdVerticalAlign.TOP);
	}

		/**
		 * NativeInterstitialを表示する
		 * @param alpha 透過(0-100%) 0=透過なし,100=完全透過
		 * @param adLocation 広告位置
		 * @param imagePathUrl 画像サーバーのパスのメインURL
		 */
		public void openNative(final int alpha, final String adLocation, final String imagePathUrl) {

			// 初期化チェック
			if (!Utils.initCheck(_conttainer)) return;

			// activity駄目だった場合
			if (_activity == null) {
				this.callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				return;
			}

			// As in open, the popup and views must be built on the UI thread, and a failed init
			// check returns without a callback.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openMainNative(alpha, adLocation, imagePathUrl);
				}
			});
		}

		/**
		 * NativeInterstitialを表示する
		 * @param alpha 透過(0-100%) 0=透過なし,100=完全透過
		 * @param adLocation 広告位置
		 * @param imagePathUrl 画像サーバーのパスのメインURL
		 */
		public void openMainNative(int alpha, String adLocation, String imagePathUrl) {
			LogUtils.debug("########## openMainNative test ##########");

			// Popupを構築する
			LinearLayout layout = new LinearLayout(_activity);
			layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// 端末の描画領域サイズを取得する
			WindowManager manager = (WindowManager)_activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// These display metrics size both the popup and, further down, the frame that the ad
			// box is scaled into.
			int widthPixels = metrics.widthPixels;
			int heightPixels = metrics.heightPixels;
			Point size = new Point(0, 0);
			display.getRealSize(size);

			_popup = new PopupWindow(_activity);

			// 透過用LayoutはPopupよりも後に設定すること
			layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
			// A transparent background drawable keeps the popup window itself from adding color;
			// all dimming comes from adContainerLayout.
			_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			_popup.setContentView(layout);

			// Popupのサイズを画面サイズにする
			_popup.setWidth(widthPixels);
			_popup.setHeight(heightPixels);

			// showAsDropDown places the popup below its anchor; a y offset of minus the full
			// display height lifts it so it lies over the window rather than below it.
			_popup.showAsDropDown(_activity.getWindow().getDecorView(), 0, -heightPixels);

			// 透過処理をいれる
			if (alpha < 0) alpha = 0;
			if (alpha > 100) alpha = 100;

			// 全画面に覆いかぶさるViewを作成する
			RelativeLayout adContainerLayout = new RelativeLayout(_activity);

			// 透過率を設定する 10ごとに1割変化
			int scaledAlpha = (int)((100 - alpha) * 255 / 100.0);
			adContainerLayout.setBackgroundColor(Color.argb(scaledAlpha, 0, 0, 0));

			// 背景画面のクリックで閉じる
			adContainerLayout.setOnClickListener(new View.OnClickListener() {
				// Here _popup is the window holding the whole native ad, so dismissing it removes
				// the ad before close runs.
				public void onClick(View v) {
					LogUtils.debug("### Interstitial: closed by click");

					// ポップアップを閉じる
					if (_popup != null) {
						try {
							_popup.dismiss();
						}
						catch (IllegalArgumentException e) {
							// Do nothing
						}
						_popup = null;
					}

					// Interstitialを閉じる
					_thisInstance.close();
				}
			});

			adContainerLayout.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// back-key
					if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
						LogUtils.debug("### Interstitial: closed by back-key");

						// ポップアップを閉じる
						if (_popup != null) {
							try {
								_popup.dismiss();
							}
							catch (IllegalArgumentException e) {
								// Do nothing
							}
							_popup = null;
						}

						// Interstitialを閉じる
						_thisInstance.close();
					}
					return true;
				}
			});

			// 広告を表示する親ViewはPopupのレイアウト
			layout.addView(adContainerLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

			// Viewを表示する
			adContainerLayout.setVisibility(View.VISIBLE);
			adContainerLayout.setFocusable(true);
			adContainerLayout.setFocusableInTouchMode(true);
			if (!adContainerLayout.requestFocus()) {
				adContainerLayout.requestFocusFromTouch();
			}

			Configuration config = _activity.getResources().getConfiguration();
			// Rotations 180 and 270 mark the display as turned over, so the lock below uses the
			// reverse portrait or reverse landscape constant and keeps the screen as it is
			// currently shown. Rotations 0 and 90 use the normal constants, which openMain always
			// uses.
			int rotation = _activity.getWindowManager().getDefaultDisplay().getRotation();
			boolean reversed = false;
			switch (rotation) {
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				reversed = true;
				break;
			default:
				break;
			}

			// Orientation毎のマージンサイズ補正
			int requestedOrientation = 0;
			Rect margin;
			int currentWidth = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
			int currentHeight = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait
				requestedOrientation = reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				margin = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0,
						INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
			} else {
				// Landscape
				requestedOrientation = reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				margin = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP,
						0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);

				currentWidth = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
				currentHeight = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
			}

			//端末のOrientationを保存
			this.saveOrientation(_activity.getRequestedOrientation());

			//Orientationを強制指定
			_activity.setRequestedOrientation(requestedOrientation);

			// 描画領域サイズ取得 (the popup's size: its layout is not measured yet)
			int frameWidth = widthPixels;
			int frameHeight = heightPixels;

			// 広告領域サイズ縮小
			frameWidth -= (margin.left + margin.right);
			// From here the scale and centering steps match openMain, on the popup's size instead
			// of the content view.
			frameHeight -= (margin.top + margin.bottom);

			// 画面サイズに合わせて拡大率を決定
			double scale;
			if ((frameWidth / (currentWidth * 1.0)) < (frameHeight / (currentHeight * 1.0))) {
				scale = frameWidth / (currentWidth * 1.0);
			}
			else {
				scale = frameHeight / (currentHeight * 1.0);
			}

			// Margin が Postiveである事を前提にoffsetを計算
			// 左右方向
			int offsetWidthSize = frameWidth - ((int)(currentWidth * scale));

			// 上下方向
			int offsetHeightSize = frameHeight - ((int)(currentHeight * scale));

			// 縦横でのoffset補正
			int offsetWidth = offsetWidthSize / 2;
			int offsetHeight = offsetHeightSize / 2;
			margin.left += offsetWidth;
			margin.top += offsetHeight;
			margin.right += offsetWidth;
			margin.bottom += offsetHeight;

			// Layoutを開く
			openAdAreaNative(
					adContainerLayout,
					margin,
					ValdelixConsts.AdModel.INTERSTITIAL, 
					adLocation, ValdelixConsts.AdVerticalAlign.TOP, imagePathUrl);
		}

}
