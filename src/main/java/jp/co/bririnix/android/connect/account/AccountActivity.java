/*
 * Lists the device's Google accounts; after the user confirms one in a dialog, the screen finishes
 * with its name under AccountManager.KEY_ACCOUNT_NAME, which BrowserActivity.onActivityResult
 * turns into an auth token. A static reference to the showing instance lets finishFirstLoggedIn
 * close the picker from elsewhere. Backing out without confirming leaves the default
 * RESULT_CANCELED, which the caller ignores.
 */
package jp.co.bririnix.android.connect.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;

/**
 * 初回ログイン時のGoogleアカウント選択画面
 * （選択したアカウント名をRESULT_OKで返す）
 */
public class AccountActivity extends Activity {

	/** 表示中のインスタンス */
	private static AccountActivity mInstance = null;

	private final List<ListItem> mList = new ArrayList<ListItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds this screen so finishFirstLoggedIn can close it.
		mInstance = this;
		setContentView(new AccountActivityLayout(this));

		for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
			ListItem item = new ListItem();
			item.address = account.name;
			mList.add(item);
		}
		// The layout is built in code, and its view IDs are the ordinals of
		// AccountActivityLayout.ID entries.
		ListView listView = (ListView) findViewById(AccountActivityLayout.ID.ACCOUNT_LIST.ordinal());
		listView.setAdapter(new ListItemAdapter(this, R.layout.account_item_row, mList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mList, which follows AccountManager's account order; with no
				// accounts the list is simply empty.
				showConfirmDialog(mList.get(position).address);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points here, so an older instance destroyed after a newer one
		// was created does not drop the newer reference.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	/**
	 * 選択したアカウントを使うか確認する
	 */
	private void showConfirmDialog(final String address) {
		final Dialog dialog = new Dialog(this, R.style.nolineDialog);
		DialogInnerLayout layout = new DialogInnerLayout(this,
				getString(R.string.select_googleAccount_dialog_title), address);
		dialog.setContentView(layout);
		layout.findViewById(DialogInnerLayout.ID.BUTTON_POSITIVE.ordinal()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.d("AccountActivity", "account=" + address);
				dialog.dismiss();
				Intent data = new Intent();
				data.putExtra(AccountManager.KEY_ACCOUNT_NAME, address);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.findViewById(DialogInnerLayout.ID.BUTTON_NEGATIVE.ordinal()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog, leaving the list open for another choice.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 初回ログインが済んだので、表示中の選択画面を閉じる
	 */
	public static void finishFirstLoggedIn() {
		if (mInstance != null) {
			mInstance.finish();
		}
	}
}
