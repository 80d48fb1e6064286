/*
 * Shows an ad page for the recommend or reward SDK in a WebView, either inside a caller-supplied
 * layout or through ValdelixWebViewActivity. openAdArea posts to the UI thread, attaches this view
 * and a centered progress bar to the parent, then openWebView pushes the view onto a per-SDK stack
 * and waits on ValdelixMutex for SDK initialization. Once the SDK is ready, it builds a return URL
 * carrying the installed ad or app ids, wraps it in login parameters and loads the login URL.
 * openActivity builds the same login URL synchronously and hands it to an activity instead.
 * Visibility requests are held until setLoadComplete(true), and the isClosed flag set by
 * closeWithoutCallback stops any pending open step.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.apache.http.message.BasicNameValuePair;

/**
 * 広告表示用のWebViewです。<br>
 * SDKとアプリ側では、このViewを使用して広告の表示を行います。<br>
 */
public class ValdelixAdViewCore extends WebView {
	/**
	 * SDKタイプ.
	 */
	protected SdkType _sdkType;

	/**
	 * 親Activity.
	 */
	protected Activity _activity;

	/**
	 * イベント通知用リスナ.
	 */
	protected ValdelixListenerContainer _conttainer;

	/**
	 * レイアウトの表示状態を保持.
	 */
	private int mNowVisible = View.VISIBLE;

	/**
	 * 描画フラグ.
	 */
	private boolean loadComplete = false;

	/**
	 * バックキーでViewを閉じるかどうか.
	 */
	protected boolean _closeOnBackKey = false;
	/**
	 * フルスクリーン（オーバーレイ）表示かどうか
	 */
	protected boolean _isFullScreen = false;
	/**
	 * インタースティシャル表示かどうかのフラグ.
	 */
	protected boolean _isInterstital = false;

	/**
	 * 元のオリエンテーションを保持するための変数.
	 */
	protected Integer _orientation = null;


	/**
	 * AdViewのインスタンス
	 */
	protected ValdelixAdViewCore _thisInstance;
	/**
	 * ポップアップ画面
	 */
	protected PopupWindow _popup;


	/** プログレスバー */
	private ProgressBar pbar = null;
	/**
	 * Viewが閉じられたかどうかのフラグ.
	 */
	private boolean isClosed = false;

	/**
	 * コンストラクタ.
	 */
	public ValdelixAdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		super(activity);
		_sdkType = sdkType;
		_activity = activity;
		_conttainer = container;
		_thisInstance = this;
		// Calls the superclass directly so the view really starts hidden; the overridden
		// setVisibility would only record GONE in mNowVisible before loading completes, and
		// mNowVisible keeps its VISIBLE default for setNowVisibility to restore later.
		super.setVisibility(View.GONE);
	}

	/**
	 * イベント通知.
	 */
	public void callBackOnOpened() {
		// Every listener notification in this class is dropped without error when the constructor
		// was given no container.
		if (null != _conttainer) {
			LogUtils.debug("### ValdelixAdViewCore: call OnOpened()");
			_conttainer.OnOpened();
		}
	}

	/**
	 * イベント通知.
	 */
	protected void callBackOnFailedOpen(Throwable throwable) {
		if (null != _conttainer) {
			LogUtils.debug("### ValdelixAdViewCore: call OnFailedOpen()");
			_conttainer.OnFailedOpen(throwable);
		}
	}

	/**
	 * イベント通知.
	 */
	protected void callBackOnClosed() {
		if (null != _conttainer) {
			LogUtils.debug("### ValdelixAdViewCore: call OnClosed()");
			_conttainer.OnClosed();
		}
	}

	/**
	 * イベント通知.
	 */
	protected void callBackOnClosedWithError(int errorCode, String string) {
		if (null != _conttainer) {
			LogUtils.debug("### ValdelixAdViewCore: call OnClosedWithError()");
			_conttainer.OnClosedWithError(errorCode, string);
		}
	}

	/**
	 * イベント通知.
	 */
	public void callBackOnLoaded() {
		if (null != _conttainer) {
			LogUtils.debug("### ValdelixAdViewCore: call OnLoaded()");
			_conttainer.OnLoaded();
		}
	}

	/**
	 * イベント通知用のリスナーを取得する.
	 */
	public ValdelixListenerContainer getValdelixListenerContainer() {
		return _conttainer;
	}

	/**
	 * バックキー押下時のウィンドウクローズフラグを設定.
	 *
	 * @param flag
	 */
	protected void setCloseOnBackKey(boolean flag) {
		_closeOnBackKey = flag;
	}

	/**
	 * バックキー押下時のウィンドウクローズフラグを取得する.
	 *
	 * @return
	 */
	protected boolean getCloseOnBackKey() {
		return _closeOnBackKey;
	}

	/**
	 * フルスクリーン（オーバーレイ）表示を設定する.
	 *
	 * @param flag
	 */
	protected void setIsFullScreen(boolean flag) {
		this._isFullScreen = flag;
	}

	/**
	 * フルスクリーン（オーバーレイ）表示かどうかを取得する.
	 *
	 * @return フルスクリーン表示の場合はtrue、そうでない場合はfalse
	 */
	public boolean isFullScreen() {
		return this._isFullScreen;
	}

	/**
	 * インタースティシャル表示かどうかの設定を行います。
	 *
	 * @param flag
	 */
	protected void setIsInterstital(boolean flag) {
		this._isInterstital = flag;
	}

	/**
	 * インタースティシャル表示かどうかの設定値を取得します。
	 *
	 * @return
	 */
	public boolean isInterstital() {
		return this._isInterstital;
	}

	/**
	 * A horizontal range of zero tells the View scroll-bar logic there is no horizontal content,
	 * in line with the horizontal scroll bar that loadRequestURL disables.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key-down goes to the WebView as usual. On key-up the back key closes the view when
		// _closeOnBackKey is set; otherwise onKeyUp returns false so the key goes to the parent.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Only the back key is handled here. Every other key, and back when closing is not
		// enabled, returns false without calling the superclass, so the key-up is reported as
		// unhandled.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			LogUtils.debug("### ValdelixAdViewCore: backkey up");

			// Returning true after close() consumes the event, so the activity does not also see
			// this back press.
			if (getCloseOnBackKey()) {
				LogUtils.debug("### ValdelixAdViewCore: closed by backkey up");
				// バックキーの場合はCloseのイベントを通知する
				close();
				return true;
			}
			LogUtils.debug("### ValdelixAdViewCore: backkey up to parent");
		}

		return false;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Whenever focus is lost, the view makes itself focusable again and asks for focus back,
		// falling back to touch-mode focus when a plain request is refused. The superclass handler
		// is not invoked here.
		if (!gainFocus) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			if (!requestFocus()) {
				requestFocusFromTouch();
			}
		}
	}

	/**
	 * オリエンテーションを保存する.
	 *
	 * @param orientation
	 */
	protected void saveOrientation(Integer orientation) {
		this._orientation = orientation;
	}

	/**
	 * オーバーライド<br>
	 * 描画完了前は表示状態を保持するだけにするために上書き.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Before the load completes, the request is only recorded. For example,
		// setVisibility(VISIBLE) during loading leaves the view GONE from the constructor, and a
		// later setLoadComplete(true) followed by setNowVisibility() applies VISIBLE.
		if (loadComplete) {
			super.setVisibility(visibility);
		}
		// Recorded even when applied, so setNowVisibility always replays the most recent request.
		mNowVisible = visibility;
	}

	/**
	 * 描画完了フラグ.
	 * @param flag
	 */
	public void setLoadComplete(boolean flag){
		// Changing the flag does not itself apply the stored visibility; callers follow it with
		// setNowVisibility to show the result.
		this.loadComplete = flag;
	}

	/**
	 * 元の状態に戻す.
	 */
	public void setNowVisibility() {
		// Goes through the override, so it has an effect only once loadComplete is true.
		this.setVisibility(mNowVisible);
	}

	/**
	 * プログレスバーを設定する.
	 * @param pbar
	 */
	public void setProgressBar(ProgressBar pbar) {
		this.pbar = pbar;
	}

	/**
	 * プログレスバーを表示.
	 */
	public void setProgressBarVisible() {
		setProgressBarVisibility(View.VISIBLE);
	}

	/**
	 * プログレスバーを非表示.
	 */
	public void setProgressBarInvisible(){
		setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * プログレスバー表示切り替え.
	 * @param visible
	 */
	private void setProgressBarVisibility(int visible){
		// Until openAdAreaMain or openAdAreaMainNative stores a spinner, the show and hide calls
		// do nothing.
		if(pbar == null){
			return;
		}
		pbar.setVisibility(visible);
	}

	/**
	 * 自身のViewを一番手前に表示させる.
	 */
	public void bringAdViewToFront(){
		// Only full-screen views are raised. The view must be attached, because its parent is cast
		// and used without a null check.
		if (!this.isFullScreen()) {
			return;
		}
		((ViewGroup)this.getParent()).bringToFront();
		this.bringToFront();
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}
	}

	/**
	 * Viewを閉じてOnClosedを呼ぶ
	 */
	public void close() {
		LogUtils.debug("### ValdelixAdViewCore: close called");
		// Stack removal and orientation restore finish before OnClosed is sent, but the detach is
		// posted to the UI thread and may run after the callback.
		closeWithoutCallback();
		callBackOnClosed();
	}

	/**
	 * Viewを閉じるだけで、コールバックを呼ばない.
	 */
	public void closeWithoutCallback() {
		// Set first so any open step still waiting on the mutex or on a network result sees it and
		// stops. Nothing in this class clears it again, so a closed instance cannot be reopened.
		isClosed = true;

		// Undoes the push made by openWebView or openWebViewNative for this SDK type.
		ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);

		LogUtils.debug("### ValdelixAdViewCore: closeWithoutCallback called");

		// Restores the orientation only when saveOrientation stored one; a null value leaves the
		// activity's orientation as it is.
		if (null != _orientation) {
			_activity.setRequestedOrientation(_orientation);
		}
		ValdelixAdViewCore adView = this;

		// Viewの取り外しはUIスレッドで行う
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removes the view's parent container from the grandparent, rather than this view
				// from its parent. The progress layout that openAdAreaMain added beside the view
				// therefore goes away with it.
				ViewGroup container = ((ViewGroup)adView.getParent());
				ViewGroup containerParent = null;
				if(container != null){
					containerParent = ((ViewGroup)container.getParent());
					if(containerParent != null){
						containerParent.removeView(container);
					}
				}

				// An IllegalArgumentException from dismiss is ignored and the field is still
				// cleared, so a second close does not try to dismiss again.
				if (null != _popup) {
					try {
						_popup.dismiss();
					} catch (java.lang.IllegalArgumentException e) {}
					_popup = null;
				}
			}
		});

		// Runs right away on the calling thread after this view has left the stack, possibly
		// before the posted detach has run.
		ValdelixAdViewUtils.bringAdViewToFront();
	}

	/**
	 * 内部呼び出し用.(非同期)
	 * @param adModel
	 * @param adLocation
	 * @param vAlign(オーバーレイ時の垂直表示位置指定)
	 */
	public void openWebView(final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
		// In openWebView this handler is invoked only directly, from the mutex callback with a
		// Boolean true, so its response is unused and onFailure is not reached from this method.
		final ValdelixNetworkHandler appliListHandler  = new ValdelixNetworkHandler() {

			@Override
			public void onFailure(Throwable error) {
				callBackOnFailedOpen(error);

				// 失敗したらWebViewを閉じる
				closeWithoutCallback();
			}

			@Override
			public void onSuccess(Object response) {
				// 処理中にcloseされたら処理中断
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				AdModel fAdModel = adModel;
				List<BasicNameValuePair> params = null;

				String rturl = null;
				
				// The parameter builders return the query entries for the return page plus one
				// "url" entry that carries the page address.
				if (_sdkType == SdkType.SDK_RECOMMEND) {
					// レコメンド
					params = makeRecoomendUrl();
				}

				if (_sdkType == SdkType.SDK_REWARD) {
					// アプリウォール
					params = makeRewardUrl();
					// For reward, the ad model is dropped, so only the recommend path sends
					// ad_model.
					fAdModel = null;
				}

				// Takes the page address out of the list and removes its entry so it is not
				// repeated as a query parameter. Both builders add "url" last; for example,
				// [appli_id_list[]=3, url=P] leaves [appli_id_list[]=3] with rturl P.
				for (int i = 0; i < params.size(); i++) {
					BasicNameValuePair param = params.get(i);
					if (param.getName().equals("url")) {
						rturl = param.getValue();
						params.remove(i);
						break;
					}
				}

				// URLが設定されていない場合は開かない
				if (rturl == null) {
					LogUtils.debug("ValdelixAdViewCore: unset url");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				if(params == null) {
					// 基本パラメータの設定
					params = new ArrayList<BasicNameValuePair>();
				}
				if (!TextUtils.isEmpty(adLocation)) {
					params.add(new BasicNameValuePair("ad_location", adLocation));
				}
				if (fAdModel != null) {
					params.add(new BasicNameValuePair("ad_model", fAdModel.getAdModelString()));
				}
				if(vAlign != null) {
					params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
				}

				// 処理中にcloseされたら処理中断
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				LogUtils.debug("-- ValdelixAdViewCore call API --");
				LogUtils.debug("url      :" + rturl);
				LogUtils.debug("params   :" + params.toString());

				// 起動したURLを取得しておく
				StringBuilder urlPass = new StringBuilder(rturl);
				// Parameter names are appended as they are and values are escaped with Uri.encode.
				// For example, page P with is_sdk=1 and ad_location "top" becomes
				// "P?is_sdk=1&ad_location=top" after the trailing '&' is deleted. With no
				// parameters, only the '?' is deleted.
				urlPass.append("?");
				for (BasicNameValuePair param : params) {
					urlPass.append(param.getName()).append("=");
					urlPass.append(Uri.encode(param.getValue())).append("&");
				}
				urlPass.deleteCharAt(urlPass.length() - 1);

				LogUtils.debug("rturl    :" + urlPass);
				String rturl_enc = "";
				try {
					// Each value is escaped in the loop above, then the whole URL is encoded once so
					// it travels as a single value, e.g. "p?a=1&b=2" becomes "p%3Fa%3D1%26b%3D2".
					rturl_enc = URLEncoder.encode(urlPass.toString(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					LogUtils.printStackTrace(e);
				}

				LogUtils.debug("rturl-enc:" + rturl_enc);

				 String path = null;
				 
				// The login endpoint is chosen by SDK type. Any other type fails the open and
				// closes without OnClosed.
				if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
					path = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
				} else if(_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
					path = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
				} else {
					LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				String udid = ValdelixSettings.getUdid();
				String userId = ValdelixSettings.getUserId();
				// リクエストパラメータの作成
				List<BasicNameValuePair> fparameters = ValdelixSession.makeLoginParams(_sdkType, udid, userId, rturl_enc);
				// The encoded return URL is passed to makeLoginParams and is also appended here
				// under the name "rturl".
				fparameters.add(new BasicNameValuePair("rturl", rturl_enc));
				
				// URLの作成
				final String fLoginUrl = path;

				// Recorded here and consumed once by loadRequestURL, which disables the vertical
				// scroll bar for interstitials and then clears the flag.
				if (adModel == AdModel.INTERSTITIAL) {
					setIsInterstital(true);
				}else{
					setIsInterstital(false);
				}

				// loadRequestURL changes WebView settings and loads a URL, and Android requires
				// WebView calls on the UI thread; this handler may be running elsewhere.
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						loadRequestURL(fLoginUrl, fparameters);
					}
				});
			}
		};

		// 広告表示起動時の排他制御
		ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {

			@Override
			public void onFinish(boolean result) {
				// A false result is reported as VALDELIX_NEED_TO_INITIALIZE and the view is
				// closed without OnClosed, so only OnFailedOpen reaches the listener.
				if(result){
					// 処理中にcloseされたら処理中断
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
						return;
					}
					appliListHandler.onSuccess(result);
				}else{
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
				}
			}

			@Override
			public boolean check() {
				// The condition ValdelixMutex evaluates for this open; it is true once Utils
				// reports the SDK initialized.
				if(Utils.isSDKInitialized()){
					return true;
				}
				return false;
			}
		};

		// 広告表示時のスタック管理
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		// 排他制御を初期化処理と共有する
		ValdelixMutex.WaitFor(null, mutexCheckHandler);
	}


	/**
	 * 実際にURLからデータを取得し、webview表示する.
	 * @param url　
	 * @param params
	 */
	protected void loadRequestURL(String url, List<BasicNameValuePair> params){


		// A new ValdelixWebViewClient bound to the activity and listener container is installed on
		// every load, so page events reach the same listener as this view's callbacks.
		this.setWebViewClient(new ValdelixWebViewClient(_activity, _conttainer));
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollbarOverlay(true);

		this.setHorizontalScrollBarEnabled(false);
		// Because the flag is reset after use, a later load through this method keeps the vertical
		// scroll bar unless the flag is set again.
		if (isInterstital()) {
			this.setVerticalScrollBarEnabled(false);
			setIsInterstital(false);
		}

		BasicNameValuePair installAdIdList = null;

		// ソフトウェアレンダリングを使用
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


		// WebViewの設定初期化
		WebSettings webSettings = this.getSettings();
		// DBを有効化
		webSettings.setDatabaseEnabled(true);
		// ローカルストレージを有効化
		webSettings.setDomStorageEnabled(true);
		// JavaScriptを有効化
		webSettings.setJavaScriptEnabled(true);
		// JavaScriptで子Windowを開けるようにする
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// レイアウトアルゴリズムの設定
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// install_ad_id_listをマージする
		if(params != null){
			// Looks for an entry named install_ad_id_list whose value is a ';'-joined list,
			// removes it, and re-adds each non-empty piece as a repeated install_ad_id_list[]
			// parameter.
			for(BasicNameValuePair param: params){
				if(param.getName() == "install_ad_id_list"){
					installAdIdList = param;
				}
			}
			params.remove(installAdIdList);
		}

		if(installAdIdList != null){
			// For example, a value of "11;22;" adds install_ad_id_list[]=11 and
			// install_ad_id_list[]=22; the empty piece after the last ';' is skipped.
			for(String value: installAdIdList.getValue().split(";")){

				if(value == null || value.equals("")){
					continue;
				}
				if(params != null){
					params.add(new BasicNameValuePair("install_ad_id_list[]", value));
				}
			}
		}

		// ValdelixConnectionUtils builds the final request URL from the base URL and the remaining
		// parameters, and that URL is what the WebView loads.
		StringBuilder sb = ValdelixConnectionUtils.makeURL(url, false, params);
		LogUtils.debug("webview: " + new String(sb));

		// 実際にwebViewにロードに行く
		this.loadUrl(new String(sb));
	}

	/**
	 * adView表示用.(UIスレッドで実行)
	 * @param parent
	 * @param rect
	 * @param adLocation
	 * @param adModel
	 * @param vAlign(オーバーレイ時の垂直表示位置指定)
	 */
	public void openAdArea(final ViewGroup parent, final Rect rect, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign){
		// Posted to the UI thread because adding views and requesting focus must happen there; the
		// caller may be on any thread.
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				openAdAreaMain(parent, rect, adModel, adLocation, vAlign);
			}
		});
	}

	/**
	 * AdView表示用.
	 * @param parent
	 * @param rect
	 * @param adLocation
	 * @param adModel
	 * @param vAlign
	 */
	private void openAdAreaMain(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign){

		// A null rect means no margins, so the view fills the parent.
		if(rect == null){
			rect = new Rect(0, 0, 0, 0);
		}

		// マージンの設定
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;

		// WebViewをサイズ指定して貼り付け
		RelativeLayout.LayoutParams wvLayerParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The rect fields act as insets, not as a position and size. For example, Rect(10, 20, 10,
		// 0) leaves 10 px at left and right and 20 px at top, with the view stretched to fill the
		// rest.
		wvLayerParam.setMargins(left, top, right, bottom);

		parent.addView(this, wvLayerParam);
		// Raises the parent within its own parent, so the ad area draws above its siblings.
		parent.bringToFront();
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		// progressbarの追加
		RelativeLayout progressLayout = new RelativeLayout(this._activity);
		// The progress layout uses the same margins, so the centered spinner sits over the middle
		// of the ad area and not over the whole parent.
		parent.addView(progressLayout, wvLayerParam);

		ProgressBar pbar = new ProgressBar(
				this._activity, null, android.R.attr.progressBarStyle);

		pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams pararam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pararam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressLayout.addView(pbar, pararam);
		pbar.bringToFront();

		// Stored so that setProgressBarVisible and setProgressBarInvisible reach this spinner.
		this.setProgressBar(pbar);
		this.setProgressBarVisible();

		// 非同期でWebViewを表示
		openWebView(adModel, adLocation, vAlign);
	}

	// レコメンド用URL生成
	public static List<BasicNameValuePair> makeRecoomendUrl() {
		// Ids are first joined with ';' and then split again. For example, ["5", "", null, "7"]
		// becomes "5;7;" and then install_ad_id_list[]=5 and install_ad_id_list[]=7, followed by
		// is_sdk=1 and the url entry last. An id that itself contains ';' is split into separate
		// entries.
		String ad_id_list = "";
		String rturl = "";

		List<String> idList = RecommendNetworkCore.getInstalledAdidList();
		for (String ad_id : idList) {
			if ((ad_id != null) && (!ad_id.equals(""))) {
				ad_id_list = ad_id_list + ad_id + ";";
			}
		}

		rturl = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		if (!TextUtils.isEmpty(ad_id_list)) {
			String[] array = ad_id_list.split(";");
			for (String ad_id : array) {
				if ((ad_id != null) && (!ad_id.equals(""))) {
					params.add(new BasicNameValuePair("install_ad_id_list[]", ad_id));
				}
			}
		}
		params.add(new BasicNameValuePair("is_sdk", "1"));

		params.add(new BasicNameValuePair("url", rturl));

		return params;
	}

	// リワード用URL生成
	public static List<BasicNameValuePair> makeRewardUrl() {
		// Unlike the recommend builder, this adds no is_sdk entry and sends the ids as
		// appli_id_list[]. For example, ["3", "4"] gives appli_id_list[]=3 and appli_id_list[]=4,
		// then the url entry.
		String ad_id_list = "";
		String rturl = "";

		List<String> idList = RewardNetworkCore.getInstalledAppliIdList();
		for (int i = 0; i < idList.size(); i++) {
			String ad_id = idList.get(i);
			ad_id_list = ad_id_list + ad_id + ";";
		}
		//リワードの場合appli_idを持っていく
		rturl = ValdelixApiUrl.URL.REWARD_R3_APP_INDEX.getUrl();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		if (!TextUtils.isEmpty(ad_id_list)) {
			String[] array = ad_id_list.split(";");
			for (String ad_id : array) {
				if ((ad_id != null) && (!ad_id.equals(""))) {
					params.add(new BasicNameValuePair("appli_id_list[]", ad_id));
				}
			}
		}

		params.add(new BasicNameValuePair("url", rturl));

		return params;
	}

	/**
	 * ValdelixWebviewActivityを開き、アプリ内リンクのWebViewを開く.
	 *
	 * @param parent
	 * @param rect
	 * @param adModel
	 * @param adLocation
	 * @param vAlign(オーバーレイ時の垂直表示位置指定)
	 */
	public void openActivity(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign) {
		// Runs on the caller's thread without waiting for SDK initialization and without pushing
		// onto the ad view stack. The page is shown in ValdelixWebViewActivity, not in this view.
		List<BasicNameValuePair> params = null;
		String rturl = null;

		// 処理中にcloseされたら処理中断
		if (isClosed) {
			LogUtils.debug("ValdelixAdViewCore: already closed");
			return;
		}

		//ValdelixWebViewActivityを起動指定
		 Intent intent = new Intent(_activity, ValdelixWebViewActivity.class);
		 intent.setAction(Intent.ACTION_VIEW);
		 // With CLEAR_TOP and SINGLE_TOP, an existing ValdelixWebViewActivity in the task is
		 // reused and handed the new intent instead of another copy being stacked.
		 intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		//ValdelixWebViewActivityとの紐付け
		 int requestCode = ValdelixWorks.getRequestCode();
		 intent.putExtra("requestCode", requestCode);
		 // A shared-preference key derived from the request code through EncryptionUtils is
		 // removed before launch, so no value stored under it from an earlier use of this code
		 // remains.
		 String opened = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
		 Utils.removeSharedPreferenceData(opened);

		//WebViewのレスポンス用Listenerを削除し直し
		 ValdelixCore.deleteWebViewListener(requestCode);
		 ValdelixCore.setWebViewListener(requestCode, _conttainer);

		//buildのタイプに応じてパラメータのセット
		 intent.putExtra("sdktype", _sdkType.getTypeName());

		 if (_sdkType == SdkType.SDK_RECOMMEND) {
				// レコメンド
				params = makeRecoomendUrl();
		 }

		 if (_sdkType == SdkType.SDK_REWARD) {
				// アプリウォール
				params = makeRewardUrl();
				adModel = null;
		 }

		// The same url extraction as in openWebView. For reward, adModel was set to null above, so
		// ad_model is not sent.
		for (int i = 0; i < params.size(); i++) {
			BasicNameValuePair param = params.get(i);
			if (param.getName().equals("url")) {
				rturl = param.getValue();
				params.remove(i);
				break;
			}
		}

		// URLが設定されていない場合は開かない
		if (rturl == null) {
			LogUtils.debug("ValdelixAdViewCore: unset url");
			callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		if (!TextUtils.isEmpty(adLocation)) {
			params.add(new BasicNameValuePair("ad_location", adLocation));
		}
		if (adModel != null) {
			params.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
		}
		if(vAlign != null) {
			params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
		}

		// 処理中にcloseされたら処理中断
		if (isClosed) {
			LogUtils.debug("ValdelixAdViewCore: already closed");
			return;
		}

		LogUtils.debug("-- ValdelixAdViewCore call API --");
		LogUtils.debug("url      :" + rturl);
		LogUtils.debug("params   :" + params.toString());

		 BasicNameValuePair installAdIdList = null;

		// install_ad_id_listをマージする
		if(params != null){
			for(BasicNameValuePair param: params){
				if(param.getName() == "install_ad_id_list"){
					installAdIdList = param;
				}
			}
			params.remove(installAdIdList);
		}

		if(installAdIdList != null){
			for(String value: installAdIdList.getValue().split(";")){

				if(value == null || value.equals("")){
					continue;
				}
				if(params != null){
					params.add(new BasicNameValuePair("install_ad_id_list[]", value));
				}
				
			}
		}

		// 起動したURLを取得しておく
		StringBuilder urlPass = new StringBuilder(rturl);
		// The return URL is built the same way as in openWebView, then URL-encoded as a whole to
		// travel as the single rturl value.
		urlPass.append("?");
		for (BasicNameValuePair param : params) {
			urlPass.append(param.getName()).append("=");
			urlPass.append(Uri.encode(param.getValue())).append("&");
		}
		urlPass.deleteCharAt(urlPass.length() - 1);

		LogUtils.debug("rturl    :" + urlPass);
		String rturl_enc = "";
		try {
			rturl_enc = URLEncoder.encode(urlPass.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogUtils.printStackTrace(e);
		}

		LogUtils.debug("rturl-enc:" + rturl_enc);

		 String path = null;

		if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			path = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
		} else if(_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
			path = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
		} else {
			LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
			callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		String udid = ValdelixSettings.getUdid();
		String userId = ValdelixSettings.getUserId();
		// リクエストパラメータの作成
		List<BasicNameValuePair> fparameters = ValdelixSession.makeLoginParams(_sdkType, udid, userId, rturl_enc);
		fparameters.add(new BasicNameValuePair("rturl", rturl_enc));

		// URLの作成
		StringBuilder parm = ValdelixConnectionUtils.makeURL(path, false, fparameters);
		// The complete login URL goes to the activity as its "url" extra; this view loads nothing
		// itself in this path.
		intent.putExtra("url", new String(parm));

		LogUtils.debug("##### Start WebView Activity : " + new String(parm));

		//Activity起動
		_activity.startActivityForResult(intent, requestCode);
	}

	public void openAdAreaNative(final ViewGroup parent, final Rect rect, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final String url){
		// Posted to the UI thread for the same reason as openAdArea; the caller supplies the page
		// URL instead of having it built from the SDK's builders.
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				openAdAreaMainNative(parent, rect, adModel, adLocation, vAlign, url);
			}
		});
	}

	private void openAdAreaMainNative(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign, String url){

		if(rect == null){
			rect = new Rect(0, 0, 0, 0);
		}

		// マージンの設定
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;

		// WebViewをサイズ指定して貼り付け
		RelativeLayout.LayoutParams wvLayerParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		wvLayerParam.setMargins(left, top, right, bottom);

		parent.addView(this, wvLayerParam);
		parent.bringToFront();
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		// progressbarの追加
		RelativeLayout progressLayout = new RelativeLayout(this._activity);
		parent.addView(progressLayout, wvLayerParam);

		ProgressBar pbar = new ProgressBar(
				this._activity, null, android.R.attr.progressBarStyle);

		pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams pararam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pararam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressLayout.addView(pbar, pararam);
		pbar.bringToFront();

		this.setProgressBar(pbar);
		this.setProgressBarVisible();

		// Unlike openWebView, the interstitial flag is set here on the UI thread before the
		// session starts, ready for loadRequestURL to consume.
		if (adModel == AdModel.INTERSTITIAL) {
			setIsInterstital(true);
		}else{
			setIsInterstital(false);
		}

		// 非同期でWebViewを表示
		openWebViewNative(adModel, adLocation, vAlign, url);
	}

	/**
	 * Unlike openWebView, this starts an ValdelixSession once the SDK is ready and then loads the
	 * given url directly. Only ad_location, ad_model and vertical_align are appended, with no
	 * login URL or return URL.
	 */
	public void openWebViewNative(final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final String url) {

		// Here the handler receives the result of a ValdelixSession, so onFailure can run; it
		// reports OnFailedOpen and closes without OnClosed.
		final ValdelixNetworkHandler appliListHandler  = new ValdelixNetworkHandler() {

			@Override
			public void onFailure(Throwable error) {
				callBackOnFailedOpen(error);

				// 失敗したらWebViewを閉じる
				closeWithoutCallback();
			}

			@Override
			public void onSuccess(Object response) {


				// 処理中にcloseされたら処理中断
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				// A null url fails the open with VALDELIX_UNEXPECTED_ERROR and closes the view
				// without OnClosed.
				// URLが設定されていない場合は開かない
				if (url == null) {
					LogUtils.debug("ValdelixAdViewCore: unset url");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				// 基本パラメータの設定
				List<BasicNameValuePair> fParams = new ArrayList<BasicNameValuePair>();
				if (!TextUtils.isEmpty(adLocation)) {
					// ad_location is escaped with Uri.encode as it is added. The other two values
					// are added as they are.
					fParams.add(new BasicNameValuePair("ad_location", Uri.encode(adLocation)));
				}
				if (adModel != null) {
					fParams.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
				}
				if(vAlign != null) {
					fParams.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
				}

				// 処理中にcloseされたら処理中断
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				LogUtils.debug("-- ValdelixAdViewCore call API --");
				LogUtils.debug("url   :" + url);
				LogUtils.debug("params:" + fParams.toString());

				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// fParams holds only ad_location, ad_model and vertical_align, so the
						// install_ad_id_list merge in loadRequestURL finds nothing to expand here.
						loadRequestURL(url, fParams);
					}
				});
			}
		};

		// 広告表示起動時の排他制御
		ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {

			@Override
			public void onFinish(boolean result) {
				if(result){
					// 処理中にcloseされたら処理中断
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
						return;
					}

					// A new session is started for this SDK type only after initialization
					// succeeds and the view is still open; its result drives appliListHandler
					// above.
					ValdelixSession session = new ValdelixSession(_sdkType);
					session.startSession(appliListHandler);
				}else{
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
				}
			}

			@Override
			public boolean check() {
				// The same readiness condition as openWebView: the open waits in ValdelixMutex
				// until Utils reports the SDK initialized.
				if(Utils.isSDKInitialized()){
					return true;
				}
				return false;
			}
		};

		// 広告表示時のスタック管理
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		// 排他制御を初期化処理と共有する
		ValdelixMutex.WaitFor(null, mutexCheckHandler);
	}
}
