/*
 * Stores app settings and identity strings in the default SharedPreferences of the current
 * Activity, and holds four launch strings in memory only. The constructor or initialize must set
 * the shared static activity before any get or set call. After terminate, or before initialize,
 * setters skip the write and getters return a fallback (0, 1.0f or an empty string). Each public
 * setter clamps its value or passes it through to a private typed helper, which commits the value
 * and logs the key with the value, masking the token.
 */
package com.obririx.sys;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class SystemData
{
	private static final String SYSDATA_UNIQUE_ID      = "SYSDATA_UNIQUE_ID";
	private static final String SYSDATA_TOKEN          = "SYSDATA_TOKEN";
	private static final String SYSDATA_SOUND_OFF      = "SYSDATA_SOUND_OFF";
    private static final String SYSDATA_BGM_VOLUME     = "SYSDATA_BGM_VOLUME";
    private static final String SYSDATA_SE_VOLUME      = "SYSDATA_SE_VOLUME";
    private static final String SYSDATA_INFO_DIALOG    = "SYSDATA_INFO_DIALOG";
    private static final String SYSDATA_CURRENCY       = "SYSDATA_CURRENCY";
    private static final String SYSDATA_LANGUAGE       = "SYSDATA_LANGUAGE";
    private static final String SYSDATA_ERROR_URL      = "SYSDATA_ERROR_URL";
    private static final String SYSDATA_PROLOGUE       = "SYSDATA_PROLOGUE";
    private static final String SYSDATA_INITIAL_CURRENCY = "SYSDATA_INITIAL_CURRENCY";

	/**
	 * Static, so every instance shares one activity; null means preferences cannot be reached.
	 */
	static Activity m_activity = null;
	static DisplayMetrics m_metrics = null;
	/**
	 * These four launch values are never persisted, start empty, are lost when the process ends,
	 * and are stored as given, null included.
	 */
	private static String m_schemeParam = "";
	private static String m_adxId = "";
	private static String m_initializeUrl = "";
	private static String m_deepParam = "";

	public SystemData(Activity activity) {
		Logger.e("ACTIVITY : "+activity);
		initialize(activity);
		return;
	}

	/**
	 * Replaces the shared activity for all instances, so a second call with another activity
	 * redirects every reader and writer.
	 */
	public void initialize(Activity activity) {
		m_activity = activity;
		m_metrics = new DisplayMetrics();
		Logger.e("ACTIVITY : "+m_activity);

		return;
	}

    /**
     * After this call, each preference helper logs and falls back until initialize is called
     * again.
     */
    public void terminate() {
		m_activity = null;
		m_metrics = null;

		return;
	}
	
    public String getScheme() {
    	return m_schemeParam;
    }

    public void setScheme(String param) {
    	m_schemeParam = param;
    }
    
    public String getAdxId() {
    	return m_adxId;
    }

    public void setAdxId(String param) {
    	m_adxId = param;
    }

    public String getInitializeUrl() {
        return m_initializeUrl;
    }

    public void setInitializeUrl(String param) {
        m_initializeUrl = param;
    }

    public String getDeepParam() {
        return m_deepParam;
    }

    public void setDeepParam(String param) {
        m_deepParam = param;
    }
    
	public final int stopAdx(){
		return 0;
	}

	public final int stopApp() {
		return 0;
	}

	public  final int stopFox() {
		return 0;
	}

	public void setUserId(String value) {
		setStringValue(SYSDATA_UNIQUE_ID, value);
    }
	
	public final String getUserId() {
		return getStringValue(SYSDATA_UNIQUE_ID);
	}

    public void setUserToken(String value) {
        setStringValue(SYSDATA_TOKEN, value);
    }

	public final String getUserToken() {
        return getStringValue(SYSDATA_TOKEN);
    }

    /**
     * Clamps to 0 or 1, so -3 is stored as 0 and 5 as 1; an unset key reads as 0, which
     * getSoundOff reports as false.
     */
    public void setSoundOff(int value) {
    	if (value < 0) {
    		value = 0;
    	}else if (1 < value) {
    		value = 1;
    	}
    	setIntValue(SYSDATA_SOUND_OFF, value);
    }

	public final boolean getSoundOff() {
		return (getIntValue(SYSDATA_SOUND_OFF)!=0);
	}

    /**
     * Clamps to the range 0 to 1, so 1.7 is stored as 1.0; NaN fails both comparisons and is
     * stored unchanged; an unset key reads back as 1.0.
     */
    public void setBgmVolume(float value) {
        if (value < 0.0f) {
            value = 0.0f;
        }else if (1.0f < value) {
            value = 1.0f;
        }
        setFloatValue(SYSDATA_BGM_VOLUME, value);
    }

    public final float getBgmVolume() {
        return getFloatValue(SYSDATA_BGM_VOLUME);
    }

    /**
     * Same clamping and 1.0 default as the background music volume.
     */
    public void setSeVolume(float value) {
        if (value < 0.0f) {
            value = 0.0f;
        }else if (1.0f < value) {
            value = 1.0f;
        }
        setFloatValue(SYSDATA_SE_VOLUME, value);
    }

    public final float getSeVolume() {
        return getFloatValue(SYSDATA_SE_VOLUME);
    }

    public void setInfoDialog(int value) {
    	setIntValue(SYSDATA_INFO_DIALOG, value);
    }

	public final int getInfoDialog() {
		return getIntValue(SYSDATA_INFO_DIALOG);
	}

    public void setCurrency(String value) {
        setStringValue(SYSDATA_CURRENCY, value);
    }

    public final String getCurrency() {
        return getStringValue(SYSDATA_CURRENCY);
    }

    public void setInitialCurrency(String value) {
        setStringValue(SYSDATA_INITIAL_CURRENCY, value);
    }

    public final String getInitialCurrency() {
        return getStringValue(SYSDATA_INITIAL_CURRENCY);
    }

    /**
     * Stores the default locale's language code at the time of the call, such as "en"; a later
     * locale change is not seen until this runs again.
     */
    public void setLanguage() {
        String strLanguage = Locale.getDefault().getLanguage();
        setStringValue(SYSDATA_LANGUAGE, strLanguage);
    }

    public final String getLanguage() {
        return getStringValue(SYSDATA_LANGUAGE);
    }

    public void setPrologue(int value) {
        setIntValue(SYSDATA_PROLOGUE, value);
    }

    public final int getPrologue() {
        return getIntValue(SYSDATA_PROLOGUE);
    }

    /**
     * Writes an empty string, which getStringValue cannot tell apart from a key that was never
     * set.
     */
    public void resetErrorUrl() {
        setStringValue(SYSDATA_ERROR_URL, "");
    }

    /**
     * Needs initialize first: it has no null check on the activity, so it throws
     * NullPointerException when the activity is null.
     */
    public long getSerial() {
		UserManager m_userManager = (UserManager) m_activity.getSystemService(Context.USER_SERVICE);

		return m_userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
	}

    /**
     * commit writes synchronously, so the caller blocks until the single key is saved.
     */
    private void setIntValue(String key, int value){
    	if (m_activity == null) {
    		Logger.e("Activity is Null.");
    		return;
    	}
    	SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_activity);
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putInt(key, value);
        editor.commit();
        Logger.e("SET "+key+" -> "+value);
    }

    /**
     * Returns 0 both for a missing key and when there is no activity, so callers cannot tell these
     * cases apart.
     */
    private int getIntValue(String key) {
    	if (m_activity == null) {
    		Logger.e("Activity is Null.");
    		return 0;
    	}
    	SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_activity);
    	int value = sharedpref.getInt(key, 0);

        Logger.e("GET "+key+" -> "+value);

        return value;
    }

    private void setFloatValue(String key, float value){
    	if (m_activity == null) {
    		Logger.e("Activity is Null.");
    		return;
    	}
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_activity);
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putFloat(key, value);
        editor.commit();
        Logger.e("SET "+key+" -> "+value);
    }

    /**
     * Falls back to 1.0 in both cases, so unset volumes mean full volume.
     */
    private float getFloatValue(String key) {
        if (m_activity == null) {
            Logger.e("Activity is Null.");
            return 1.0f;
        }
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_activity);
        float value = sharedpref.getFloat(key, 1.0f);

        Logger.e("GET "+key+" -> "+value);

        return value;
    }

    private void setStringValue(String key, String value){
    	if (m_activity == null) {
    		Logger.e("Activity is Null.");
    		return;
    	}
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_activity);
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putString(key, value);
        editor.commit();
        // the user token is never written to the log
        Logger.e("SET "+key+" -> "+(SYSDATA_TOKEN.equals(key) ? "***" : value));
    }

    /**
     * Returns an empty string for a missing key or when there is no activity, and masks the token
     * in the log just as the setter does.
     */
    final private String getStringValue(String key) {
        if (m_activity == null) {
            Logger.e("Activity is Null.");
            return "";
        }
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_activity);
        String value = sharedpref.getString(key, "");

        Logger.e("GET "+key+" -> "+(SYSDATA_TOKEN.equals(key) ? "***" : value));

        return value;
    }
}
