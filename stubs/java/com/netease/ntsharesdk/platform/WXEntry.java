/*
 * STAND-IN for the share SDK's WeChat result entry (outside code; WeChat sign-in/share is an
 * outside service). WeChat starts <package>.wxapi.WXEntryActivity with its result intent; this
 * activity hands that intent to whatever listener the host registered, then finishes.
 */
package com.netease.ntsharesdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXEntry extends Activity {
    public interface ResultListener {
        void onResult(Intent intent);
    }

    public static ResultListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handOn(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handOn(intent);
    }

    private void handOn(Intent intent) {
        ResultListener l = listener;
        if (l != null) {
            l.onResult(intent);
        }
        finish();
    }
}
