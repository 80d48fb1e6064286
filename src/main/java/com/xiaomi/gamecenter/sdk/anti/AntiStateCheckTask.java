/*
 * Acts on the listener's current anti-addiction state: a passed check triggers a report through
 * ReportDispatcher, and a failed check ends the game process.
 */
package com.xiaomi.gamecenter.sdk.anti;

import android.os.Process;

import com.xiaomi.gamecenter.sdk.anti.core.ReportDispatcher;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public class AntiStateCheckTask implements Runnable {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Supplies antiState, which is read when run executes, not when the task is built.
     */
    final AppAntiStateChangeListener listener;

    AntiStateCheckTask(AppAntiStateChangeListener appAntiStateChangeListener) {
        this.listener = appAntiStateChangeListener;
    }

    @Override
    public void run() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 355, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (this.listener.antiState.isPassed()) {
            // The dispatcher is called with a null argument on every passed check.
            ReportDispatcher.getInstance().report(null);
        } else {
            // The check failed: shut the SDK down and end the game process.
            MiAntiSDK.exit();
            Process.killProcess(Process.myPid());
        }
    }
}
