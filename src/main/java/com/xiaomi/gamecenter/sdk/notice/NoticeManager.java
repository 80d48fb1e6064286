/*
 * show keeps only the notices NoticeHelper still marks as shown and queues them. NoticeHandler
 * polls the head into a dialog, and that dialog's dismissal hands the notice, the checkbox state
 * and the rest of the queue to a NoticeStateListener. The constructor initialises NoticeHelper,
 * which getShowState needs before show runs.
 */
package com.xiaomi.gamecenter.sdk.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeConfig;
import com.xiaomi.gamecenter.sdk.ui.notice.utils.NoticeHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Shows a game's notices one at a time in dialogs, on the UI thread. A notice the user asked not
 * to see again is left out the next time.
 */
public class NoticeManager {
    public interface NoticeListener {
        void onNoticeShow();

        void onNoticeFinish();
    }

    public interface FinishCallback {
        void onFinish();
    }

    public NoticeListener noticeListener;
    public FinishCallback finishCallback;
    final NoticeHandler handler;

    public NoticeManager(Activity activity) {
        NoticeHelper.getInstance().init(activity);
        this.handler = new NoticeHandler(this, activity);
    }

    public void show(String noticeKey, List<NoticeConfig> notices) {
        Queue<NoticeConfig> queue = new LinkedList<>();
        for (NoticeConfig notice : notices) {
            if (NoticeHelper.getInstance().getShowState(noticeKey, notice.getNoticeId())) {
                queue.add(notice);
            }
        }
        // When the list is empty or every notice is suppressed, only finishCallback runs, if set,
        // and onNoticeShow is never called.
        if (queue.isEmpty()) {
            if (finishCallback != null) {
                finishCallback.onFinish();
            }
            return;
        }
        // The key is stored first because showNotices passes currentNoticeKey into the listener it
        // builds for each dialog.
        handler.currentNoticeKey = noticeKey;
        handler.showNotices(queue);
        if (noticeListener != null) {
            noticeListener.onNoticeShow();
        }
    }

    public static class NoticeHandler {
        final NoticeManager noticeManager;
        final Activity activity;
        String currentNoticeKey;
        NoticeConfig currentNotice;

        NoticeHandler(NoticeManager noticeManager, Activity activity) {
            this.noticeManager = noticeManager;
            this.activity = activity;
        }

        /**
         * Shows the head of the queue; its result shows the rest (NoticeStateListener).
         */
        void showNotices(Queue queue) {
            // The queue must be non-empty here, since a null head would fail at getTitle; show
            // returns early on an empty queue.
            final NoticeConfig notice = (NoticeConfig) queue.poll();
            final NoticeStateListener listener = new NoticeStateListener(this, currentNoticeKey, queue);
            final CheckBox notAgain = new CheckBox(activity);
            notAgain.setText("Do not show again");
            currentNotice = notice;
            // The OK button has no click listener and only dismisses, so OK, back and an outside
            // touch all end in onDismiss, the one place a result is reported.
            new AlertDialog.Builder(activity)
                    .setTitle(notice.getTitle())
                    .setMessage(notice.getContent())
                    .setView(notAgain)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The checkbox is read when the dialog closes, so it holds the state
                            // the user left it in.
                            listener.onConfigResult(notice, notAgain.isChecked());
                        }
                    })
                    .show();
        }
    }
}
