/*
 * Robolectric tests for the interstitial ad views, the mutex wait and the ad page activity, each
 * run against a local ValdelixAdServer that setUp starts with a map of ad ids to packages. setUp
 * also clears the SDK's static context, so a test is uninitialised until it calls
 * ValdelixCore.start. openLoaded opens an interstitial, then polls with waitFor, which idles the
 * main looper between sleeps, until the WebView has been given a URL. The tests then call the
 * WebViewClient's onPageFinished or onReceivedError by hand. They check the listener events Events
 * recorded, where the overlay sits in the content view, and the activity's requested orientation.
 */
package jp.valdelix.sdk.common.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.ValdelixAdServer;

@RunWith(RobolectricTestRunner.class)
public class ValdelixAdViewTest {
	/** The app's listener: records its events. */
	public static class Events implements ValdelixListenerContainer {
		/**
		 * Events are kept in the order they were reported, and the tests compare whole lists, so
		 * both order and count matter.
		 */
		public final List<String> list = Collections.synchronizedList(new ArrayList<String>());
		public void OnOpened() { list.add("OnOpened"); }
		public void OnFailedOpen(Throwable t) { list.add("OnFailedOpen " + t.getMessage()); }
		public void OnClosed() { list.add("OnClosed"); }
		/**
		 * Only the code is recorded, not the message.
		 */
		public void OnClosedWithError(int code, String message) { list.add("OnClosedWithError " + code); }
		public void OnLoaded() { list.add("OnLoaded"); }
	}

	private ValdelixAdServer server;
	private Activity activity;
	private ViewGroup content;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// The field is static (set on null), so clearing it puts the SDK back into its not-started
		// state before each test. The first test relies on this to get
		// VALDELIX_NEED_TO_INITIALIZE.
		Field context = ValdelixSettings.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(null, null); // the SDK not started yet
		server = new ValdelixAdServer(Map.of("5", "jp.example.five", "6", "jp.example.six"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = activity.findViewById(android.R.id.content);
		// Only jp.example.five is installed, so of the server's ids 5 and 6 only 5 shows up in
		// install_ad_id_list[] and in getInstalledAdidList.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "jp.example.five";
		shadowOf(activity.getPackageManager()).installPackage(installed);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Tries up to 500 times with 10 ms sleeps, about 5 s in all. It idles the main looper each
	 * round so posted callbacks get to run, and the final assert makes a timeout fail the test.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A non-null last loaded URL on the WebView shadow is the sign that open has finished its
	 * setup and started loading.
	 */
	private ValdelixAdViewInterstitial openLoaded(int alpha) throws InterruptedException {
		ValdelixAdViewInterstitial ad = new ValdelixAdViewInterstitial(activity, SdkType.SDK_RECOMMEND, events);
		ad.open(alpha, "top");
		waitFor(() -> shadowOf(ad).getLastLoadedUrl() != null);
		return ad;
	}

	/**
	 * The return URL is sent as one query value of the login URL, so it is form-encoded into it.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "utf-8");
	}

	@Test
	public void interstitialOpensAfterInitLoadsLoginAndCloses() throws Exception {
		// Before ValdelixCore.start, open reports OnFailedOpen with VALDELIX_NEED_TO_INITIALIZE
		// and never attaches the view.
		ValdelixAdViewInterstitial early = new ValdelixAdViewInterstitial(activity, SdkType.SDK_RECOMMEND, events);
		early.open(30, "top");
		assertEquals(List.of("OnFailedOpen VALDELIX_NEED_TO_INITIALIZE"), events.list);
		assertNull(early.getParent());
		events.list.clear();

		ValdelixCore.start(activity, "player-1");
		// The stored app list lets the ad URL name installed ids. Only 5 is installed, so only 5
		// appears below.
		ValdelixSettings.getPreferences().edit().putString("recommend_apps",
				"[{\"id\":\"5\",\"package\":\"jp.example.five\"},{\"id\":\"6\",\"package\":\"jp.example.six\"}]").apply();
		ValdelixAdViewInterstitial ad = openLoaded(30);
		ViewGroup overlay = (ViewGroup) ad.getParent();
		assertEquals(content, overlay.getParent());
		// The expected values fit background alpha = 255 × (100 − alpha) / 100, with alpha clamped
		// to 0..100. 30 gives 178.5, truncated to 178; 150 gives 0; −20 gives 255.
		assertEquals(178, ((ColorDrawable) overlay.getBackground()).getAlpha());
		// 1 is SCREEN_ORIENTATION_PORTRAIT, locked while the ad is open. 170 expects −1,
		// SCREEN_ORIENTATION_UNSPECIFIED, once it closes.
		assertEquals(1, activity.getRequestedOrientation());
		// The overlay's second child holds the progress indicator as its first child.
		View progress = ((ViewGroup) overlay.getChildAt(1)).getChildAt(0);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());

		// The login redirects to this app index page. It carries installed id 5 only, is_sdk=1,
		// the location, the model and vertical_align=0.
		String rturl = server.url("/recommend/l2/app_index?install_ad_id_list[]=5&is_sdk=1&ad_location=top&ad_model=interstitial&vertical_align=0");
		assertEquals(server.url("/recommend/la1/login?sdk_type=recommend&udid=" + ValdelixSettings.getUdid()
				+ "&user_id=player-1&rturl=" + enc(rturl)), shadowOf(ad).getLastLoadedUrl());

		// No page really loads under Robolectric, so the finish is signalled by hand. It shows the
		// web view, hides the progress as INVISIBLE rather than GONE, and reports OnLoaded before
		// OnOpened.
		shadowOf(ad).getWebViewClient().onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(List.of("OnLoaded", "OnOpened"), events.list);

		// A tap on the dimmed overlay closes the ad, restores the orientation and detaches the
		// overlay.
		overlay.performClick();
		assertEquals(List.of("OnLoaded", "OnOpened", "OnClosed"), events.list);
		assertEquals(-1, activity.getRequestedOrientation());
		assertNull(overlay.getParent());
	}

	@Test
	public void backKeyClosesAndLoadErrorFailsWithoutOnClosed() throws Exception {
		ValdelixCore.start(activity, "player-1");
		ValdelixAdViewInterstitial ad = openLoaded(0);
		ViewGroup overlay = (ViewGroup) ad.getParent();
		// The interstitial handles the back key itself: key up closes it with OnClosed.
		ad.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("OnClosed"), events.list);
		assertNull(overlay.getParent());

		events.list.clear();
		ad = openLoaded(0);
		overlay = (ViewGroup) ad.getParent();
		// A load error reports OnFailedOpen with the error's description and no OnClosed. It still
		// removes the overlay and restores the orientation.
		shadowOf(ad).getWebViewClient().onReceivedError(ad, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(ad).getLastLoadedUrl());
		assertEquals(List.of("OnFailedOpen net::ERR_NAME_NOT_RESOLVED"), events.list);
		assertNull(overlay.getParent());
		assertEquals(-1, activity.getRequestedOrientation());
	}

	@Test
	public void withoutCloseOnBackTheBackKeyIsLeftToTheActivity() {
		// A plain ValdelixAdViewCore returns false for back down and up, so the activity still
		// receives the key.
		ValdelixAdViewCore ad = new ValdelixAdViewCore(activity, SdkType.SDK_RECOMMEND, events);
		assertFalse(ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(ad.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void alphaIsClampedAndTheBoxScaledBetweenMargins() throws Exception {
		ValdelixCore.start(activity, "player-1");
		ValdelixAdViewInterstitial ad = openLoaded(150);
		ViewGroup overlay = (ViewGroup) ad.getParent();
		assertEquals(0, ((ColorDrawable) overlay.getBackground()).getAlpha());
		// 0 is SCREEN_ORIENTATION_LANDSCAPE, matching the landscape qualifier, where the previous
		// test got portrait.
		assertEquals(0 /* SCREEN_ORIENTATION_LANDSCAPE */, activity.getRequestedOrientation());
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		// frame 640x(312 - 8 margin): scale = min(640 / 784, 304 / 632), box 377x304 centred: 131 px each side
		assertEquals(List.of(640, 312), List.of(content.getWidth(), content.getHeight()));
		// The 4 px top and bottom margins are the 8 px frame margin split in two, which is why
		// only 304 px of height is left for the box.
		assertEquals(List.of(131, 4, 131, 4), List.of(box.leftMargin, box.topMargin, box.rightMargin, box.bottomMargin));

		ad.close();
		// The previous ad is closed first so this one is the only overlay. Alpha −20 clamps to 0,
		// giving a fully opaque 255 background.
		assertEquals(255, ((ColorDrawable) ((ViewGroup) openLoaded(-20).getParent()).getBackground()).getAlpha());
	}

	@Test
	public void closingAViewRaisesTheOneBelowIt() throws Exception {
		ValdelixCore.start(activity, "player-1");
		ValdelixAdViewInterstitial first = openLoaded(0);
		ValdelixAdViewInterstitial second = openLoaded(0);
		View game = new View(activity);
		content.addView(game);
		// The game view was added after both overlays, yet closing the second overlay puts the
		// first one's overlay back on top. The idle runs anything close posted to the main looper
		// before the order is checked.
		second.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first.getParent(), content.getChildAt(content.getChildCount() - 1));

		content.bringChildToFront(game);
		// When the remaining view closes, the game view brought to the front stays on top.
		first.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game, content.getChildAt(content.getChildCount() - 1));
		assertEquals(List.of("OnClosed", "OnClosed"), events.list);
	}

	@Test
	public void mutexWaitsForInitialisation() throws Exception {
		List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());
		ValdelixMutexCheckHandler initialised = new ValdelixMutexCheckHandler() {
			public boolean check() { return Utils.isSDKInitialized(); }
			public void onFinish(boolean result) { results.add(result); }
		};
		// With a 50 ms limit and the SDK not started, the handler is told false once.
		ValdelixMutex.WaitFor(50L, initialised);
		waitFor(() -> results.size() == 1);
		// A null limit waits without end: nothing arrives within 100 ms, and true comes only after
		// ValdelixCore.start.
		ValdelixMutex.WaitFor(null, initialised);
		Thread.sleep(100);
		assertEquals(List.of(false), results);
		ValdelixCore.start(activity, "player-1");
		waitFor(() -> results.size() == 2);
		assertEquals(List.of(false, true), results);
	}

	@Test
	public void nativeInterstitialStartsASessionAndLoadsTheImagePage() throws Exception {
		ValdelixCore.start(activity, "player-1");
		ValdelixAdViewInterstitial ad = new ValdelixAdViewInterstitial(activity, SdkType.SDK_RECOMMEND, events);
		// The native path shows a popup and logs in through a JSON request (format=json, no
		// rturl). It then loads the given image URL with location, model and vertical_align=0
		// appended.
		ad.openNative(50, "native", server.url("/image/interstitial"));
		assertTrue(ad._popup.isShowing());
		waitFor(() -> shadowOf(ad).getLastLoadedUrl() != null);
		assertEquals(List.of("/recommend/la1/login?sdk_type=recommend&udid=" + ValdelixSettings.getUdid()
				+ "&user_id=player-1&format=json"), server.requests);
		assertEquals(server.url("/image/interstitial?ad_location=native&ad_model=interstitial&vertical_align=0"),
				shadowOf(ad).getLastLoadedUrl());
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		// popup 320x470, frame (320 - 32 margins)x470: scale = 288 / 608, box 288x399 centred: 35 px above and below
		assertEquals(List.of(24, 35, 8, 35), List.of(box.leftMargin, box.topMargin, box.rightMargin, box.bottomMargin));
		// Only the installed id 5 is listed, as jp.example.six is not installed.
		assertEquals(List.of("5"), RecommendNetworkCore.getInstalledAdidList());

		((View) ad.getParent()).performClick();
		// Closing through the overlay also clears _popup to null.
		assertNull(ad._popup);
		assertEquals(List.of("OnClosed"), events.list);
	}

	@Test
	public void adPageActivityLoadsTheLoginAndReportsToItsListener() throws Exception {
		ValdelixCore.start(activity, "player-1");
		ValdelixSettings.getPreferences().edit().putString("reward_apps", "[{\"id\":\"3\",\"package\":\"jp.example.five\"}]").apply();
		ValdelixAdViewInterstitial ad = new ValdelixAdViewInterstitial(activity, SdkType.SDK_REWARD, events);
		// For the reward SDK, openActivity starts ValdelixWebViewActivity for a result. The
		// request code is copied into the "requestCode" extra and the SDK type into "sdktype".
		ad.openActivity(null, null, AdModel.INTERSTITIAL, "wall", AdVerticalAlign.TOP);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(started.requestCode, started.intent.getIntExtra("requestCode", -1));
		assertEquals("reward", started.intent.getStringExtra("sdktype"));
		// The stored reward_apps entry 3 points at the installed jp.example.five, so
		// appli_id_list[] carries 3.
		String rturl = server.url("/reward/r3/app_index?appli_id_list[]=3&ad_location=wall&vertical_align=0");
		String url = server.url("/reward/ra1/login?sdk_type=reward&udid=" + ValdelixSettings.getUdid()
				+ "&user_id=player-1&rturl=" + enc(rturl));
		assertEquals(url, started.intent.getStringExtra("url"));

		// The page activity shows a WebView as the first child of its content view and loads the
		// intent's url in it.
		ValdelixWebViewActivity page = Robolectric.buildActivity(ValdelixWebViewActivity.class, started.intent).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		page.onBackPressed();
		assertTrue(page.isFinishing());
		// The events reach the listener given to the ad view, even though they come from the
		// separate activity.
		assertEquals(List.of("OnLoaded", "OnOpened", "OnClosed"), events.list);

		ad.openActivity(null, null, AdModel.INTERSTITIAL, "wall", AdVerticalAlign.TOP);
		// Each openActivity call uses a fresh request code.
		assertFalse(started.requestCode == shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
