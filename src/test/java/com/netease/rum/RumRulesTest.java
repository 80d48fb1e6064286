package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.rum.config.ConfigData;
import com.netease.rum.net.FileRequest;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.util.Util;
import com.netease.rum.zip.ZipProxy;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The rules the RUM jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RumRulesTest {

    @Test
    public void configBoundsKeepResetOrFloorValues() {
        ConfigData d = new ConfigData();
        d.parseConfigInfo("{\"epi\":{\"expire\":121,\"probe_interval\":2,\"upload_period\":1},"
                + "\"lag\":{\"jank_time\":9,\"catch_limit\":50,\"lazy_interval\":-1},\"unexpected_crash\":{}}");
        assertEquals(30, d.getExpire());
        assertEquals(3, d.getEpiProbeInterval());
        assertEquals(3, d.getEpiProbeTimesPerFile());
        assertEquals(83, d.getLagJankTime());
        assertEquals(50, d.getLagCatchLimit());
        assertEquals(5, d.getLagLazyInterval());
        assertFalse(d.getUnknownCrashConfig().enable);
        d.parseConfigInfo("{\"epi\":{\"expire\":1,\"probe_interval\":121,\"upload_period\":601}}");
        assertEquals(1, d.getExpire());
        assertEquals(30, d.getEpiProbeInterval());
        assertEquals(30, d.getEpiProbeTimesPerFile());
    }

    private static Response response(int code, String body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void uploadAnswerDecidesWhetherTheFileGoes() throws Exception {
        Rum.sContext = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("up").toFile();
        String[][] cases = {{"200", "{}", "gone"}, {"400", "{\"code\":1100}", "gone"},
                {"400", "{\"code\":1099}", "kept"}, {"500", "busy", "kept"}};
        for (String[] c : cases) {
            File f = new File(dir, "1_epi_android.zip");
            Util.str2File("z", dir.getPath(), f.getName());
            new FileRequest(f.getPath(), f.getName()).handleResponse(response(Integer.parseInt(c[0]), c[1]), null);
            assertEquals(c[1], c[2], f.exists() ? "kept" : "gone");
        }
    }

    @Test
    public void zipFilterTakesMatchingFilesAndDropsExpired() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        for (String n : new String[]{"1_common_android.txt", "2_common_android.txt", "3_epi_android.txt", "4_common.log"}) {
            Util.str2File("v" + n, dir.getPath(), n);
        }
        new File(dir, "2_common_android.txt").setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        String zip = dir + "/c.zip";
        ZipProxy.getInstance().zipFilesFromFilter(dir.getPath(), "common", zip, ".txt");
        assertEquals("[1_common_android.txt]", RumStand.unzip(Files.readAllBytes(new File(zip).toPath())).keySet().toString());
        assertFalse(new File(dir, "2_common_android.txt").exists());
        assertTrue(new File(dir, "3_epi_android.txt").exists());
    }

    @Test
    public void openSceneIsCutAtEachPeriodEnd() throws Exception {
        Constructor<ScenesProxy> c = ScenesProxy.class.getDeclaredConstructor();
        c.setAccessible(true);
        ScenesProxy scenes = c.newInstance();
        Field enable = ScenesProxy.class.getDeclaredField("mEnable");
        enable.setAccessible(true);
        enable.set(scenes, true);
        File p1 = Files.createTempDirectory("p1").toFile(), p2 = Files.createTempDirectory("p2").toFile();
        scenes.onPathChange(p1.getPath(), 1000);
        scenes.enterScene("s");
        scenes.loadedScene("s");
        scenes.onPathChange(p1.getPath(), 2000);
        scenes.onPathChange(p2.getPath(), 3000);
        JSONObject first = new JSONObject(Util.file2Str(p1.getPath(), "scenes.cxt"));
        assertEquals(1000, first.getLong("start_time"));
        JSONObject s1 = first.getJSONArray("scenes").getJSONObject(0);
        assertEquals(2000, s1.getLong("end_time"));
        assertTrue(s1.getLong("loaded_time") >= s1.getLong("start_time"));
        JSONArray second = new JSONObject(Util.file2Str(p2.getPath(), "scenes.cxt")).getJSONArray("scenes");
        assertEquals(2000, second.getJSONObject(0).getLong("start_time"));
        assertEquals(3000, second.getJSONObject(0).getLong("end_time"));
    }
}
