/*
 * Process-wide singleton that appends a timestamped line to the activity's preference log each
 * time the registered activity's payment ID differs from the last one seen. register must be
 * called before update, because update reads from mActivity. isRun reports whether any activity
 * has been registered.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 購入画面の内部ログ。登録した画面のペイメントIDが変わるたびに、時刻とIDを一行ずつ
 * 画面のプリファレンス (getPreferences) の POINT_PURCHASE_LOG_TEXT に足していく。
 */
public class PurchaseStatusLog {

	/** PointPurchaseActivity.LOG_TEXT_KEY と同じキー */
	private static final String LOG_TEXT_KEY = "POINT_PURCHASE_LOG_TEXT";

	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	private static PurchaseStatusLog sInstance;

	private PointPurchaseActivity mActivity;
	private String mPaymentId;

	public static synchronized PurchaseStatusLog getInstance() {
		if (sInstance == null) {
			sInstance = new PurchaseStatusLog();
		}
		return sInstance;
	}

	/** ログを取る画面。今のペイメントIDから後の変化を記録する */
	public void register(PointPurchaseActivity activity) {
		mActivity = activity;
		// The ID held at registration counts as already logged, so only later changes add lines.
		mPaymentId = activity.getPaymentId();
	}

	public boolean isRun() {
		return mActivity != null;
	}

	/** ペイメントIDが変わっていれば一行足す (書き込みは apply で、待たない) */
	public void update() {
		String paymentId = mActivity.getPaymentId();
		// The comparison handles null on both sides. null to null is no change. null to "P1" logs
		// "paymentId=P1", and "P1" to null logs "paymentId=null".
		if (paymentId == null ? mPaymentId == null : paymentId.equals(mPaymentId)) {
			return;
		}
		mPaymentId = paymentId;
		// Locale.US keeps the digits ASCII whatever the device locale is. The time uses the
		// device's default time zone.
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		// The whole log is read, one line is appended, and the text is written back each time.
		// Nothing here trims it.
		String text = prefs.getString(LOG_TEXT_KEY, "") + time + " paymentId=" + paymentId + "\n";
		// apply writes to disk in the background, but later getString calls on these preferences
		// see the new text at once.
		prefs.edit().putString(LOG_TEXT_KEY, text).apply();
	}
}
