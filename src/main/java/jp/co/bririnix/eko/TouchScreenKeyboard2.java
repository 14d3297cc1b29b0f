/*
 * Holds a context and an EditText made from it so that open can force the soft keyboard on for
 * that view; init must run before open, or open fails on the null context.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * TouchScreenKeyboard2
 * Android のIme2キーボードボードを出力だけするためのクラス
 */
public class TouchScreenKeyboard2 {
	public static EditText m_editText = null;
	public static Context m_context = null;

	/**
	 * initialize
	 * @param context		アクティビティ
	 */
	public static void init(Context context) {
		m_context = context;
		m_editText = new EditText(m_context);
	}

	/**
	 * IME2キーボード表示をする
	 */
	public static void open() {
		InputMethodManager im =
			((InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE));
		im.showSoftInput(m_editText, InputMethodManager.SHOW_FORCED);
	}
}
