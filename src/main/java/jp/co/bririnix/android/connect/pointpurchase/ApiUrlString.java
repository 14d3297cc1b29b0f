/*
 * Builds point purchase API addresses by picking the prefix for the environment in
 * UrlString.urlBase, to which callers append the API name, and joins request parameters into one
 * form string.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import java.util.Map;

import jp.co.bririnix.android.connect.UrlString;

/**
 * ポイント購入API の URL とパラメータ。
 * URL は getPrefixApiUrl() の後に API 名 (leafId) を付けて使う。
 */
public class ApiUrlString {

	/** ポイント購入API URL (末尾に API 名を付ける) 0=本番環境、1=評価環境、2=開発環境 */
	private static final String[] URL_POINT_PURCHASE_API = {
		"http://api1.portal.example/index_api.php?branchId=PointPurchaseApi&leafId=",					//0=本番環境用
		"",																								//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect_api/index_api.php?branchId=PointPurchaseApi&leafId="		//2=開発環境用
	};

	/** UrlString.urlBase の環境の API URL (leafId= まで) */
	public static String getPrefixApiUrl() {
		// UrlString.urlBase must be 0, 1 or 2 to index this array.
		return URL_POINT_PURCHASE_API[UrlString.urlBase];
	}

	/**
	 * map を "k=v&k=v" にする。値は呼び出し側がエンコード済みのものをそのまま使い、null は空にする。
	 * apiName はどの API 向けかを示すだけで (URL 側が leafId で名指しする)、文字列には入らない。
	 */
	public static String createRequestParam(Map<String, String> map, String apiName) {
		StringBuilder sb = new StringBuilder();
		// Pairs follow the map's iteration order, so a HashMap gives no fixed order; example:
		// {a=1, b=null} gives a=1&b=.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=');
			if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
		}
		return sb.toString();
	}
}
