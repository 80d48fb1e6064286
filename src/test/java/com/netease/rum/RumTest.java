package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The RUM jobs as the game drives them through Rum, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RumTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RumStand.start(app, () -> Util.str2File("{\"transid\":\"left-over\"}",
                app.getCacheDir() + "/rum/rum_context_000000001_1", "app.perf", true));
    }

    @Test
    public void a_initSendsBaseInfoAsksConfigAndUploadsCommonData() throws Exception {
        assertTrue(RumStand.pump(15000, () -> RumStand.has("0", "\"cpu_corenum\"")));
        JSONObject common = new JSONObject(RumStand.unzip(RumStand.find("0", "cpu_corenum").file).values().iterator().next());
        assertEquals(32, common.getString("transid").length());
        assertEquals(GlobalParams.transid, common.getString("transid"));
        assertEquals(32, common.getString("device_id").length());
        assertTrue(common.getInt("cpu_corenum") > 0);
        assertTrue(common.getLong("ram_size") > 0);
        assertEquals(0, common.getInt("is_emulator"));
        assertEquals("g1", RumStand.find("0", "cpu_corenum").fields.get("project"));
        assertTrue(RumStand.server.configRequests.get(0).contains("\"app_key\":\"k1\""));
        assertEquals(3, ConfigProxy.sConfigData.getEpiProbeInterval());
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
        rum.make_scene_pair("avatar_count", 12);
        JSONObject src = SrcData.getInstance().getSrcDataJson();
        assertEquals(3, src.get("p_int"));
        assertEquals(4L, src.get("p_long"));
        assertEquals(1.5, src.getDouble("p_float"), 0);
        assertEquals(2.5, src.get("p_double"));
        assertEquals(true, src.get("p_obj"));
        assertEquals("m7", SrcData.getInstance().getSceneDataJson().get("map_id"));
        assertEquals(12, SrcData.getInstance().getSceneDataJson().get("avatar_count"));
        rum.make_rum_pair("is_oversea", "1");
        assertEquals(RumStand.server.url() + "/oversea/rum/config", Const.URL.CONFIG_URL);
        assertEquals(RumStand.server.url() + "/oversea/rum/upload", Const.URL.UPLOAD_URL);
        rum.make_rum_pair("is_oversea", "0");
        assertEquals(RumStand.server.url() + "/rum/upload", Const.URL.UPLOAD_URL);
    }

    @Test
    public void c_samplesRotateWithFrameTimesAndLeftOverFolderIsSent() throws Exception {
        assertTrue(RumStand.pump(20000, () -> RumStand.has("4", "\"ftime\":\\[\\d") && RumStand.has("4", "left-over")));
        JSONObject perf = new JSONObject(RumStand.unzip(RumStand.find("4", "\"ftime\":\\[\\d").file).get("app.perf"));
        JSONObject sample = perf.getJSONArray("epi_infos").getJSONObject(0).getJSONObject("device_info");
        assertTrue(sample.getDouble("vss_memory") > sample.getDouble("pss_memory"));
        assertTrue(sample.getDouble("pss_memory") > 0);
        assertTrue(sample.has("app_cpu_usage"));
        assertTrue(perf.getJSONArray("ftime").getInt(0) >= 15);
    }

    @Test
    public void d_scenesEndUpInScenesCxt() throws Exception {
        Rum.sharedInstance().enter_scene("boss");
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
        File fresh = new File(dir, "11_jank_android.zip"), old = new File(dir, "12_jank_android.zip"), other = new File(dir, "13_jank.zip");
        for (File f : new File[]{fresh, old, other}) Util.str2File("x", dir.getPath(), f.getName());
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        ConfigProxy.sConfigData.epiWifiOnly = true; // the device is on mobile data
        UploadProxy.getInstance().uploadAllZip();
        assertTrue(fresh.exists() && old.exists());
        ConfigProxy.sConfigData.epiWifiOnly = false;
        UploadProxy.getInstance().upload();
        assertTrue(RumStand.pump(8000, () -> !fresh.exists()));
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertNotNull(RumStand.server.uploads.stream().filter(u -> u.fileName.equals("11_jank_android.zip")
                && "3".equals(u.fields.get("data_type"))).findFirst().orElse(null));
    }
}
