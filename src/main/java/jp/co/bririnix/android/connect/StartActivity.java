/*
 * Acts as a launch gate that reports a result to whoever started it. onCreate loads ProjectConfig
 * and passes it the launch intent. The first onResume then either opens LicenseActivity, when
 * either licensing flag is set, or finishes at once with RESULT_OK. A later onResume, such as
 * after LicenseActivity returns, asks LicenseManager whether licensing succeeded and either
 * finishes with RESULT_OK or shows an error dialog.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

public class StartActivity extends Activity {

	public static final long CHECK_TERMINAL_ILLEGAL_INTERVAL = 100L;
	public static final long CHECK_TERMINAL_ILLEGAL_TIMEOUT = 5000L;
	public Handler _handler = null;

	private StartActivity _instance = null;
	/**
	 * True only between onCreate and the first onResume, so the licensing flow starts once per
	 * creation and later resumes read its outcome.
	 */
	private boolean isCreate = false;

    /** 生成時のコールバック */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.d("StartActivity", "onCreate");
		super.onCreate(savedInstanceState); //スーパークラスのメソッドを実行

		// Runs before onResume, which reads ProjectConfig flags to choose its branch.
		ProjectConfig.readFile(this);
        ProjectConfig.setIntentParam(getIntent());
        _instance = this;
        isCreate = true;
    }

    /** 終了時のコールバック */
    @Override
    protected void onDestroy() {
        DebugLog.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    /** スタート時のコールバック */
    @Override
    protected void onStart() {
        DebugLog.d("StartActivity", "onStart");
        super.onStart();
    }

    /** 再開時のコールバック */
    @Override
    protected void onRestart() {
        DebugLog.d("StartActivity", "onRestart");
        super.onRestart();
    }

    /** Activity非アクティブ時のコールバック */
    @Override
    protected void onPause() {
        DebugLog.d("StartActivity", "onPause");
        super.onPause();
    }

    /** Activityアクティブ時のコールバック */
    @Override
    protected void onResume() {
        DebugLog.d("StartActivity", "onResume");
        super.onResume();
        if (isCreate) {
            if (ProjectConfig.ENABLE_AU_SMART_PASS || ProjectConfig.ENABLE_TSTORE_DRM) {
                DebugLog.d("StartActivity", "LicenseActivity スタート");
                Intent intent = new Intent(_instance, LicenseActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
            // Cleared so the resume that follows LicenseActivity takes the license-check branch
            // instead of starting LicenseActivity again.
            isCreate = false;
        } else {
            LicenseManager lm = LicenseManager.getInstance();
            if (lm.isLicensed()) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                // Not cancelable, so the only way out is OK, which finishes with RESULT_FIRST_USER
                // to signal failure.
                dlg.setCancelable(false);
                dlg.setTitle(lm.getErrorTitle());
                dlg.setMessage(lm.getErrorMessage());
                dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        setResult(RESULT_FIRST_USER, intent);
                        finish();
                    }
                });
                dlg.show();
            }

        }
    }

    /** Activity停止時のコールバック */
    @Override
    protected void onStop() {
        DebugLog.d("StartActivity", "onStop");
        super.onStop();
    }

    public boolean isDebugMode() {
        // Nonzero ADB_ENABLED counts as debug mode; if the setting is absent, the default 0 gives
        // false.
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
    }

}
