package jp.valdelix.sdk.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 広告サーバーとのセッション (ログイン).
 */
public class ValdelixSession {

	private final SdkType sdkType;

	public ValdelixSession(SdkType sdkType) {
		this.sdkType = sdkType;
	}

	/**
	 * Login parameters: the SDK, the device's udid and the app's user id. A page login sends
	 * its return URL as "rturl" next to these; without one (rturlEnc null) the server is asked
	 * for the session as JSON.
	 */
	public static List<BasicNameValuePair> makeLoginParams(SdkType sdkType, String udid, String userId, String rturlEnc) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sdk_type", sdkType.getTypeName()));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("user_id", userId));
		if (rturlEnc == null) {
			params.add(new BasicNameValuePair("format", "json"));
		}
		return params;
	}

	/**
	 * Logs in to the ad server on a thread of its own. The session's JSON goes to
	 * handler.onSuccess, after the SDK's advertised apps in it ("apps") are kept for
	 * Utils.getInstalledIds; an HTTP error or a body that is not JSON goes to handler.onFailure.
	 */
	public void startSession(final ValdelixNetworkHandler handler) {
		String path = (sdkType == SdkType.SDK_REWARD ? ValdelixApiUrl.URL.REWARD_RA1_LOGIN : ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN).getUrl();
		List<BasicNameValuePair> params = makeLoginParams(sdkType, ValdelixSettings.getUdid(), ValdelixSettings.getUserId(), null);
		final String url = ValdelixConnectionUtils.makeURL(path, true, params).toString();

		final ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject json) {
				JSONArray apps = json.optJSONArray("apps");
				if (apps != null) {
					ValdelixSettings.getPreferences().edit().putString(sdkType.getTypeName() + "_apps", apps.toString()).apply();
				}
				handler.onSuccess(json);
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				handler.onFailure(error);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					int status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
					connection.disconnect();
					if (status < 400) {
						responseHandler.sendSuccessMessage(body);
					} else {
						responseHandler.sendFailureMessage(new ValdelixException("HTTP " + status), body);
					}
				} catch (IOException e) {
					responseHandler.sendFailureMessage(e, e.toString());
				}
			}
		}).start();
	}
}
