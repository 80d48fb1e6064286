package jp.valdelix.sdk.recommend;

import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.Utils;

/**
 * レコメンドの通信用処理.
 */
public class RecommendNetworkCore {

	/** Ids of the recommended apps already installed (sent as install_ad_id_list[]). */
	public static List<String> getInstalledAdidList() {
		return Utils.getInstalledIds(SdkType.SDK_RECOMMEND);
	}
}
