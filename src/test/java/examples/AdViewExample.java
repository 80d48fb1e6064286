/*
 * Runs the ad SDK against a local ad server, in this order: an interstitial opened before
 * ValdelixCore.start, a native interstitial that opens a session with the server, a second
 * interstitial, and the ad page activity started for result. load() does the web engine's part,
 * since Robolectric's WebView only records the URL it is given. The helper fetches the page over
 * HTTP and calls onPageFinished itself. Outcomes are printed, not asserted, so the output is what
 * shows the listener events and orientation changes.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.ValdelixAdServer;

/** The game's part: starts the SDK, opens an interstitial, a native interstitial and the ad page activity. */
@RunWith(RobolectricTestRunner.class)
public class AdViewExample {
	/**
	 * One listener is shared by every ad. Each callback just prints, so the printed order shows
	 * which events each ad fired.
	 */
	private static final ValdelixListenerContainer LISTENER = new ValdelixListenerContainer() {
		public void OnOpened() { System.out.println("  listener: OnOpened"); }
		public void OnFailedOpen(Throwable t) { System.out.println("  listener: OnFailedOpen " + t.getMessage()); }
		public void OnClosed() { System.out.println("  listener: OnClosed"); }
		public void OnClosedWithError(int code, String message) { System.out.println("  listener: OnClosedWithError " + code); }
		public void OnLoaded() { System.out.println("  listener: OnLoaded"); }
	};

	/** Plays the web engine: fetches the page from the ad server (following the login's redirect), then says it finished. */
	private static void load(WebView view) throws Exception {
		// Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper so
		// queued load calls reach the shadow.
		for (int i = 0; i < 500 && shadowOf(view).getLastLoadedUrl() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String url = shadowOf(view).getLastLoadedUrl();
		System.out.println("  loaded: " + url);
		// URL connections follow HTTP redirects by default, so the printed page is the one at the
		// end of any redirect.
		try (InputStream in = new URL(url).openStream()) {
			System.out.println("  page:   " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Calling onPageFinished on the view's own client is the signal the SDK waits for to treat
		// the page as loaded.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	@Test
	public void run() throws Exception {
		// The map pairs ad ids with package names. Only jp.example.five is installed below, so
		// only that pair has an installed package.
		ValdelixAdServer server = new ValdelixAdServer(Map.of("5", "jp.example.five", "3", "jp.example.three"));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			PackageInfo installed = new PackageInfo();
			installed.packageName = "jp.example.five";
			shadowOf(activity.getPackageManager()).installPackage(installed);

			System.out.println("interstitial before the SDK starts:");
			// Opened before ValdelixCore.start, so this call shows what the SDK does without a
			// started core.
			new ValdelixAdViewInterstitial(activity, SdkType.SDK_RECOMMEND, LISTENER).open(30, "top");
			ValdelixCore.start(activity, "player-1");

			System.out.println("native interstitial (session with the ad server, then the image page):");
			ValdelixAdViewInterstitial nativeAd = new ValdelixAdViewInterstitial(activity, SdkType.SDK_RECOMMEND, LISTENER);
			nativeAd.openNative(50, "native", server.url("/image/interstitial"));
			load(nativeAd);
			// The first request the server recorded is the one made by openNative.
			System.out.println("  ad server saw: " + server.requests.get(0));
			((View) nativeAd.getParent()).performClick();

			System.out.println("interstitial (now with the installed ad id from the session):");
			ValdelixAdViewInterstitial ad = new ValdelixAdViewInterstitial(activity, SdkType.SDK_RECOMMEND, LISTENER);
			ad.open(30, "top");
			load(ad);
			System.out.println("  visible: " + (ad.getVisibility() == View.VISIBLE) + ", orientation forced: " + activity.getRequestedOrientation());
			((View) ad.getParent()).performClick();
			System.out.println("  orientation restored: " + activity.getRequestedOrientation());

			System.out.println("ad page activity:");
			new ValdelixAdViewInterstitial(activity, SdkType.SDK_REWARD, LISTENER)
					.openActivity(null, null, AdModel.INTERSTITIAL, "wall", AdVerticalAlign.TOP);
			// openActivity asks to start an activity for a result. Robolectric does not launch it,
			// so the test builds ValdelixWebViewActivity from the recorded intent.
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			System.out.println("  started for result, request code " + started.requestCode);
			ValdelixWebViewActivity page = Robolectric.buildActivity(ValdelixWebViewActivity.class, started.intent).setup().get();
			load(firstWebView(page));
			page.onBackPressed();
		} finally {
			// Stopping the server in finally frees it even when a step throws.
			server.stop();
		}
	}

	private static WebView firstWebView(Activity page) {
		// Takes the first child of the content frame, which this example expects to be the page's
		// WebView.
		return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}
}
