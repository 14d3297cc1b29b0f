/*
 * Dispatches each billing broadcast by action to the matching static PtBillServ handler; any other
 * action is ignored.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * Google Play アプリ内課金 v2 の broadcast (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) を
 * 受けて PtBillServ に渡す (マニフェストで登録)。
 */
public class BillingReceiver extends BroadcastReceiver {

	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DebugLog.d(TAG, "onReceive: " + action);
		if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// Signed data and signature are passed on as received; PtBillServ decides whether to
			// keep them.
			PtBillServ.purchaseStateChanged(context, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			PtBillServ.getPurchaseInformation(context, intent.getStringExtra(Consts.NOTIFICATION_ID));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// Missing extras fall back to request ID -1 and to RESULT_ERROR's number, which
			// ResponseCode.valueOf maps back to RESULT_ERROR.
			PtBillServ.checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID),
					Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
							Consts.ResponseCode.RESULT_ERROR.ordinal())));
		}
	}
}
