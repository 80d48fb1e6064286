/*
 * Reacts to a notice config result. It records whether that notice should show again, then either
 * shows the queued notices that remain or clears the handler's current notice and signals that the
 * sequence has finished. The queue is the same instance the constructor received, shared with the
 * handler.
 */
package com.xiaomi.gamecenter.sdk.notice;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeConfig;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.ui.notice.listener.NoticeConfigCallback;
import com.xiaomi.gamecenter.sdk.ui.notice.utils.NoticeHelper;

import java.util.Queue;

public class NoticeStateListener implements NoticeConfigCallback {
    public static ChangeQuickRedirect changeQuickRedirect;
    final NoticeManager.NoticeHandler handler;
    final String noticeKey;
    final Queue pendingQueue;

    NoticeStateListener(NoticeManager.NoticeHandler noticeHandler, String noticeKey, Queue queue) {
        this.handler = noticeHandler;
        this.noticeKey = noticeKey;
        this.pendingQueue = queue;
    }

    @Override
    public void onConfigResult(NoticeConfig noticeConfig, boolean checked) {
        if (!PatchProxy.proxy(new Object[]{noticeConfig, new Byte(checked ? (byte) 1 : 0)}, this, changeQuickRedirect, false, 843, new Class[]{NoticeConfig.class, Boolean.TYPE}, Void.TYPE).isSupported) {
            // Stores the negation of checked for this key and notice id, so checked true saves
            // false; noticeConfig must be non-null.
            NoticeHelper.getInstance().setShowState(this.noticeKey, noticeConfig.getNoticeId(), !checked);
            // The queue is checked only after the show state is saved, so the choice for the last
            // notice is kept before finishing.
            if (this.pendingQueue.size() > 0) {
                this.handler.showNotices(this.pendingQueue);
                if (this.handler.noticeManager.noticeListener != null) {
                    this.handler.noticeManager.noticeListener.onNoticeShow();
                }
            } else {
                // Current key and notice are cleared before any callback fires.
                this.handler.currentNoticeKey = null;
                this.handler.currentNotice = null;
                if (this.handler.noticeManager.noticeListener != null) {
                    this.handler.noticeManager.noticeListener.onNoticeFinish();
                }
                // Each callback is null-checked, and onNoticeFinish fires before
                // finishCallback.onFinish.
                if (this.handler.noticeManager.finishCallback != null) {
                    this.handler.noticeManager.finishCallback.onFinish();
                }
            }
        }
    }
}
