/*
 * A process-wide singleton that runs the license check and reports the outcome through a Handler
 * the caller supplies. Callers use init, then setHandler, then start. start sets the status to
 * CHECK. When ProjectConfig.ENABLE_TSTORE_DRM is on, it gives TstoreAccount an internal Handler;
 * once that account reports status 3, the Handler sets the license flag, marks DONE and posts
 * message 0 to the caller. All state is held in static fields, so every call shares it.
 */
package jp.co.bririnix.android.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import jp.co.bririnix.android.connect.account.TstoreAccount;

public class LicenseManager {
	private static LicenseManager _instance = null;
	private static Context _context = null;
	private static Handler _handler = null;
	private static Handler auspHandler = null;
	/**
	 * Meaningful only once _status is DONE; isLicensed ignores it before then.
	 */
	private static boolean _license = false;
	private static boolean _retry = false;

	// ステータス
	public static int LICENSE_MANAGER_STATUS_NONE = 0;
	public static int LICENSE_MANAGER_STATUS_INIT = 1;
	public static int LICENSE_MANAGER_STATUS_CHECK = 2;
	public static int LICENSE_MANAGER_STATUS_DONE = 3;
	/**
	 * Moves from NONE to INIT in init, to CHECK in start, and to DONE when a result is ready.
	 * setStatus can overwrite it with any value.
	 */
	private static int _status = LICENSE_MANAGER_STATUS_NONE;
	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		if (_instance == null) {
			_instance = new LicenseManager();
		}
		return _instance;
	}

	public void init(Context context) {
		_context = context;

		_status = LICENSE_MANAGER_STATUS_INIT;
	}

	public void setHandler(Handler handler) {
		_handler = handler;
	}

	public void clearHandler() {
		_handler = null;
	}

	public String getErrorTitle(){return mLicenseErrorTitle;}
	public String getErrorMessage(){return mLicenseErrorMessage;}
	public String getProgressMessage(){return mLicenseProgressMessage;}

	public void start() {
		// Counts the checks started in this call; zero means there is nothing to wait for.
		int count=0;

		_status = LICENSE_MANAGER_STATUS_CHECK;
		_retry = false;

		if (_context != null) {
			// TSTORE_DRM Enable/Disable
			if (ProjectConfig.ENABLE_TSTORE_DRM) {
				count++;
				DebugLog.d("TSTORE_DRM","T-Storeライセンス認証を行っています。");
				mLicenseProgressMessage = "T-Storeライセンス認証を行っています。";

				TstoreAccount tstore = TstoreAccount.getInstance();

				// 認証ハンドラ
				auspHandler = new Handler() {
					public void handleMessage(Message msg) {
						boolean checkFinish = true;

						// Starts by assuming a license, then clears the flag when the account
						// status is not 3, or when it is 3 but isLicense() is false.
						LicenseManager._license=true;

						TstoreAccount tstore = TstoreAccount.getInstance();
						DebugLog.d("TSTORE_DRM","LicenseManager->ハンドラ駆動:status=" + tstore.getLicensingStatus());

						// 3: T-Store licensing finished
						if(tstore.getLicensingStatus() == 3){
							if (!tstore.isLicense()) {
								LicenseManager._license=false;
								DebugLog.d("TSTORE_DRM","LicenseManager->tstoreライセンス認証エラー");
								Toast.makeText(LicenseManager._context, mLicenseErrorMessage, Toast.LENGTH_LONG).show();
							}
						}else{
							// Any status other than 3 counts as still in progress: the license
							// stays false, the status is not DONE and the caller gets no message.
							LicenseManager._license = false;
							checkFinish = false;
						}

						if(checkFinish){
							_status = LICENSE_MANAGER_STATUS_DONE;
							if (_handler != null) {
								_handler.sendEmptyMessage(0);
							}
						}
					}
				};

				tstore.setHandler(auspHandler);

				// When TstoreAccount.init returns false, the handler is fired directly so that the
				// status test above runs at once.
				if(!tstore.init(_context)){
					auspHandler.sendEmptyMessage(0);
				}
			}
		}

		// With no check enabled, the result is immediately DONE and licensed, and the caller is
		// told synchronously inside start().
		if(count==0){
			_status = LICENSE_MANAGER_STATUS_DONE;
			_license=true;
			if (_handler != null) {
				_handler.sendEmptyMessage(0);
			}
		}
	}

	public void end() {
		// TSTORE_DRM Enable/Disable
		if (ProjectConfig.ENABLE_TSTORE_DRM) {
			TstoreAccount tstore = TstoreAccount.getInstance();
			tstore.end();
		}
	}

	public boolean isLicensed() {
		boolean ret = false;

		// Returns false before DONE whatever _license holds, so a result that is still pending
		// reads as unlicensed.
		if (_status == LICENSE_MANAGER_STATUS_DONE) {
			ret = _license;
		}

		return ret;
	}

	public boolean isRetry() {
		return _retry;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int st) {
		_status = st;
	}

	/**
	 * Passing false also fills the error title and message that getErrorTitle, getErrorMessage and
	 * the handler's Toast read.
	 */
	public void setLicense(boolean flag) {
		this._license = flag;
		if (this._license != true) {
			DebugLog.d("TSTORE_DRM","LicenseManager->認証エラー");
			mLicenseErrorTitle =  "認証エラー";
			mLicenseErrorMessage = "T-Stroreのライセンス認証に失敗しました\n";
		}
	}

	private static String mLicenseErrorTitle;
	public static String mLicenseErrorMessage;
	private static String mLicenseProgressMessage;
}
