package jp.valdelix.sdk.common.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 通信用URLの作成.
 */
public class ValdelixConnectionUtils {

	/**
	 * url followed by the pairs as a query string ("&" when url already has one). Values are
	 * URL-encoded when encode is set; otherwise they go as given (already encoded or plain).
	 */
	public static StringBuilder makeURL(String url, boolean encode, List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder(url);
		if (params == null) {
			return sb;
		}
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (BasicNameValuePair param : params) {
			String value = param.getValue();
			if (encode) {
				try {
					value = URLEncoder.encode(value, "utf-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			sb.append(separator).append(param.getName()).append('=').append(value);
			separator = '&';
		}
		return sb;
	}
}
