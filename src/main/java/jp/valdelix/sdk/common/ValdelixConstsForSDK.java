package jp.valdelix.sdk.common;

/**
 * SDKごとの定数.
 */
public class ValdelixConstsForSDK {

	/** Which SDK a view serves: the recommend wall or the reward wall. */
	public enum SdkType {
		SDK_RECOMMEND("recommend"),
		SDK_REWARD("reward");

		private final String typeName;

		SdkType(String typeName) {
			this.typeName = typeName;
		}

		public String getTypeName() {
			return typeName;
		}
	}
}
