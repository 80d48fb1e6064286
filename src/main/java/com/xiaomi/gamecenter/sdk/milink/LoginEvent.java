/*
 * Groups login events. OAuthResultEvent carries an OAuth login's result code, tokens, ids,
 * auto-login flag and account kind to another process as a Parcel, in a fixed field order.
 */
package com.xiaomi.gamecenter.sdk.milink;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.utils.AccountType;

/**
 * Login events.
 */
public class LoginEvent {
    /**
     * Result of an OAuth login. Written in the order OAuthResultEventCreator reads it.
     */
    public static class OAuthResultEvent implements Parcelable {
        public static final Parcelable.Creator CREATOR = new OAuthResultEventCreator();
        public int resultCode;
        public String accessToken;
        public String refreshToken;
        public String tokenType;
        public String openId;
        public String session;
        public boolean autoLogin;
        public AccountType accountType;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(resultCode);
            parcel.writeString(accessToken);
            parcel.writeString(refreshToken);
            parcel.writeString(tokenType);
            parcel.writeString(openId);
            parcel.writeString(session);
            // The boolean is written as the string "true" or "false", so reading it back takes a
            // string read and a parse, not an int read.
            parcel.writeString(String.valueOf(autoLogin));
            // The enum is written by its constant name, with null written as null, so renaming a
            // constant breaks the match with names already written.
            parcel.writeString(accountType == null ? null : accountType.name());
        }
    }
}
