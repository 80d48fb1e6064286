/*
 * Drives the anti-addiction state check through MiAntiSDK.start and asserts what each outcome
 * leaves behind. A passing user adds one entry to the ReportDispatcher pending list and keeps the
 * running package. A failing one clears the running package and the listener state and records a
 * kill of the process. startWith sets the user and anti type before each start, so the check
 * always sees that order. The hook changeQuickRedirect is static state shared by all tests, which
 * is why tearDown resets it.
 */
package com.xiaomi.gamecenter.sdk.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.xiaomi.gamecenter.sdk.anti.bean.GameInfo;
import com.xiaomi.gamecenter.sdk.anti.bean.UserInfo;
import com.xiaomi.gamecenter.sdk.anti.core.ReportDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiStateCheckTaskTest {
    /**
     * This is the singleton's own list, shared across tests, so assertions compare sizes against a
     * snapshot taken first rather than against zero.
     */
    private final List<?> reports = ReportDispatcher.getInstance().pending;

    private static void startWith(boolean adult, boolean visitor, boolean forceRealName) {
        UserInfo user = new UserInfo("42", "open-1", "session-1");
        user.setAdult(adult);
        user.setVisitor(visitor);
        MiAntiSDK.setUserInfo(user);
        // The anti type comes from a GameInfo built with the forceRealName flag. The second test
        // shows that with it set a visitor adult fails, and without it the same visitor passes.
        MiAntiSDK.setAntiType(new GameInfo("app", "game.pkg", forceRealName, false).getAntiType());
        MiAntiSDK.start("game.pkg");
    }

    @After
    public void tearDown() {
        AntiStateCheckTask.changeQuickRedirect = null;
    }

    // Process.killProcess under Robolectric only records the pid (ShadowProcess.wasKilled).
    @Test
    public void passedStateReportsFailedStateShutsDownAndKills() {
        int before = reports.size();
        startWith(true, false, true);
        assertEquals(before + 1, reports.size());
        assertEquals("game.pkg", MiAntiSDK.runningPackage);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // A minor with no forced real name fails the check. The count staying at before + 1 shows
        // a failed check queues no report.
        startWith(false, false, false);
        assertNull(MiAntiSDK.runningPackage);
        assertNull(MiAntiSDK.listener.antiState);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(before + 1, reports.size());
    }

    @Test
    public void visitorFailsWhereRealNameIsForcedAndUnknownUserFails() {
        startWith(true, true, false);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        startWith(true, true, true);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clearing the recorded kills makes the next assertion depend only on the bare start call
        // below.
        ShadowProcess.clearKilledProcesses();
        MiAntiSDK.start("game.pkg"); // the failed check cleared the user
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void hotPatchAnswersInsteadOfBodyAndNoPatchRunsBody() {
        int[] calls = {0};
        // Any set redirect answers in place of the check body. That is why the failing minor below
        // neither kills the process nor clears the running package.
        AntiStateCheckTask.changeQuickRedirect = (thiz, methodId, args) -> {
            calls[0]++;
            assertEquals(355, methodId);
            assertTrue(thiz instanceof AntiStateCheckTask);
            return null;
        };
        startWith(false, false, false);
        assertEquals(1, calls[0]);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("game.pkg", MiAntiSDK.runningPackage);

        // With the hook removed, the same minor runs the real body. calls stays at 1 because the
        // lambda is no longer reached.
        AntiStateCheckTask.changeQuickRedirect = null;
        startWith(false, false, false);
        assertEquals(1, calls[0]);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
