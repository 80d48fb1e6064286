package examples;

import android.app.Application;

import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.server.RumServer;

/** The game's part: set the ids, start RUM, report scenes and frames; prints what the back end got. */
@RunWith(RobolectricTestRunner.class)
public class RumExample {
    @Test
    public void run() throws Exception {
        File config = File.createTempFile("rum_config", ".json");
        Files.write(config.toPath(), ("{\"epi\":{\"probe_interval\":3,\"upload_period\":3},"
                + "\"lag\":{\"lazy_interval\":0,\"jank_time\":20},\"unexpected_crash\":{\"enabled\":true}}").getBytes());
        RumServer server = new RumServer(config);
        System.setProperty("rum.host", server.url());
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // the device's pid is this process's

        Rum rum = Rum.sharedInstance();
        rum.make_rum_pair("project", "g37");
        rum.make_rum_pair("app_key", "example-key");
        rum.make_rum_pair("is_oversea", "0");
        rum.make_rum_pair("uid", "player-1");
        System.out.println("init_rum -> " + rum.init_rum(app));
        long end = System.currentTimeMillis() + 20000;
        boolean entered = false;
        while (System.currentTimeMillis() < end && server.uploads.size() < 3) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // the device clock runs on
            if (!entered && !server.configRequests.isEmpty()) {
                Thread.sleep(500);
                rum.enter_scene("battle");
                rum.loaded_scene("battle");
                entered = true;
            }
            NativeInterface.getInstance().frameCallback();
            Thread.sleep(16);
        }
        rum.leave_scene("battle");
        System.out.println("config requests: " + server.configRequests);
        for (RumServer.Upload up : server.uploads) {
            System.out.println("upload " + up.fileName + " fields=" + up.fields);
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(up.file))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String text = new String(zin.readAllBytes());
                    if (text.contains("epi_infos")) text = text.substring(text.indexOf("epi_infos"));
                    System.out.println("  " + e.getName() + ": " + text.substring(0, Math.min(300, text.length())));
                }
            }
        }
        server.stop();
    }
}
