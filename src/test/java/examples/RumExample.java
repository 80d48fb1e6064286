/*
 * Starts RUM against a local server that serves the given config. It then keeps the device clock
 * and frame callbacks moving until three uploads arrive or 20 seconds pass. Once the SDK has
 * fetched its config, the loop enters a scene and starts the jank plugin. Afterwards it prints the
 * normal-exit record, lag lines from the debug log, the config requests, and the unzipped uploads
 * from their epi_infos part onwards.
 */
package examples;

import android.app.Application;

import com.netease.rum.Rum;
import com.netease.rum.RumStand;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.jank.JankProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import stubs.server.RumServer;

/** The game's part: set the ids, start RUM, report scenes and frames; prints what the back end got. */
@RunWith(RobolectricTestRunner.class)
public class RumExample {
    @Test
    public void run() throws Exception {
        File config = File.createTempFile("rum_config", ".json");
        // Small probe and upload periods are what let several uploads arrive within the loop
        // below.
        Files.write(config.toPath(), ("{\"epi\":{\"probe_interval\":3,\"upload_period\":3},"
                + "\"lag\":{\"lazy_interval\":0,\"jank_time\":200},\"unexpected_crash\":{\"enabled\":true}}").getBytes());
        RumServer server = new RumServer(config);
        // Points the SDK at the local server through the rum.host property.
        System.setProperty("rum.host", server.url());
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // the device's pid is this process's

        File base = new File(app.getExternalFilesDir(null), "ntUniSDK/base");
        base.mkdirs();
        new File(base, "rum_debug_log").createNewFile(); // debug log on: rum_debug_logcat
        Rum rum = Rum.sharedInstance();
        // The id pairs are all set before init_rum is called.
        rum.make_rum_pair("project", "g37");
        rum.make_rum_pair("app_key", "example-key");
        rum.make_rum_pair("uid", "player-1");
        System.out.println("init_rum -> " + rum.init_rum(app));
        long end = System.currentTimeMillis() + 20000;
        boolean entered = false;
        // Stops at three uploads or at the deadline, whichever comes first.
        while (System.currentTimeMillis() < end && server.uploads.size() < 3) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // the device clock runs on
            // Waiting for the first config request puts the scene and jank calls after the SDK has
            // asked for its config. The 500 ms sleep adds time after that request.
            if (!entered && !server.configRequests.isEmpty()) {
                Thread.sleep(500);
                rum.enter_scene("battle");
                rum.loaded_scene("battle");
                JankProxy.getInstance().invokeFunc("start", null);
                // cycleCount sets how much work jankMethod does. The lag monitor's output is
                // picked out of the debug log afterwards.
                JankProxy.getInstance().invokeFunc("jankMethod", "{\"cycleCount\":\"400000\"}");
                entered = true;
            }
            // One frame callback per 16 ms pass, roughly 62 frames a second.
            NativeInterface.getInstance().frameCallback();
            Thread.sleep(16);
        }
        rum.leave_scene("battle");
        rum.setNormalExit();
        System.out.println("exit record: " + new String(Files.readAllBytes(new File(app.getFilesDir(), "RumCheckNormalExit.txt").toPath())));
        for (String line : Files.readAllLines(new File(base, "rum_debug_logcat").toPath())) {
            if (line.contains("handleJankStackBackTrace")) System.out.println("lag monitor: " + line);
        }
        System.out.println("config requests: " + server.configRequests);
        for (RumServer.Upload up : server.uploads) {
            System.out.println("upload " + up.fileName + " fields=" + up.fields);
            for (Map.Entry<String, String> e : RumStand.unzip(up.file).entrySet()) {
                // Prints from epi_infos onwards, or from the start when indexOf gives -1, capped
                // at 300 characters.
                String text = e.getValue().substring(Math.max(0, e.getValue().indexOf("epi_infos")));
                System.out.println("  " + e.getKey() + ": " + text.substring(0, Math.min(300, text.length())));
            }
        }
        server.stop();
    }
}
