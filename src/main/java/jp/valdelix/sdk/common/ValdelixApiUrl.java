/*
 * Builds the ad server's endpoint URLs by appending each constant's fixed path to a base read
 * once, when the class loads, from the api.base property.
 */
package jp.valdelix.sdk.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 広告サーバーのURL.<br>
 * The server's address (api.base) comes from valdelix.properties, shipped with the SDK.
 */
public class ValdelixApiUrl {

	/**
	 * Set during class initialisation, so an unreadable properties file surfaces as an
	 * ExceptionInInitializerError the first time the class is used.
	 */
	private static final String BASE = loadBase();

	public enum URL {
		RECOMMEND_LA1_LOGIN("/recommend/la1/login"),
		RECOMMEND_L2_APP_INDEX("/recommend/l2/app_index"),
		REWARD_RA1_LOGIN("/reward/ra1/login"),
		REWARD_R3_APP_INDEX("/reward/r3/app_index");

		private final String path;

		URL(String path) {
			this.path = path;
		}

		public String getUrl() {
			return BASE + path;
		}
	}

	private static String loadBase() {
		Properties props = new Properties();
		try (InputStream in = ValdelixApiUrl.class.getResourceAsStream("/valdelix.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("valdelix.properties unreadable", e);
		}
		return props.getProperty("api.base");
	}
}
