/*
 * Runs a license check through ArmManager and keeps the outcome in static fields shared by the
 * single lazily created instance. init moves the state from NONE through INIT to CHECK and starts
 * the check. The library later calls onArmResult, which sets DONE, records the license and any
 * error message, and forwards the raw status to the handler. setHandler must be called before the
 * result arrives, or the status is only logged.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.os.Handler;

import com.skt.arm.ArmListener;
import com.skt.arm.ArmLog;
import com.skt.arm.ArmManager;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.LicenseManager;
import jp.co.bririnix.android.connect.R;

/**
 * Tstore認証クラス
 */
public class TstoreAccount implements ArmListener {

	static TstoreAccount _instance = null;
	private ArmManager m_armManager;
	private Handler _handler = null;
	// ライセンス認証
	private static boolean mIsBind;

	public static final int AUSP_LISENCE_STATE_NONE = 0;
	public static final int AUSP_LISENCE_STATE_INIT = 1;
	public static final int AUSP_LISENCE_STATE_CHECK = 2;
	public static final int AUSP_LISENCE_STATE_DONE = 3;

	private static int		mLicensingState;
	private static boolean mIsLisence;

	static Context _context = null;

	private TstoreAccount(){
		DebugLog.d("TstoreAccount", "TstoreAccount コンストラクタ");
		// ライセンス認証
		mIsBind = false;
		mIsLisence = false;
		mLicensingState = AUSP_LISENCE_STATE_NONE;
	}

	/**
	 * Lazy creation is unsynchronized, so the first call must come from a single thread.
	 */
	public static TstoreAccount getInstance(){
		if (_instance == null){
			_instance = new TstoreAccount();
		}
		return _instance;
	}

	public int getLicensingStatus(){
		return mLicensingState;
	}

	public boolean isLicense(){
		return mIsLisence;
	}

	public boolean init(Context context){
		mLicensingState = AUSP_LISENCE_STATE_INIT;

		String appId = context.getString(R.string.tstore_app_id); // アプリID

		DebugLog.d("TstoreAccount.init", "Tstore DRM:appId=" + appId);

		// ライセンス状態を初期化
		mIsLisence = false;

		// The bound flag must be set first, because authorizeLicense advances the state to CHECK
		// only while bound.
		mIsBind = true;
		authorizeLicense(); // 認証状態をチェック中にする

		ArmLog.mBLogEnable = true;

		m_armManager = new ArmManager(context);
		m_armManager.setArmListener(this);

		m_armManager.ARM_Plugin_ExecuteARM(appId);

		return true;
	}

	/**
	 * Clears the bound flag so a later authorizeLicense leaves the state unchanged; the license
	 * result already held is kept.
	 */
	public void end(){
		mIsBind = false;
	}

	public void setHandler(Handler handler){
		_handler = handler;
	}

	/**
	 * 認証開始.
	 */
	public void authorizeLicense(){
		if (mIsBind) {
			mLicensingState = AUSP_LISENCE_STATE_CHECK;
		}
	}

	@Override
	public void onArmResult() {
		DebugLog.d("TstoreAccount", "Tstore DRM Result");

		mLicensingState = AUSP_LISENCE_STATE_DONE;
		mIsLisence = false;

		LicenseManager.getInstance();
		LicenseManager.mLicenseErrorMessage = "";

		int status = m_armManager.nNetState;
		// Only status 1 grants the license. Statuses 3 and 20 copy sResMsg into the shared error
		// message, and any other value leaves both unset but is still forwarded.
		switch (status) {
		case 1:// 正規の利用者
			mIsLisence = true;
			DebugLog.d("TstoreAccount", "onArmResult:ライセンス正規の利用者");
			break;
		case 3:// 正当な利用者では無い
		case 20:// 正当な利用者では無い
			DebugLog.d("TstoreAccount", "onArmResult:ライセンス不正な利用者:status=" + status);
			DebugLog.d("TstoreAccount", "onArmResult:sResMsg=" + m_armManager.sResMsg);
			//真に表示すべきメッセージ
			LicenseManager.mLicenseErrorMessage = m_armManager.sResMsg;
			break;

		default:
			break;
		}

		// The status number becomes the message's what field, so the handler branches on the same
		// values as this switch.
		if (_handler != null) {
			DebugLog.d("TstoreAccount", "ハンドラメッセージ送信");
			// ---------------------------------------- Handler通知
			// DRM認証のステータスを通知
			_handler.sendEmptyMessage(status);
		} else {
			DebugLog.d("TstoreAccount", "_handler=null");
		}
	}
}
