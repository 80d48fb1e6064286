/*
 * Tests how LoginEvent.OAuthResultEvent is rebuilt from a Parcel. A full event survives a
 * typed-array round trip. A hand-written parcel shows the read order: an int result code, five
 * token and id strings, then autoLogin and accountType, both as strings. fields() builds that raw
 * layout so each case varies only the last two strings.
 */
package com.xiaomi.gamecenter.sdk.milink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.xiaomi.gamecenter.sdk.utils.AccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthResultEventParcelTest {
    @Test
    public void eventsRoundTripThroughCreatorArraysIncluded() {
        LoginEvent.OAuthResultEvent event = new LoginEvent.OAuthResultEvent();
        event.resultCode = 0;
        event.accessToken = "access";
        event.refreshToken = "refresh";
        event.tokenType = "mac";
        event.openId = "open-1";
        event.session = "session-1";
        event.autoLogin = true;
        event.accountType = AccountType.WECHAT;
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new LoginEvent.OAuthResultEvent[]{event}, 0);
        parcel.setDataPosition(0);
        LoginEvent.OAuthResultEvent[] back =
                (LoginEvent.OAuthResultEvent[]) parcel.createTypedArray(LoginEvent.OAuthResultEvent.CREATOR);
        parcel.recycle();
        assertEquals(1, back.length);
        LoginEvent.OAuthResultEvent got = back[0];
        assertEquals("access|refresh|mac|open-1|session-1", got.accessToken + "|" + got.refreshToken + "|"
                + got.tokenType + "|" + got.openId + "|" + got.session);
        assertTrue(got.autoLogin);
        assertEquals(AccountType.WECHAT, got.accountType);
    }

    private static Parcel fields(String autoLogin, String accountType) {
        Parcel parcel = Parcel.obtain();
        // The result code comes first as an int; -12 is only a distinct value to check it lands in
        // resultCode.
        parcel.writeInt(-12);
        for (String s : new String[]{"a", "r", "t", "o", "s", autoLogin, accountType}) {
            parcel.writeString(s);
        }
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void fieldOrderAndAccountTypeThatNamesNoConstantFails() {
        // "TRUE" still gives autoLogin true, so the flag is read without regard to case. "QQ" maps
        // to the AccountType constant of that name.
        LoginEvent.OAuthResultEvent got = new OAuthResultEventCreator().newOAuthResultEvent(fields("TRUE", "QQ"));
        assertEquals(-12, got.resultCode);
        assertEquals("artos", got.accessToken + got.refreshToken + got.tokenType + got.openId + got.session);
        assertTrue(got.autoLogin);
        assertEquals(AccountType.QQ, got.accountType);
        // A null autoLogin string reads as false rather than failing.
        assertFalse(new OAuthResultEventCreator().newOAuthResultEvent(fields(null, "MI")).autoLogin);
        try {
            // An account type string naming no constant throws IllegalArgumentException, the
            // exception Enum.valueOf throws for an unknown name.
            LoginEvent.OAuthResultEvent.CREATOR.createFromParcel(fields("true", "NOT_AN_ACCOUNT"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A null account type throws NullPointerException instead, so callers must always
            // write one.
            LoginEvent.OAuthResultEvent.CREATOR.createFromParcel(fields("true", null));
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
