package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * SDKの設定値. Set by ValdelixCore.start; the device id is made once and kept in the preferences.
 */
public class ValdelixSettings {

	private static Context context;
	private static String userId;

	static void set(Context appContext, String appUserId) {
		context = appContext.getApplicationContext();
		userId = appUserId;
	}

	/** The application context, null until ValdelixCore.start. */
	public static Context getContext() {
		return context;
	}

	public static SharedPreferences getPreferences() {
		return context.getSharedPreferences("valdelix", Context.MODE_PRIVATE);
	}

	public static String getUdid() {
		String udid = getPreferences().getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			getPreferences().edit().putString("udid", udid).apply();
		}
		return udid;
	}

	public static String getUserId() {
		return userId;
	}
}
