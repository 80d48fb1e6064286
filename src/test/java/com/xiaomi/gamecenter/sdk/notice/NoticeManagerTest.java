/*
 * Walks NoticeManager through a queue of two notices on a Robolectric activity. Each notice is an
 * AlertDialog holding a checkbox, and answering one shows the next. The listener hears
 * onNoticeShow for each dialog and onNoticeFinish once after the last, after which finishCallback
 * runs. The checkbox choice is stored in NoticeHelper per key and notice id. A second show with
 * the same key skips the notice that was ticked.
 */
package com.xiaomi.gamecenter.sdk.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeConfig;
import com.xiaomi.gamecenter.sdk.ui.notice.utils.NoticeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {
    /**
     * Records callback order. The finish entry also records currentNotice, so the test can see it
     * is already null when onNoticeFinish runs.
     */
    private final List<String> events = new ArrayList<>();

    private String answerShownNotice(boolean notAgain) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = String.valueOf(shadowOf(dialog).getTitle());
        ((CheckBox) shadowOf(dialog).getView()).setChecked(notAgain);
        // Clicking the positive button answers the dialog. Idling the main looper lets the manager
        // post and show the next notice before the caller reads the latest dialog again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    @Test
    public void queueShownOneAtATimeStatesStoredAndEndTold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeManager manager = new NoticeManager(activity);
        manager.noticeListener = new NoticeManager.NoticeListener() {
            @Override
            public void onNoticeShow() {
                events.add("show");
            }

            @Override
            public void onNoticeFinish() {
                events.add("finish current=" + manager.handler.currentNotice);
            }
        };
        manager.finishCallback = () -> events.add("done");
        List<NoticeConfig> notices = Arrays.asList(new NoticeConfig(1, "Maintenance", "Servers down at 2:00"),
                new NoticeConfig(2, "Event", "Double rewards"));

        manager.show("login", notices);
        assertEquals("Maintenance", answerShownNotice(true));
        // After the first answer, the handler has already moved on to notice 2 while its dialog
        // waits.
        assertEquals(2, manager.handler.currentNotice.getNoticeId());
        assertEquals("Event", answerShownNotice(false));
        assertEquals(Arrays.asList("show", "show", "finish current=null", "done"), events);
        assertNull(manager.handler.currentNoticeKey);
        // Notice 1, whose box was ticked, reads false; notice 2, left unticked, reads true. That
        // matches notice 1 being skipped on the next show below.
        assertFalse(NoticeHelper.getInstance().getShowState("login", 1));
        assertTrue(NoticeHelper.getInstance().getShowState("login", 2));

        // Next time the notice marked "do not show again" is left out.
        events.clear();
        manager.show("login", notices);
        assertEquals("Event", answerShownNotice(false));
        assertEquals(Arrays.asList("show", "finish current=null", "done"), events);
    }
}
