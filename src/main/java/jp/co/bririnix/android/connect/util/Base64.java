/*
 * Wraps android.util.Base64. decode reads DEFAULT-mode input and turns the library's unchecked
 * IllegalArgumentException into a checked IOException. encodeBytes emits one unbroken line.
 */
package jp.co.bririnix.android.connect.util;

import java.io.IOException;

/**
 * Base64 (標準のアルファベット、パディングあり、改行なし)。android.util.Base64 を使う。
 */
public class Base64 {

	/**
	 * @throws IOException Base64 として読めない文字列
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The original exception is kept as the cause, and its message is carried after the
			// prefix.
			throw new IOException("bad Base64: " + e.getMessage(), e);
		}
	}

	/** 例: "ab" のバイト列 -> "YWI=" */
	public static String encodeBytes(byte[] source) {
		// NO_WRAP adds no newlines at all; DEFAULT would break lines every 76 characters and end
		// with a newline.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
