/*
 * Tests AntiLoopManager, a singleton that asks SDKConnection.service for userAntiInfo and, as the
 * tests show, keeps a minor under a repeating MSG_LOOP check every LOOP_INTERVAL_MS on its own
 * handler. The service is an anonymous StateService that counts queries, with its user, device and
 * game JSON sections set in each test. The handler is read by reflection so the test can idle its
 * looper and inspect its queue. SDKConnection.service and both stateChanged flags are static and
 * outlive a test, so setUp resets them, and tearDown stops the loop and drops the service.
 */
package com.xiaomi.gamecenter.sdk.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.xiaomi.gamecenter.sdk.SDKConnection;
import com.xiaomi.gamecenter.sdk.anti.core.ReportDispatcher;
import com.xiaomi.gamecenter.sdk.anti.core.reporter.HeartBeatTimeReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AntiLoopManagerTest {
    private final AntiLoopManager loop = AntiLoopManager.getInstance();
    private final AtomicInteger queries = new AtomicInteger();
    private final SDKConnection.StateService service = new SDKConnection.StateService() {
        @Override
        public String userAntiInfo() throws RemoteException {
            queries.incrementAndGet();
            return super.userAntiInfo();
        }
    };
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        // The private handler field is read by reflection; its looper is what idle() runs and what
        // the scheduled-time check reads.
        Field field = AntiLoopManager.class.getDeclaredField("handler");
        field.setAccessible(true);
        handler = (Handler) field.get(loop);
        // The user is a minor by default; tests set isAdult to true to reach the adult path.
        service.userInfo = new JSONObject().put("fuid", "42").put("isAdult", false);
        service.deviceInfo = new JSONObject().put("oaid", "oaid-1");
        service.gameInfo = new JSONObject().put("appId", "2882303761").put("isForceRealName", true);
        SDKConnection.service = service;
        MiAntiConstants.stateChanged = false;
        HeartBeatTimeReporter.stateChanged = false;
        // The context must be set before start, because a state change restarts the SDK with this
        // application's package.
        loop.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        loop.stopLoop();
        SDKConnection.service = null;
    }

    private void idle() {
        shadowOf(handler.getLooper()).idle();
    }

    @Test
    public void minorArmsFiveMinuteLoopKickChecksAtOnceStopEnds() {
        // start queries once straight away and schedules MSG_LOOP exactly LOOP_INTERVAL_MS after
        // the current uptime.
        loop.start();
        idle();
        assertEquals(1, queries.get());
        assertTrue(handler.hasMessages(AntiLoopManager.MSG_LOOP));
        long due = shadowOf(handler.getLooper()).getNextScheduledTaskTime().toMillis();
        assertEquals(AntiLoopManager.LOOP_INTERVAL_MS, due - SystemClock.uptimeMillis());

        // kickLoop checks again at once, and an unchanged answer leaves stateChanged false.
        loop.kickLoop();
        idle();
        assertEquals(2, queries.get());
        assertFalse(MiAntiConstants.stateChanged);

        // stopLoop removes the pending MSG_LOOP, so nothing fires even after idling.
        loop.stopLoop();
        idle();
        assertFalse(handler.hasMessages(AntiLoopManager.MSG_LOOP));
    }

    @Test
    public void changedAnswerSetsFlagsAndRestartsSdkWithoutNextLoop() throws Exception {
        loop.start();
        // The dispatcher is a singleton whose queue may hold reports from earlier tests, so its
        // size is taken as a baseline.
        int reports = ReportDispatcher.getInstance().pending.size();
        // Stopping first means any MSG_LOOP found afterwards could only have come from the kick.
        loop.stopLoop();
        service.userInfo.put("isAdult", true);
        loop.kickLoop();
        idle();
        assertTrue(MiAntiConstants.stateChanged);
        // The SDK restarted with the application's package as the running package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), MiAntiSDK.runningPackage);
        // The restarted SDK checked the adult, who passed: one report, whose heartbeat took the
        // heartbeat's stateChanged flag (counting restarts at the change); no next loop.
        assertEquals(reports + 1, ReportDispatcher.getInstance().pending.size());
        assertFalse(HeartBeatTimeReporter.stateChanged);
        assertFalse(handler.hasMessages(AntiLoopManager.MSG_LOOP));
    }

    @Test
    public void adultMissingServiceOrMalformedAnswerArmNothing() throws Exception {
        // Each of these four starts must schedule nothing: an adult, a minor whose answer lacks
        // deviceInfo, a reply of cut-off JSON, and no service at all. A single idle at the end
        // would run any message one of them left.
        service.userInfo.put("isAdult", true);
        loop.start();
        service.userInfo.put("isAdult", false);
        service.deviceInfo = null;
        loop.start();
        SDKConnection.service = () -> "{\"userInfo\": ";
        loop.start();
        SDKConnection.service = null;
        loop.start();
        idle();
        assertFalse(handler.hasMessages(AntiLoopManager.MSG_LOOP));
    }

    @Test
    public void startDecidesOnTheUserOfThisLoginOnly() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        service.userInfo.put("isAdult", true);
        loop.start();
        // Starting the SDK after an adult's check doesn't kill the process.
        MiAntiSDK.start(pkg);
        MiAntiSDK.stop(pkg);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // A minor logs in next, and the service's answer lacks its device section.
        service.userInfo.put("isAdult", false);
        service.deviceInfo = null;
        int reports = ReportDispatcher.getInstance().pending.size();
        loop.start();
        MiAntiSDK.start(pkg);
        // Here MiAntiSDK.start kills the process and queues no report, so its decision follows the
        // latest start rather than the earlier adult.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(reports, ReportDispatcher.getInstance().pending.size());
    }
}
