package jp.valdelix.sdk.reward;

import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.Utils;

/**
 * リワードの通信用処理.
 */
public class RewardNetworkCore {

	/** Ids of the reward-wall apps already installed (sent as appli_id_list[]). */
	public static List<String> getInstalledAppliIdList() {
		return Utils.getInstalledIds(SdkType.SDK_REWARD);
	}
}
