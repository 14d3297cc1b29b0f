/*
 * Base class for a screen that receives billing results. Subclasses implement the four callbacks,
 * and ResponseHandler calls them only through post. post runs each delivery on the handler's
 * thread and drops it when the activity is finishing at that moment. Both fields are fixed at
 * construction.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.Activity;
import android.os.Handler;

/**
 * 課金の結果を受ける画面側。ResponseHandler.register で登録し、結果はコンストラクタの
 * ハンドラのスレッドで受ける。画面が終了中なら渡さない。
 */
public abstract class PurchaseObserver {

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(PtBillServ.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(PtBillServ.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/** r をハンドラのスレッドで実行する */
	void post(final Runnable r) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The check is made when the task runs, not when it is posted, so a result queued
				// just before the activity starts finishing is discarded.
				if (!mActivity.isFinishing()) {
					r.run();
				}
			}
		});
	}
}
