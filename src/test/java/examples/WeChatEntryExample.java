/*
 * Simulates WeChat handing a sign-in result back to the app. A static listener is installed on
 * WXEntry that prints every extra of the intent it receives. WXEntryActivity is then started under
 * Robolectric with an intent carrying command type 1, error code 0, an auth token and a state, and
 * the test prints whether that activity is finishing. The listener is set back to null at the end
 * because it is a static field that later tests in the same JVM would otherwise still see.
 */
package examples;

import android.content.Intent;
import android.os.Bundle;

import com.netease.ntsharesdk.platform.WXEntry;
import com.netease.wecc.mi.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host registers for WeChat's result; WeChat then starts the entry activity with a sign-in result. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryExample {
    @Test
    public void run() {
        WXEntry.listener = intent -> {
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("host got " + key + " = " + extras.get(key));
            }
        };
        Intent result = new Intent().putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", "auth-code-7f3a")
                .putExtra("_wxapi_sendauth_resp_state", "login");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, result).create().get();
        System.out.println("entry finishing: " + entry.isFinishing());
        WXEntry.listener = null;
    }
}
