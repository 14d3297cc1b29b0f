/*
 * Shows a black screen with a spinner that cannot be cancelled while LicenseManager runs a license
 * check, then closes itself once the result is known. onCreate sets up the shared manager and
 * registers a Handler. The first onResume starts the check and shows the dialog. Each handler
 * message runs procLicense, which finishes the activity on success or on final failure and
 * restarts the check when the manager reports a retry. Because a result has arrived, any later
 * onResume runs procLicense again.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

public class LicenseActivity extends Activity {

	/**
	 * True only from onCreate until the first onResume, so the check and the dialog start once per
	 * activity instance.
	 */
	private boolean isCreate = false;
	private Handler licenseHandler = null;
	/**
	 * Set by every handler message and cleared once a later onResume has re-evaluated the result.
	 */
	private boolean responsedHandlerMessage = false;
	/**
	 * Follows the pause and resume state; it is read only by the log line in handleMessage.
	 */
	private boolean moveActivity = false;
	private ProgressDialog progressDialog = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.d("LicenseActivity", "onCreate");
		super.onCreate(savedInstanceState);

		LicenseManager lm = LicenseManager.getInstance();

		// LicenseManager初期化
		lm.init(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.rgb(0, 0, 0));
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		// Handler
		licenseHandler = new Handler() {
			public void handleMessage(Message msg) {
				DebugLog.d("LicenseActivity", "licenseHandler->handleMessage ,moveActivity =" + moveActivity);
				responsedHandlerMessage = true;

				procLicense();
			}
		};
		// The handler is registered after init and before onResume calls start(), so the manager
		// already has a target when it posts a result.
		lm.setHandler(licenseHandler);

		isCreate = true;
	}

	@Override
	protected void onStart() {
		DebugLog.d("LicenseActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		DebugLog.d("LicenseActivity", "onRsume");
		super.onResume();
		moveActivity = false;

		if (isCreate) {
			// 初回起動
			LicenseManager lm = LicenseManager.getInstance();
			// start() runs before the dialog is built because it sets the progress text that
			// getProgressMessage returns when the TstoreAccount check is enabled.
			lm.start();	
			isCreate = false;

			// プログレスダイアログ表示
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(lm.getProgressMessage());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}else if(responsedHandlerMessage){
			procLicense();
			responsedHandlerMessage=false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.d("LicenseActivity", "onPause");
		moveActivity = true;
	}

	@Override
	protected void onDestroy() {
		DebugLog.d("LicenseActivity", "onDestroy");
		LicenseManager lm = LicenseManager.getInstance();
		lm.end();
		super.onDestroy();
	}

	/**
	 * Chooses one of three outcomes from the manager's state. When licensed, it clears the
	 * handler, dismisses the dialog and finishes. On a retry, it updates the dialog text and calls
	 * start() again while keeping this handler. In any other case it also clears, dismisses and
	 * finishes.
	 */
	private void procLicense() {
		DebugLog.d("LicenseActivity", "procLicense");
		LicenseManager lm = LicenseManager.getInstance();
		if (lm.isLicensed()) {
			// Clearing the handler before finish() keeps the manager from posting to this activity
			// after it has closed.
			lm.clearHandler();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			finish();

		} else if (lm.isRetry()) {
			if (progressDialog != null) {
				DebugLog.d("LicenseActivity", lm.getProgressMessage());
				progressDialog.setMessage(lm.getProgressMessage());
			}
			lm.start();

		} else {
			lm.clearHandler();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			finish();
		}
	}
}
