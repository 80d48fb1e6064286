/*
 * Tracks the ad views on show as one stack per SDK type: a push appends, a remove drops the view
 * wherever it sits, and bringAdViewToFront raises the last pushed view of each stack. Every method
 * locks on the class.
 */
package jp.valdelix.sdk.common.adview;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * 表示中の広告Viewのスタック (SDKごと).
 */
class ValdelixAdViewUtils {

	private static final Map<SdkType, List<ValdelixAdViewCore>> stacks = new EnumMap<SdkType, List<ValdelixAdViewCore>>(SdkType.class);

	static synchronized void adViewStackPush(SdkType sdkType, ValdelixAdViewCore adView) {
		// A stack is created on the first push and kept afterwards, even once it is empty.
		if (!stacks.containsKey(sdkType)) {
			stacks.put(sdkType, new ArrayList<ValdelixAdViewCore>());
		}
		stacks.get(sdkType).add(adView);
	}

	static synchronized void adViewStackRemove(SdkType sdkType, ValdelixAdViewCore adView) {
		List<ValdelixAdViewCore> stack = stacks.get(sdkType);
		if (stack != null) {
			stack.remove(adView);
		}
	}

	/** Raises the top view of each SDK's stack again, on the UI thread. */
	static synchronized void bringAdViewToFront() {
		for (List<ValdelixAdViewCore> stack : stacks.values()) {
			if (!stack.isEmpty()) {
				final ValdelixAdViewCore top = stack.get(stack.size() - 1);
				// The raise runs on the UI thread of the top view's own activity, where view calls
				// belong.
				top._activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						top.bringAdViewToFront();
					}
				});
			}
		}
	}
}
