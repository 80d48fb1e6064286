package jp.valdelix.sdk.common.util;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK共通処理.
 */
public class Utils {

	/** true once ValdelixCore.start has run. */
	public static boolean isSDKInitialized() {
		return ValdelixSettings.getContext() != null;
	}

	/** false, after telling the listener OnFailedOpen(VALDELIX_NEED_TO_INITIALIZE), before ValdelixCore.start. */
	public static boolean initCheck(ValdelixListenerContainer listener) {
		if (isSDKInitialized()) {
			return true;
		}
		LogUtils.debug("### Utils: SDK is not initialized");
		if (listener != null) {
			listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		}
		return false;
	}

	public static void removeSharedPreferenceData(String key) {
		ValdelixSettings.getPreferences().edit().remove(key).apply();
	}

	/**
	 * Ids of the SDK's advertised apps (kept by ValdelixSession from the ad server's "apps",
	 * each {"id", "package"}) whose package is installed on this device.
	 */
	public static List<String> getInstalledIds(SdkType sdkType) {
		List<String> ids = new ArrayList<String>();
		PackageManager pm = ValdelixSettings.getContext().getPackageManager();
		try {
			JSONArray apps = new JSONArray(ValdelixSettings.getPreferences().getString(sdkType.getTypeName() + "_apps", "[]"));
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				try {
					pm.getPackageInfo(app.getString("package"), 0);
					ids.add(app.getString("id"));
				} catch (PackageManager.NameNotFoundException e) {
					// not installed
				}
			}
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		}
		return ids;
	}
}
