/*
 * Robolectric tests for the HTTP response handlers, URL building and the login session. The
 * handler tests send messages from another thread through inThread and check on which thread, and
 * with what arguments, onSuccess and onFailure run. Recorder writes down the thread name, the
 * outcome and the parsed JSON into got. The session test logs in against a local ValdelixAdServer
 * and then tries again after the server is stopped.
 */
package jp.valdelix.sdk.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ValdelixAdServer;

@RunWith(RobolectricTestRunner.class)
public class ValdelixNetworkTest {
	/**
	 * Synchronized because handlers may add to it from worker threads while the test thread reads
	 * it.
	 */
	private final List<String> got = Collections.synchronizedList(new ArrayList<String>());

	private class Recorder extends ValdelixHttpJsonResponseHandler {
		protected void onSuccess(JSONObject json) {
			got.add(Thread.currentThread().getName() + " success " + json);
		}
		protected void onFailure(Throwable error, JSONObject json) {
			got.add(Thread.currentThread().getName() + " failure " + error.getClass().getSimpleName() + " " + json);
		}
	}

	/**
	 * Joins before returning, so everything the work sent has been sent before the next line runs.
	 * An interrupt is rethrown unchecked.
	 */
	private static void inThread(String name, Runnable work) {
		Thread t = new Thread(work, name);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void jsonResponsesReachTheCallbacksOnTheCreatingLooper() {
		Recorder handler = new Recorder();
		String main = Thread.currentThread().getName();
		inThread("http", () -> {
			handler.sendSuccessMessage("{\"session_id\":\"s1\"}");
			handler.sendSuccessMessage("<html>not json</html>");
			handler.sendFailureMessage(new ValdelixException("HTTP 400"), "{\"error\":\"udid missing\"}");
			handler.sendFailureMessage(new ValdelixException("HTTP 502"), "<html>bad gateway</html>");
		});
		// The handler was created on the main thread, so the messages wait in the main looper's
		// queue and nothing runs until it is idled.
		assertTrue(got.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// A success body that is not JSON turns into a failure with JSONException and null JSON. A
		// failure body that is not JSON keeps its own error but passes null JSON.
		assertEquals(List.of(main + " success {\"session_id\":\"s1\"}",
				main + " failure JSONException null",
				main + " failure ValdelixException {\"error\":\"udid missing\"}",
				main + " failure ValdelixException null"), got);
	}

	@Test
	public void aFailureWithAnHttpResponseReachesOnFailure() {
		ValdelixHttpResponseHandler handler = new ValdelixHttpResponseHandler() {
			protected void onSuccess(String content) {}
			protected void onFailure(Throwable error, String content) { got.add(error.getMessage() + ", " + content); }
		};
		// When a response object is given in place of a body, onFailure receives it as the text
		// "HTTP/1.1 503 Unavailable".
		handler.sendFailureMessage(new ValdelixException("HTTP 503"), new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, "Unavailable"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("HTTP 503, HTTP/1.1 503 Unavailable"), got);
	}

	@Test
	public void withoutALooperTheSendingThreadDispatchesAndUnknownCodesFail() {
		// The Recorder is built on a thread without a Looper, so each message is handled on the
		// thread that sends it. The success is therefore recorded under "http".
		inThread("plain", () -> {
			Recorder handler = new Recorder();
			inThread("http", () -> handler.sendSuccessMessage("{}"));
			// A SUCCESS_BIN message reaching a Recorder ends in onFailure with a ValdelixException
			// and null JSON.
			handler.sendMessage(handler.obtainMessage(ValdelixHttpResponseHandler.SUCCESS_BIN, new byte[0]));
		});
		assertEquals(List.of("http success {}", "plain failure ValdelixException null"), got);
	}

	@Test
	public void urlsAndLoginParameters() {
		// Values are form-encoded, so a space becomes + and & becomes %26. Passing true appends
		// format=json.
		List<BasicNameValuePair> login = ValdelixSession.makeLoginParams(SdkType.SDK_REWARD, "u 1", "p&2", null);
		assertEquals("http://h/login?sdk_type=reward&udid=u+1&user_id=p%262&format=json",
				ValdelixConnectionUtils.makeURL("http://h/login", true, login).toString());
		// The expected URL has rturl only once, from the explicit add, with its %3F unchanged. The
		// new pairs are joined to the existing query with &, and false adds no format=json.
		List<BasicNameValuePair> page = ValdelixSession.makeLoginParams(SdkType.SDK_RECOMMEND, "u1", "p2", "r%3F");
		page.add(new BasicNameValuePair("rturl", "r%3F"));
		assertEquals("http://h/img?x=1&sdk_type=recommend&udid=u1&user_id=p2&rturl=r%3F",
				ValdelixConnectionUtils.makeURL("http://h/img?x=1", false, page).toString());
		// Null parameters leave the URL as it is.
		assertEquals("http://h/img", ValdelixConnectionUtils.makeURL("http://h/img", false, null).toString());
	}

	@Test
	public void sessionKeepsTheAppsAndReportsAnUnreachableServer() throws Exception {
		ValdelixCore.start(RuntimeEnvironment.getApplication(), "player-1");
		List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
		ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
			public void onFailure(Throwable error) { results.add(error); }
			public void onSuccess(Object response) { results.add(response); }
		};
		// The server answers the login with a session_id and an app list built from its
		// id-to-package map.
		ValdelixAdServer server = new ValdelixAdServer(Map.of("3", "jp.example.three"));
		try {
			new ValdelixSession(SdkType.SDK_REWARD).startSession(handler);
			waitFor(results, 1);
		} finally {
			server.stop();
		}
		assertTrue(server.requests.get(0).startsWith("/reward/ra1/login?sdk_type=reward&udid="));
		assertTrue(((JSONObject) results.get(0)).getString("session_id").length() > 0);
		// The session stores the returned app list in preferences under reward_apps, the key the
		// ad view test reads.
		assertEquals("[{\"id\":\"3\",\"package\":\"jp.example.three\"}]",
				ValdelixSettings.getPreferences().getString("reward_apps", null));

		// With the server stopped, the same login ends in onFailure with a Throwable.
		new ValdelixSession(SdkType.SDK_REWARD).startSession(handler);
		waitFor(results, 2);
		assertTrue(results.get(1) instanceof Throwable);
	}

	/**
	 * Polls up to 500 times at 10 ms, idling the main looper each round so queued callbacks run,
	 * and then asserts the exact size.
	 */
	private static void waitFor(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 500 && list.size() < size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(size, list.size());
	}
}
