/*
 * Immutable notice value. NoticeManager shows the title and content, and NoticeHelper keys the
 * do-not-show state by noticeKey plus id.
 */
package com.xiaomi.gamecenter.sdk.protocol.result;

/**
 * One notice as the server configures it.
 */
public class NoticeConfig {
    private final long noticeId;
    private final String title;
    private final String content;

    public NoticeConfig(long noticeId, String title, String content) {
        this.noticeId = noticeId;
        this.title = title;
        this.content = content;
    }

    public long getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
