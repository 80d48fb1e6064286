package com.xiaomi.gamecenter.sdk.ui.notice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores, per notice key and notice id, whether a notice is shown again.
 */
public class NoticeHelper {
    private static final NoticeHelper INSTANCE = new NoticeHelper();
    private SharedPreferences preferences;

    private NoticeHelper() {
    }

    public static NoticeHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences("mi_notice_state", Context.MODE_PRIVATE);
        }
    }

    public synchronized void setShowState(String noticeKey, long noticeId, boolean show) {
        preferences.edit().putBoolean(noticeKey + "_" + noticeId, show).apply();
    }

    /**
     * True unless the notice was stored as not to be shown again.
     */
    public synchronized boolean getShowState(String noticeKey, long noticeId) {
        return preferences.getBoolean(noticeKey + "_" + noticeId, true);
    }
}
