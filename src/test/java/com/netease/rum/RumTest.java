/*
 * Drives the RUM jobs end to end through Rum, with every test sharing the one RUM start made by
 * RumStand.start and therefore its files, config and recorded uploads. NAME_ASCENDING fixes the
 * order in which tests run on that shared state. Most tests act through Rum or a proxy, then call
 * RumStand.pump to advance the device clock and frames until the server has recorded a matching
 * upload, and then unpack that zip to check its JSON. The exit record file, which a heartbeat
 * rewrites, is read through record(), which retries partial reads.
 */
package com.netease.rum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.moduleManager.ModuleManager;
import com.netease.rum.plugin.jank.JankProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The RUM jobs as the game drives them through Rum, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RumTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new Application, so this field is set again for every
        // test.
        app = RuntimeEnvironment.getApplication();
        // Only the first call starts RUM; later calls post the dropped period ticks again and
        // restore the debug markers.
        RumStand.start(app);
    }

    @Test
    public void a_initSendsBaseInfoAsksConfigAndUploadsCommonData() throws Exception {
        // Waits up to 15 s of device clock for a data type 0 upload holding the CPU core count.
        assertTrue(RumStand.pump(15000, () -> RumStand.has("0", "\"cpu_corenum\"")));
        JSONObject common = new JSONObject(RumStand.unzip(RumStand.find("0", "cpu_corenum").file).values().iterator().next());
        assertEquals(32, common.getString("device_id").length());
        assertEquals(GlobalParams.transid, common.getString("transid"));
        assertTrue(common.getInt("cpu_corenum") > 0 && common.getLong("ram_size") > 0);
        assertEquals(0, common.getInt("is_emulator"));
        assertEquals("g1", RumStand.find("0", "cpu_corenum").fields.get("project"));
        // The app key was set as a pair before the start, and the first config request must carry
        // it.
        assertTrue(RumStand.server.configRequests.get(0).contains("\"app_key\":\"k1\""));
        // The value 3 comes from probe_interval in the config file that RumStand serves, which
        // shows the answer reached ConfigData.
        assertEquals(3, ConfigProxy.sConfigData.getEpiProbeInterval());
        Rum.sContext.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Idling the main looper delivers the shutdown broadcast before the record is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, record().getInt("exitType"));
    }

    @Test
    public void b_pairsKeepTheirTypeAndOverseaSwitchesBothUrls() throws Exception {
        Rum rum = Rum.sharedInstance();
        rum.make_rum_pair("p_int", 3);
        rum.make_rum_pair("p_long", 4L);
        rum.make_rum_pair("p_float", 1.5f);
        rum.make_rum_pair("p_double", 2.5);
        rum.make_rum_pair("p_obj", Boolean.TRUE);
        rum.make_scene_pair("map_id", "m7");
        rum.make_scene_pair("avatar_count", 12L);
        // The names array keeps only these five keys, so pairs set by other tests do not enter the
        // comparison.
        assertEquals("{\"p_int\":3,\"p_long\":4,\"p_float\":1.5,\"p_double\":2.5,\"p_obj\":true}",
                new JSONObject(SrcData.getInstance().getSrcDataJson(), new String[]{"p_int", "p_long", "p_float", "p_double", "p_obj"}).toString());
        // A long scene pair stays a Long: the assert compares boxed Long values.
        assertEquals(12L, SrcData.getInstance().getSceneDataJson().get("avatar_count"));
        rum.make_rum_pair("is_oversea", "1");
        // Setting is_oversea to 1 moves both URLs under /oversea, and setting it to 0 moves the
        // upload URL back.
        assertEquals(RumStand.server.url() + "/oversea/rum/config", Const.URL.CONFIG_URL);
        assertEquals(RumStand.server.url() + "/oversea/rum/upload", Const.URL.UPLOAD_URL);
        rum.make_rum_pair("is_oversea", "0");
        assertEquals(RumStand.server.url() + "/rum/upload", Const.URL.UPLOAD_URL);
    }

    @Test
    public void c_samplesRotateWithFrameTimesAndLeftOverFolderIsSent() throws Exception {
        // Waits for a data type 4 zip whose frame times begin with a digit, and for the left-over
        // folder that RumStand placed before the start.
        assertTrue(RumStand.pump(20000, () -> RumStand.has("4", "\"ftime\":\\[\\d") && RumStand.has("4", "left-over")));
        JSONObject perf = new JSONObject(RumStand.unzip(RumStand.find("4", "\"ftime\":\\[\\d").file).get("app.perf"));
        JSONObject sample = perf.getJSONArray("epi_infos").getJSONObject(0).getJSONObject("device_info");
        assertTrue(sample.getDouble("vss_memory") > sample.getDouble("pss_memory"));
        assertTrue(sample.getDouble("pss_memory") > 0);
        assertTrue(sample.has("app_cpu_usage"));
        // pump drives one frame every 20 ms step, so the first frame time is expected to be at
        // least 15.
        assertTrue(perf.getJSONArray("ftime").getInt(0) >= 15);
    }

    @Test
    public void d_scenesEndUpInScenesCxt() throws Exception {
        Rum.sharedInstance().enter_scene("boss");
        // The two 30 ms sleeps set the lower bounds checked for loaded_time and end_time.
        Thread.sleep(30);
        Rum.sharedInstance().loaded_scene("boss");
        Thread.sleep(30);
        Rum.sharedInstance().leave_scene("boss");
        Rum.sharedInstance().enter_scene("town"); // a period is written while a scene is open
        assertTrue(RumStand.pump(15000, () -> RumStand.has("4", "\"boss\"")));
        JSONObject scene = new JSONObject(RumStand.unzip(RumStand.find("4", "\"boss\"").file).get("scenes.cxt"))
                .getJSONArray("scenes").getJSONObject(0);
        long start = scene.getLong("start_time"), loaded = scene.getLong("loaded_time");
        assertTrue(loaded >= start + 30 && scene.getLong("end_time") >= loaded + 30);
    }

    @Test
    public void e_uploadSendsZipsDropsExpiredAndHonoursWifiOnly() throws Exception {
        File dir = new File(Rum.sUploadDirAbsolutePath);
        // The third name lacks the _android part that the other two have.
        File fresh = new File(dir, "11_jank_android.zip"), old = new File(dir, "12_jank_android.zip"), other = new File(dir, "13_jank.zip");
        for (File f : new File[]{fresh, old, other}) Util.str2File("x", dir.getPath(), f.getName());
        // Aged 31 days, so the upload treats it as expired.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        ConfigProxy.sConfigData.epiWifiOnly = true; // the device is on mobile data
        UploadProxy.getInstance().uploadAllZip();
        assertTrue(fresh.exists() && old.exists());
        ConfigProxy.sConfigData.epiWifiOnly = false;
        // With wifi-only off, the fresh zip is sent and removed, the expired one is deleted
        // without being sent, and the other one is left alone.
        UploadProxy.getInstance().upload();
        assertTrue(RumStand.pump(8000, () -> !fresh.exists()));
        assertFalse(old.exists());
        assertTrue(other.exists());
        // The server must have received the fresh zip as data type 3.
        assertNotNull(RumStand.server.uploads.stream().filter(u -> u.fileName.equals("11_jank_android.zip")
                && "3".equals(u.fields.get("data_type"))).findFirst().orElse(null));
    }

    private static JSONObject record() throws Exception {
        // The heartbeat rewrites the file each second: a read that meets it half written reads again.
        for (int i = 0; ; i++) {
            try {
                return new JSONObject(Util.file2Str(Rum.sContext.getFilesDir().getPath(), "RumCheckNormalExit.txt"));
            } catch (JSONException e) {
                // Gives up after 51 reads 10 ms apart, about half a second.
                if (i == 50) throw e;
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void f_unexpectedExitIsUploadedAndThisRunIsRecorded() throws Exception {
        // The previous run's record from RumStand, which ended in the foreground with exitType 0,
        // must come back in a data type 4 upload as UNCAUGHT_EXCEPTION together with its transId.
        assertTrue(RumStand.pump(15000, () -> RumStand.has("4", "UNCAUGHT_EXCEPTION.*prev-run")));
        // ShadowProcess was given the JVM's pid, so the record must hold that pid.
        assertEquals(ProcessHandle.current().pid(), record().getLong("pid"));
        long beat = record().getLong("lasttime");
        // 1.5 s gives the heartbeat time to write at least one later beat.
        RumStand.pump(1500, () -> false);
        assertTrue(record().getLong("lasttime") > beat);
        String shutdownTime = record().getString("exitTime");
        // setNormalExit must both set exitType to 1 and write a new exitTime.
        Rum.sharedInstance().setNormalExit();
        assertEquals(1, record().getInt("exitType"));
        assertNotEquals(shutdownTime, record().getString("exitTime"));
    }

    @Test
    public void g_activitiesReachTheExitRecordAndMemoryMonitor() throws Exception {
        // This test's Application stands for the app: it registers as Rum.registerModule does,
        // from the game's activity, which is already running then.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ModuleManager.init(app);
        ModuleManager.registerApplicationLifecycleModule(app);
        // The first activity stops before a second one starts, so the test checks how the
        // lifecycle module handles a switch between activities.
        game.pause().stop();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(record().getBoolean("isAppForeground"));
        activity.pause().stop();
        // With the only visible activity stopped, the record shows background, and no memory
        // warning is raised.
        assertFalse(record().getBoolean("isAppForeground"));
        assertFalse(MemoryMonitorManager.getInstance().isMemoryWarn());
        activity.start().resume();
        assertTrue(record().getBoolean("isAppForeground"));
    }

    @Test
    public void h_criticalMemoryShowsInSamples() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // A low-memory flag and 8 GiB in total on the shadowed ActivityManager.
        mi.lowMemory = true;
        mi.totalMem = 8L << 30;
        shadowOf((ActivityManager) Rum.sContext.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertTrue(RumStand.pump(20000, () -> RumStand.has("4", "\"is_low_mem\":true")));
        assertTrue(MemoryMonitorManager.getInstance().isMemoryWarn());
        // The warning follows the foreground state and turns off in background.
        MemoryMonitorManager.getInstance().isAppForeground(false);
        assertFalse(MemoryMonitorManager.getInstance().isMemoryWarn());
    }

    private static int janks() {
        String log = Util.file2Str(RumStand.logDir.getPath(), "rum_debug_logcat");
        // Each jank report writes one line with this marker, so the number of pieces after
        // splitting, minus one, counts the reports.
        return log.split("handleJankStackBackTrace\\] eventType=1").length - 1;
    }

    @Test
    public void i_lagMonitorReportsJanksExceptAsleep() throws Exception {
        JankProxy jank = JankProxy.getInstance();
        jank.invokeFunc("start", null);
        // Lets the monitor settle before the baseline count is taken.
        RumStand.pump(300, () -> false);
        int before = janks();
        // 400000 cycles must give exactly one jank report.
        jank.invokeFunc("jankMethod", "{\"cycleCount\":\"400000\"}");
        assertTrue(RumStand.pump(3000, () -> janks() == before + 1));
        jank.invokeFunc("sleep", null);
        jank.invokeFunc("jankMethod", "{\"cycleCount\":\"400000\"}");
        // While asleep the same workload must add no report within 500 ms.
        RumStand.pump(500, () -> false);
        assertEquals(before + 1, janks());
        jank.invokeFunc("wakeup", null);
        jank.invokeFunc("jankMethod", "{\"cycleCount\":\"400000\"}");
        assertTrue(RumStand.pump(3000, () -> janks() == before + 2));
        jank.invokeFunc("stop", null);
    }

    @Test
    public void j_debugLogAndUploadedZipCopies() throws Exception {
        File base = new File(Rum.sContext.getExternalFilesDir(null), "ntUniSDK/base");
        Rum.sharedInstance().make_rum_pair("j_key", "j_value");
        // Copies of uploaded zips appear in the base folder because RumStand left the
        // copy_zip_debug_log marker there.
        assertTrue(RumStand.pump(12000, () -> base.list((d, n) -> n.endsWith("_context_android.zip")).length > 0));
        // The debug log records the pair as it is set.
        assertTrue(Util.file2Str(RumStand.logDir.getPath(), "rum_debug_logcat").contains("key=j_key, value=j_value"));
    }

    @Test
    public void k_exitCheckStartsAgainAfterBeingTurnedOff() throws Exception {
        CheckNormalExitManager.getInstance().terminal();
        // After terminal(), setEnable(true) must start the heartbeat again, and a later lasttime
        // shows that it runs.
        CheckNormalExitManager.getInstance().setEnable(true);
        long beat = record().getLong("lasttime");
        RumStand.pump(1500, () -> false);
        assertTrue(record().getLong("lasttime") > beat);
    }
}
