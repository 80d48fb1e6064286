/*
 * Exercises the anti-addiction loop and a direct MiAntiSDK.start against a
 * SDKConnection.StateService. The test edits the service's JSON user, device and game info between
 * steps. The loop runs on its own looper thread named after AntiLoopManager, so each step idles
 * that looper to run the queued check. It then prints whether the state changed, how many reports
 * are pending, and whether the process was recorded as killed.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.SDKConnection;
import com.xiaomi.gamecenter.sdk.anti.AntiLoopManager;
import com.xiaomi.gamecenter.sdk.anti.MiAntiConstants;
import com.xiaomi.gamecenter.sdk.anti.MiAntiSDK;
import com.xiaomi.gamecenter.sdk.anti.bean.UserInfo;
import com.xiaomi.gamecenter.sdk.anti.core.ReportDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The game's part: it starts the anti-addiction loop and the SDK against the game-center stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterExample {
    private static void idleAntiLoop() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Picks the loop's looper by thread name so other loopers are left alone.
            if (looper.getThread().getName().equals(AntiLoopManager.class.getSimpleName())) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        SDKConnection.StateService service = new SDKConnection.StateService();
        // The user starts as a minor and is later switched to an adult in place.
        service.userInfo = new JSONObject().put("fuid", "1001").put("isAdult", false).put("isVisitor", false);
        service.deviceInfo = new JSONObject().put("oaid", "oaid-1").put("ua", "robolectric");
        service.gameInfo = new JSONObject().put("appId", "app-1").put("isForceRealName", true);
        SDKConnection.service = service;

        System.out.println("== a minor logs in");
        AntiLoopManager loop = AntiLoopManager.getInstance();
        loop.setContext(app);
        loop.start();
        idleAntiLoop();

        System.out.println("== the player is verified as an adult; the game kicks the loop");
        // This edits the same JSONObject the service holds, so the next check reads the new value
        // without a new service.
        service.userInfo.put("isAdult", true);
        loop.kickLoop();
        idleAntiLoop();
        System.out.println("stateChanged=" + MiAntiConstants.stateChanged
                + " reports pending=" + ReportDispatcher.getInstance().pending.size()
                + " process killed=" + ShadowProcess.wasKilled(Process.myPid()));

        System.out.println("== another minor starts the SDK directly");
        UserInfo minor = new UserInfo("1002", "open-2", "session-2");
        minor.setAdult(false);
        MiAntiSDK.setUserInfo(minor);
        // start runs the check on the calling thread, as the assertions right after it in the
        // state check test show, so nothing needs idling before printing.
        MiAntiSDK.start(app.getPackageName());
        System.out.println("process killed=" + ShadowProcess.wasKilled(Process.myPid())
                + " reports pending=" + ReportDispatcher.getInstance().pending.size());
        loop.stopLoop();
        // Resets the static service set at the start of the test.
        SDKConnection.service = null;
    }
}
