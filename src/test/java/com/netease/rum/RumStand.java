package com.netease.rum;

import android.content.Context;

import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.util.Util;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.server.RumServer;

/** Test helper: one RUM start per test JVM (RUM is a process-wide singleton) against the stand-in back end. */
public class RumStand {
    public static RumServer server;
    public static File config;
    /** Where the debug log of this run goes. */
    public static File logDir;

    /**
     * Before the one start, the device holds what an earlier run left: a period folder, an exit
     * record of a run that died in the foreground, and the debug-log markers.
     */
    public static synchronized void start(Context app) throws Exception {
        if (server != null) {
            // Robolectric empties background loopers' queues after each test: post again the
            // period ticks it dropped.
            TimeHandler.getInstance().sendEmptyMessageDelayed(2, 3000);
            TimeHandler.getInstance().sendEmptyMessageDelayed(3, 3001);
            // It also deleted the first test's folders, which the device keeps (the debug log is there).
            logDir.mkdirs();
            debugMarkers(Rum.sContext);
            return;
        }
        config = File.createTempFile("rum_config", ".json");
        Files.write(config.toPath(), ("{\"epi\":{\"probe_interval\":3,\"upload_period\":3},"
                + "\"lag\":{\"lazy_interval\":0,\"jank_time\":200},\"unexpected_crash\":{\"enabled\":true}}").getBytes());
        server = new RumServer(config);
        System.setProperty("rum.host", server.url());
        Const.URL.setURL(false);
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // the device's pid is this process's
        Rum.sharedInstance().make_rum_pair("project", "g1");
        Rum.sharedInstance().make_rum_pair("app_key", "k1");
        Util.str2File("{\"transid\":\"left-over\"}", app.getCacheDir() + "/rum/rum_context_000000001_1", "app.perf", true);
        Util.str2File("{\"startTime\":\"2026-01-01 10:00:00 +0000\",\"isAppForeground\":true,\"exitType\":0,\"lasttime\":"
                + (System.currentTimeMillis() - 60000) + ",\"power\":0.5,\"transId\":\"prev-run\",\"pid\":1}",
                app.getFilesDir().getPath(), "RumCheckNormalExit.txt", true);
        debugMarkers(app);
        logDir = new File(app.getExternalFilesDir(null), "ntUniSDK/base");
        Rum.sharedInstance().init_rum(app);
    }

    private static void debugMarkers(Context app) {
        File base = new File(app.getExternalFilesDir(null), "ntUniSDK/base");
        Util.str2File("on", base.getPath(), "rum_debug_log", true);
        Util.str2File("on", base.getPath(), "copy_zip_debug_log", true);
    }

    /**
     * Runs the device clock and the game's frames until done, for at most ms of the device's clock
     * (which drives RUM's periods) and at least as long in real time: a slow machine waits longer.
     */
    public static boolean pump(long ms, BooleanSupplier done) throws InterruptedException {
        for (long clock = 0; clock < ms; clock += 20) {
            if (done.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            NativeInterface.getInstance().frameCallback();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    public static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) out.put(e.getName(), new String(zin.readAllBytes(), "UTF-8"));
        }
        return out;
    }

    /** The first upload of that data type whose zip has an entry matching the regex, or null. */
    public static RumServer.Upload find(String dataType, String regex) {
        synchronized (server.uploads) {
            for (RumServer.Upload up : server.uploads) {
                try {
                    if (!dataType.equals(up.fields.get("data_type"))) continue;
                    for (String v : unzip(up.file).values()) if (Pattern.compile(regex).matcher(v).find()) return up;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    public static boolean has(String dataType, String regex) {
        return find(dataType, regex) != null;
    }
}
