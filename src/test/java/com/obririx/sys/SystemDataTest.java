/*
 * Tests SystemData, which keeps game settings in the activity's default SharedPreferences under
 * SYSDATA_* keys, so a second instance on the same activity reads back what the first wrote. The
 * first test round-trips each setter and checks two things that must stay out of sight: the scheme
 * is readable yet absent from the stored values, and the token appears in no captured log message.
 * The second test covers defaults, the clamping of out-of-range input, and terminate(). After
 * terminate the setters no longer write and the getters return defaults.
 */
package com.obririx.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.UserManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemDataTest {
    private Activity activity;
    private SharedPreferences prefs;
    private SystemData data;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        data = new SystemData(activity);
    }

    @Test
    public void settingsAreKeptInDefaultPreferences() {
        data.setUserId("u-1001");
        data.setUserToken("secret-token-42");
        data.setSoundOff(1);
        data.setBgmVolume(0.25f);
        data.setCurrency("JPY");
        // setLanguage takes no argument; it stores the language of the default locale.
        data.setLanguage();
        data.setScheme("game://open");
        data.setAdxId("adx-7");

        SystemData later = new SystemData(activity);
        assertEquals("u-1001", later.getUserId());
        assertEquals("secret-token-42", later.getUserToken());
        assertTrue(later.getSoundOff());
        assertEquals(0.25f, later.getBgmVolume(), 0f);
        assertEquals("JPY", later.getCurrency());
        assertEquals(Locale.getDefault().getLanguage(), later.getLanguage());
        // The token is stored as-is under SYSDATA_TOKEN.
        assertEquals("secret-token-42", prefs.getString("SYSDATA_TOKEN", null));
        assertEquals("game://open", later.getScheme());
        assertEquals("adx-7", later.getAdxId());
        assertFalse(prefs.getAll().containsValue("game://open"));
        // Robolectric captures every Log call, so this covers any message SystemData logged while
        // the setters ran.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret-token-42"));
        }
        UserManager users = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        // getSerial returns the UserManager serial number of the current process's user.
        assertEquals(users.getSerialNumberForUser(Process.myUserHandle()), data.getSerial());
    }

    @Test
    public void clampsDefaultsAndTerminate() {
        // Defaults on a fresh store: sound on, SE volume 1.0 and an empty currency.
        assertFalse(data.getSoundOff());
        assertEquals(1.0f, data.getSeVolume(), 0f);
        assertEquals("", data.getCurrency());
        // Sound-off is clamped to 0..1 before it is stored (5 becomes 1, -3 becomes 0). Volumes
        // are clamped to 0.0..1.0 (1.5 becomes 1.0, -0.2 becomes 0.0).
        data.setSoundOff(5);
        assertEquals(1, prefs.getInt("SYSDATA_SOUND_OFF", -1));
        data.setSoundOff(-3);
        assertEquals(0, prefs.getInt("SYSDATA_SOUND_OFF", -1));
        data.setBgmVolume(1.5f);
        assertEquals(1.0f, prefs.getFloat("SYSDATA_BGM_VOLUME", -1f), 0f);
        data.setSeVolume(-0.2f);
        assertEquals(0.0f, data.getSeVolume(), 0f);

        data.setPrologue(3);
        // After terminate, the prologue write of 9 and the currency write are both dropped. The
        // getters then return defaults (prologue 0, SE volume 1.0) even though the stored prologue
        // is still 3.
        data.terminate();
        data.setPrologue(9);
        data.setCurrency("USD");
        assertEquals(0, data.getPrologue());
        assertEquals(1.0f, data.getSeVolume(), 0f);
        assertEquals(3, prefs.getInt("SYSDATA_PROLOGUE", -1));
        assertFalse(prefs.contains("SYSDATA_CURRENCY"));
    }
}
