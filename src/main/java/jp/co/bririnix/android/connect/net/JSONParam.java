/*
 * Wraps one JSONObject and reads it only through the opt methods, so missing keys and wrong types
 * give defaults instead of exceptions. Every reader checks for a null object first, which is the
 * state after the no-argument constructor or a failed setParam.
 */
package jp.co.bririnix.android.connect.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 応答 JSON (オブジェクト) から値を取り出す。null や JSON でない文字列を渡しても例外は出さず、
 * 何も持たない状態になる。ない値は文字列なら null、数値なら 0 を返す。
 */
public class JSONParam {

	private JSONObject mJson;

	public JSONParam() {
		mJson = null;
	}

	public JSONParam(String json) {
		setParam(json);
	}

	public JSONParam(JSONObject json) {
		mJson = json;
	}

	/**
	 * JSON テキストを読み込む。
	 * @return 読めたら true (読めなければ何も持たない)
	 */
	public boolean setParam(String json) {
		// Cleared first, so a failed parse never leaves the previous response readable.
		mJson = null;
		if (json == null) {
			return false;
		}
		try {
			mJson = new JSONObject(json);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/** key のオブジェクト。ないときは null */
	public JSONObject getJSONObject(String key) {
		if (mJson == null) {
			return null;
		}
		return mJson.optJSONObject(key);
	}

	/** key の値を文字列で (数値も文字列にする)。ない、または JSON の null なら null */
	public String getResponseData(String key) {
		return toText(mJson, key);
	}

	/** 配列 arrayKey の i 番目のオブジェクトの key の値。ないときは null */
	public String getResponseData(String arrayKey, int i, String key) {
		JSONArray array = getArray(arrayKey);
		if (array == null) {
			return null;
		}
		// optJSONObject gives null for an out-of-range index or a non-object entry, and toText
		// turns that into null.
		return toText(array.optJSONObject(i), key);
	}

	/** 配列 key の長さ。ないときは 0 */
	public int getResponseArrayLength(String key) {
		JSONArray array = getArray(key);
		return (array == null) ? 0 : array.length();
	}

	/** key の値 (数値または数字の文字列) を int で。ない、読めないときは 0 */
	public int getResponseInteger(String key) {
		if (mJson == null) {
			return 0;
		}
		// optInt converts numbers and numeric strings: 3.9 gives 3, the string 12 gives 12,
		// anything else 0.
		return mJson.optInt(key, 0);
	}

	/** key の値を16進の文字列 ("2a", "8000" など) として int で。ない、読めないときは 0 */
	public int getResponseHexInteger(String key) {
		String text = getResponseData(key);
		if (text == null) {
			return 0;
		}
		try {
			// Example: 2a gives 42 and 8000 gives 32768, while a 0x prefix or non-hex text gives
			// 0.
			return Integer.parseInt(text.trim(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private JSONArray getArray(String key) {
		if (mJson == null) {
			return null;
		}
		return mJson.optJSONArray(key);
	}

	private static String toText(JSONObject json, String key) {
		// isNull is true for a missing key and for JSON null alike; other values use toString, so
		// 5 gives "5" and true gives "true".
		if (json == null || json.isNull(key)) {
			return null;
		}
		return json.opt(key).toString();
	}
}
