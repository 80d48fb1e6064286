/*
 * Each enum constant carries the value its getter returns for its query parameter: INTERSTITIAL
 * gives "interstitial" and TOP gives 0.
 */
package jp.valdelix.sdk.common;

/**
 * 広告表示の定数.
 */
public class ValdelixConsts {

	/** 広告の表示モデル (query "ad_model"). */
	public enum AdModel {
		INTERSTITIAL("interstitial");

		private final String adModel;

		AdModel(String adModel) {
			this.adModel = adModel;
		}

		public String getAdModelString() {
			return adModel;
		}
	}

	/** オーバーレイ時の垂直表示位置 (query "vertical_align"). */
	public enum AdVerticalAlign {
		TOP(0);

		private final int align;

		AdVerticalAlign(int align) {
			this.align = align;
		}

		public int getAlign() {
			return align;
		}
	}
}
