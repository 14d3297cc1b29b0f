/*
 * Dialog showing the custom progress layout, where show does nothing while the dialog is already
 * visible.
 */
package jp.co.bririnix.android.connect;

import android.app.Dialog;
import android.content.Context;

public class CustomProgressDialog extends Dialog {

	/**
	 * コンストラクタ
	 */
	public CustomProgressDialog(Context context) {
		super(context, R.style.nolineDialog);

		setContentView(R.layout.custom_progress_dialog);
	}
	
	/**
	 * ダイアログを表示する。
	 */
	@Override
	public void show() {
		if (! isShowing()) {
			super.show();
		}
	}
}
