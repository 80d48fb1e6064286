package com.xiaomi.gamecenter.sdk.ui.notice.listener;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeConfig;

/**
 * Result of showing one notice; checked is true when the user asked not to see it again.
 */
public interface NoticeConfigCallback {
    void onConfigResult(NoticeConfig noticeConfig, boolean checked);
}
