/*
 * Rebuilds LoginEvent.OAuthResultEvent from a Parcel, one field at a time. The untyped Creator
 * entry points forward to the typed methods, which the patch proxy can replace. The read order
 * below is a wire format and must match the writer exactly, or every later field is misread.
 */
package com.xiaomi.gamecenter.sdk.milink;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;
import com.xiaomi.gamecenter.sdk.utils.AccountType;

public class OAuthResultEventCreator implements Parcelable.Creator {
    public static ChangeQuickRedirect changeQuickRedirect;

    OAuthResultEventCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parcel}, this, changeQuickRedirect, false, 815, new Class[]{Parcel.class}, Object.class);
        return proxyResult.isSupported ? proxyResult.result : newOAuthResultEvent(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Integer(size)}, this, changeQuickRedirect, false, 814, new Class[]{Integer.TYPE}, Object[].class);
        return proxyResult.isSupported ? (Object[]) proxyResult.result : newOAuthResultEventArray(size);
    }

    public LoginEvent.OAuthResultEvent newOAuthResultEvent(Parcel parcel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parcel}, this, changeQuickRedirect, false, 813, new Class[]{Parcel.class}, LoginEvent.OAuthResultEvent.class);
        if (proxyResult.isSupported) {
            return (LoginEvent.OAuthResultEvent) proxyResult.result;
        }
        // Fields are read in a fixed order: one int, then five strings, then autoLogin and
        // accountType, both stored as strings.
        LoginEvent.OAuthResultEvent oAuthResultEvent = new LoginEvent.OAuthResultEvent();
        oAuthResultEvent.resultCode = parcel.readInt();
        oAuthResultEvent.accessToken = parcel.readString();
        oAuthResultEvent.refreshToken = parcel.readString();
        oAuthResultEvent.tokenType = parcel.readString();
        oAuthResultEvent.openId = parcel.readString();
        oAuthResultEvent.session = parcel.readString();
        // Boolean.valueOf(String) is true only for "true" in any letter case, so "TRUE" gives
        // true, while "1", "yes" or null give false.
        oAuthResultEvent.autoLogin = Boolean.valueOf(parcel.readString());
        // The string is passed to AccountType.valueOf exactly as read, so the writer must have
        // written a name that this method accepts.
        oAuthResultEvent.accountType = AccountType.valueOf(parcel.readString());
        return oAuthResultEvent;
    }

    public LoginEvent.OAuthResultEvent[] newOAuthResultEventArray(int size) {
        // A negative size throws NegativeArraySizeException, and elements start as null.
        return new LoginEvent.OAuthResultEvent[size];
    }
}
