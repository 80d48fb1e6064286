/*
 * Checks single RUM rules one at a time under Robolectric, mostly without a full RUM start:
 * objects come from private constructors through ReflectionHelpers, and private fields are set so
 * each rule runs alone. Several tests change process-wide state such as Rum.sContext,
 * Rum.sUploadDirAbsolutePath, Const.URL.CONFIG_URL or the shadowed ActivityManager memory info,
 * and some of them put the old value back before asserting. The static closedBodies counter lives
 * for the whole class and is bumped by every Response that response() builds.
 */
package com.netease.rum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.netease.rum.config.ConfigData;
import com.netease.rum.config.ConfigProxy;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.moduleManager.ModuleManager;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.net.FileRequest;
import com.netease.rum.plugin.MemoryStatus;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.util.CpuUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.ZipProxy;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.nio.file.Files;

import stubs.server.StaticFileServer;

/** The rules the RUM jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RumRulesTest {

    @Test
    public void configBoundsKeepResetOrFloorValues() {
        // The config is fed out-of-range values, and the asserts pin what each key becomes after
        // parsing.
        ConfigData d = new ConfigData();
        d.parseConfigInfo("{\"epi\":{\"expire\":121,\"probe_interval\":2,\"upload_period\":1},"
                + "\"lag\":{\"jank_time\":9,\"catch_limit\":50,\"lazy_interval\":-1},\"unexpected_crash\":{}}");
        // An expire of 121 is expected back at 30, while the second parse keeps an expire of 1, so
        // 1 lies inside the accepted range and 121 does not.
        assertEquals(30, d.getExpire());
        // A probe_interval of 2 is raised to 3 here, and 121 is lowered to 30 below, so both ends
        // of the range are checked.
        assertEquals(3, d.getEpiProbeInterval());
        // With upload_period 1 the count per file is expected to be 3; with upload_period 601 and
        // probe_interval 121 it is expected to be 30.
        assertEquals(3, d.getEpiProbeTimesPerFile());
        // A jank_time of 9 is expected to come back as 83.
        assertEquals(83, d.getLagJankTime());
        assertEquals(50, d.getLagCatchLimit());
        // A lazy_interval of -1 is expected to become 5, while a catch_limit of 50 is kept
        // unchanged.
        assertEquals(5, d.getLagLazyInterval());
        // An empty unexpected_crash object leaves the unknown-crash check disabled.
        assertFalse(d.getUnknownCrashConfig().enable);
        // The second parse runs on the same object, so the epi values it reads replace the first
        // ones.
        d.parseConfigInfo("{\"epi\":{\"expire\":1,\"probe_interval\":121,\"upload_period\":601}}");
        assertEquals(1, d.getExpire());
        assertEquals(30, d.getEpiProbeInterval());
        assertEquals(30, d.getEpiProbeTimesPerFile());
    }

    /**
     * This counter is never reset, so the check of cases.length holds only while the upload test
     * is the only caller of response().
     */
    private static int closedBodies;

    /**
     * Builds an OkHttp answer whose body reads from an in-memory buffer and counts its close, so a
     * test can see whether handleResponse releases the body.
     */
    private static Response response(int code, String body) {
        ForwardingSource source = new ForwardingSource(new Buffer().writeUtf8(body)) {
            @Override
            public void close() throws IOException {
                closedBodies++;
                super.close();
            }
        };
        // Request.Builder requires a URL, but no connection is made. The content length
        // body.length() matches the byte count only because every body used is ASCII.
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.parse("application/json"), body.length(), Okio.buffer(source))).build();
    }

    @Test
    public void uploadAnswerDecidesWhetherTheFileGoes() throws Exception {
        Rum.sContext = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("up").toFile();
        // Each row holds a status, a body and the file's expected fate. A 200, or a 400 carrying
        // code 1100, deletes the zip; a 400 with 1099, or a 500 with a body that is not JSON,
        // keeps it.
        String[][] cases = {{"200", "{}", "gone"}, {"400", "{\"code\":1100}", "gone"},
                {"400", "{\"code\":1099}", "kept"}, {"500", "busy", "kept"}};
        for (String[] c : cases) {
            // The same name is reused each round, and str2File writes it again, so every case
            // starts with the file present.
            File f = new File(dir, "1_epi_android.zip");
            Util.str2File("z", dir.getPath(), f.getName());
            new FileRequest(f.getPath(), f.getName()).handleResponse(response(Integer.parseInt(c[0]), c[1]), null);
            // The body is passed as the assertion message, so a failure names the case.
            assertEquals(c[1], c[2], f.exists() ? "kept" : "gone");
        }
        // With four cases, four bodies must have been closed.
        assertEquals(cases.length, closedBodies); // each answer's connection is given back
    }

    @Test
    public void failedCopyKeepsTheSource() throws Exception {
        File src = File.createTempFile("src", ".exc");
        Files.write(src.toPath(), "x".getBytes());
        // Writing to /dev/full fails with no space left. Even with the flag set to true, the
        // source must survive the failed copy.
        assertFalse(Util.copy(src.getPath(), "/dev/full", true)); // the disk is full
        assertTrue(src.exists());
    }

    @Test
    public void cpuSamplesLeaveNoFileOpen() {
        // Without this, Robolectric's pid would point CpuUtil at another /proc entry or at none.
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // the stat file read is this process's
        // Counts the JVM's open descriptors before sampling; this works only where /proc exists.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) CpuUtil.getCpuUsage();
        // A margin of 50 over 100 calls allows a few descriptors opened by other threads, but a
        // leak of one per sample would exceed it.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void configAnswerThatIsNotJsonIsAskedForAgain() throws Exception {
        File dir = Files.createTempDirectory("page").toFile();
        // The config answer is an HTML page, which cannot be parsed as JSON.
        Util.str2File("<html>busy</html>", dir.getPath(), "config");
        StaticFileServer page = new StaticFileServer(dir);
        String url = Const.URL.CONFIG_URL;
        Const.URL.CONFIG_URL = page.url("config");
        // ConfigProxy's constructor is called reflectively, so this instance is separate from the
        // one RUM uses.
        ConfigProxy proxy = ReflectionHelpers.callConstructor(ConfigProxy.class);
        // The call runs on its own thread because a retry sleeps. The typed null selects the
        // method that takes a ConfigCallBack.
        Thread t = new Thread(() -> ReflectionHelpers.callInstanceMethod(proxy, "requestConfigInner",
                ClassParameter.from(ConfigProxy.ConfigCallBack.class, null)));
        t.start();
        t.join(3000); // a retry waits 10 s before it asks again: cut short
        t.interrupt();
        // The URL and the server are restored before the assert, so a failure leaves no changed
        // URL for later tests.
        Const.URL.CONFIG_URL = url;
        page.stop();
        // One failed answer is counted before the interrupt ends the wait for the next try.
        assertEquals(1, (int) ReflectionHelpers.getField(proxy, "reTryCount"));
    }

    @Test
    public void zipFilterTakesMatchingFilesAndDropsExpired() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        // Two common_android files, one epi file and one .log file: only the first three end in
        // the suffix passed to the filter.
        for (String n : new String[]{"1_common_android.txt", "2_common_android.txt", "3_epi_android.txt", "4_common.log"}) {
            Util.str2File("v" + n, dir.getPath(), n);
        }
        // Ages the second file by 40 days, so the filter treats it as expired.
        new File(dir, "2_common_android.txt").setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        // The zip ends in .zip, so it does not match the .txt filter even though it sits in the
        // same folder.
        String zip = dir + "/c.zip";
        ZipProxy.getInstance().zipFilesFromFilter(dir.getPath(), "common", zip, ".txt");
        // Only the fresh common file is packed: the expired one is dropped and the epi file does
        // not match "common".
        assertEquals("[1_common_android.txt]", RumStand.unzip(Files.readAllBytes(new File(zip).toPath())).keySet().toString());
        assertFalse(new File(dir, "2_common_android.txt").exists());
        assertTrue(new File(dir, "3_epi_android.txt").exists());
    }

    @Test
    public void openSceneIsCutAtEachPeriodEnd() throws Exception {
        ScenesProxy scenes = ReflectionHelpers.callConstructor(ScenesProxy.class);
        // Setting mEnable directly turns scenes on without any config.
        ReflectionHelpers.setField(scenes, "mEnable", true);
        File p1 = Files.createTempDirectory("p1").toFile(), p2 = Files.createTempDirectory("p2").toFile();
        // Periods start at 1000, 2000 and 3000. Each closed period is written into the folder
        // given with the call that ends it: 1000 to 2000 goes into p1, and 2000 to 3000 into p2.
        scenes.onPathChange(p1.getPath(), 1000);
        scenes.enterScene("s");
        // The sleep keeps loaded_time strictly after start_time on a millisecond clock.
        Thread.sleep(5);
        scenes.loadedScene("s");
        scenes.onPathChange(p1.getPath(), 2000);
        scenes.onPathChange(p2.getPath(), 3000);
        JSONObject first = new JSONObject(Util.file2Str(p1.getPath(), "scenes.cxt"));
        assertEquals(1000, first.getLong("start_time"));
        JSONObject s1 = first.getJSONArray("scenes").getJSONObject(0);
        // Scene s is still open at 2000, so its first copy is cut there, and the next period
        // carries it again from 2000 to 3000.
        assertEquals(2000, s1.getLong("end_time"));
        assertTrue(s1.getLong("loaded_time") > s1.getLong("start_time"));
        JSONArray second = new JSONObject(Util.file2Str(p2.getPath(), "scenes.cxt")).getJSONArray("scenes");
        assertEquals(2000, second.getJSONObject(0).getLong("start_time"));
        assertEquals(3000, second.getJSONObject(0).getLong("end_time"));
        // A period whose scenes all closed within it is written too.
        scenes.leaveScene("s");
        scenes.enterScene("d");
        scenes.leaveScene("d");
        File p3 = Files.createTempDirectory("p3").toFile();
        // The period from 3000 to 4000 goes into p3 and holds s at index 0 and d at index 1,
        // although both closed inside it.
        scenes.onPathChange(p3.getPath(), 4000);
        JSONObject third = new JSONObject(Util.file2Str(p3.getPath(), "scenes.cxt"));
        assertEquals(3000, third.getLong("start_time"));
        assertEquals("d", third.getJSONArray("scenes").getJSONObject(1).getString("name"));
    }

    /** Classifies a previous run's record as the start does, in a folder holding the given marks. */
    private static int exitType(String record, String errorMark, boolean appExitFile) throws Exception {
        // The manager is built privately, with its folder and context set by hand, so no exit
        // monitor thread is started.
        CheckNormalExitManager m = ReflectionHelpers.callConstructor(CheckNormalExitManager.class);
        File dir = Files.createTempDirectory("exit").toFile();
        String uploadDir = Rum.sUploadDirAbsolutePath;
        // Outside a RUM start the upload folder is null, so a temporary one is set and cleared
        // again below.
        if (uploadDir == null) Rum.sUploadDirAbsolutePath = dir + "/rum";
        ReflectionHelpers.setField(m, "mPath", dir.getPath());
        ReflectionHelpers.setField(m, "mContext", RuntimeEnvironment.getApplication());
        if (errorMark != null) Util.str2File(errorMark, dir.getPath(), "error_mark_last.temp", true);
        if (appExitFile) Util.str2File("1", dir.getPath(), "app_exit.temp", true);
        // Every record has its last beat at 100000 and power at 0.5, and a test's fields are
        // appended after these defaults.
        JSONObject json = new JSONObject("{\"startTime\":\"s\",\"lasttime\":100000,\"power\":0.5," + record + "}");
        // initData turns the JSON into the model, and checkLastTimeExit writes its verdict into
        // that model's exitType field.
        Object model = ReflectionHelpers.callInstanceMethod(m, "initData", ClassParameter.from(JSONObject.class, json));
        ReflectionHelpers.callInstanceMethod(m, "checkLastTimeExit", ClassParameter.from(model.getClass(), model));
        if (uploadDir == null) { // RUM not started here: leave no period folder for its start
            ReflectionHelpers.setField(PeriodLifeProxy.getInstance(), "dirPath", null);
            Rum.sUploadDirAbsolutePath = null;
        }
        return ReflectionHelpers.getField(model, "exitType");
    }

    @Test
    public void lastExitIsClassifiedByMarksWindowsAndPower() throws Exception {
        String fg = "\"isAppForeground\":true";
        assertEquals(7, exitType(fg, null, false));                 // nothing explains it: unexpected
        assertEquals(1, exitType(fg, null, true));                  // app_exit.temp: a normal exit
        assertEquals(8, exitType("\"isAppForeground\":false", null, false));
        assertEquals(4, exitType(fg, "2_5", false));                // java crash
        assertEquals(3, exitType(fg, "2_5-1_9", true));             // native crash wins, even over app_exit
        // The ANR mark at 85000 lies 15 s before the beat at 100000, while the one at 75000, 25 s
        // before, does not count.
        assertEquals(2, exitType(fg, "3_85000", false));            // ANR 15 s before the last beat
        assertEquals(7, exitType(fg, "3_75000", false));            // 25 s: outside the ANR window
        // A memory warning at 96000, 4 s before the last beat, gives 9; one at 95000, 5 s before,
        // falls back to 7.
        assertEquals(9, exitType(fg + ",\"isMemoryWarn\":true,\"memoryWarnTime\":96000", null, false));
        assertEquals(7, exitType(fg + ",\"isMemoryWarn\":true,\"memoryWarnTime\":95000", null, false));
        // Power of 0.05 without charging gives 5, while the same power while charging gives 7.
        assertEquals(5, exitType(fg + ",\"power\":0.05", null, false));
        assertEquals(7, exitType(fg + ",\"power\":0.05,\"isCharge\":true", null, false));
        // A record that already holds exitType 1 keeps it.
        assertEquals(1, exitType(fg + ",\"exitType\":1", null, false));
    }

    @Test
    public void lifecycleMessagesAreParsedToForegroundChanges() throws Exception {
        MemoryMonitorManager mm = MemoryMonitorManager.getInstance();
        ModuleManager.init(RuntimeEnvironment.getApplication());
        ModuleManager.registerApplicationLifecycleModule(RuntimeEnvironment.getApplication());
        List<ModulesCallback> cbs = ReflectionHelpers.getField(ModulesManager.getInst(), "callbacks");
        // The last callback is the one that registerApplicationLifecycleModule has just added.
        ModulesCallback cb = cbs.get(cbs.size() - 1);
        // The cases run in order, each starting from the state the previous one left. Only
        // app_foreground changes the state: life_model, other method ids and text that is not JSON
        // leave it true, and app_foreground without a foreground key reads as false.
        String[][] cases = {{"{\"methodId\":\"app_foreground\",\"foreground\":true}", "true"},
                {"{\"methodId\":\"life_model\",\"life_model_int\":3,\"foreground\":false}", "true"},
                {"{\"methodId\":\"other\",\"foreground\":false}", "true"}, {"not json", "true"},
                {"{\"methodId\":\"app_foreground\"}", "false"}};
        for (String[] c : cases) {
            cb.extendFuncCallback("crashhunter", "applicationLifecycle", c[0]);
            // Casting to Object selects String.valueOf(Object) rather than the char[] overload,
            // which the generic getField could otherwise bind to.
            assertEquals(c[0], c[1], String.valueOf((Object) ReflectionHelpers.getField(mm, "isAppForeground")));
        }
    }

    /** A device's answer for the process, without graphics memory (Robolectric's ActivityManager answers null). */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // A single default MemoryInfo: every field, graphics included, is zero.
            return new Debug.MemoryInfo[]{new Debug.MemoryInfo()};
        }
    }

    /** isMemoryWarn as before the exit monitor's first advice; its thread may be running from the RUM start. */
    private static boolean warnWithoutAdvice(MemoryMonitorManager mm) {
        boolean warn;
        // Clears the memory state and reads the warning again until, after the read, the exit
        // monitor has given no advice. A read that raced with its thread is then repeated.
        do {
            ReflectionHelpers.setField(CheckNormalExitManager.getInstance(), "memoryState", null);
            warn = mm.isMemoryWarn();
        } while (CheckNormalExitManager.getInstance().getMemoryAdvice() != null);
        return warn;
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryWarnsWhenTheProcessHoldsMostOfTheMemory() {
        MemoryMonitorManager mm = MemoryMonitorManager.getInstance();
        mm.init(RuntimeEnvironment.getApplication());
        mm.isAppForeground(true);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1 TiB available, so free memory alone never looks low and the warning depends on the
        // process's share of the total.
        mi.availMem = 1L << 40;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        MemoryStatus st = mm.getStatus();
        long total = st.systemTotalPss;
        // The total is set to the process's own figure, a share of 100 %.
        st.systemTotalPss = NativeInterface.getPssMemory(); // the process holds all of it
        assertTrue(warnWithoutAdvice(mm));
        // A total 100 times larger drops the share to 1 %, which must not warn.
        st.systemTotalPss *= 100;
        assertFalse(warnWithoutAdvice(mm));
        // Restores the total read from the status.
        st.systemTotalPss = total;
    }

    @Test
    public void memoryStatusTotalsComeFromTheNativeFigures() throws Exception {
        // As MemoryMonitorManager.getFullStatus does (Robolectric has no process memory info for it).
        MemoryStatus st = new MemoryStatus();
        // Native figures are filled first, and analyze() derives the totals from them.
        NativeInterface.getFullMemoryStatus(st.native_status);
        st.analyze();
        assertTrue(st.totalPss > 1000);
        // The second whitespace token of /proc/meminfo is the MemTotal figure.
        String memTotal = new String(Files.readAllBytes(new File("/proc/meminfo").toPath())).split("\\s+")[1];
        assertEquals(Long.parseLong(memTotal), st.systemTotalPss);
        // Free memory must fall strictly between zero and the total.
        assertTrue(st.systemFreePss > 0 && st.systemFreePss < st.systemTotalPss);
    }
}
