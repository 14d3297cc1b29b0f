/*
 * Static pass-throughs to android.util.Log; every call logs at its level with the given tag, and
 * nothing here filters by build type.
 */
package jp.co.bririnix.android.connect;

import android.util.Log;

/**
 * ログ出力 (android.util.Log へ渡す)。メッセージは null でもよく、その場合は "null" と出す。
 */
public class DebugLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
