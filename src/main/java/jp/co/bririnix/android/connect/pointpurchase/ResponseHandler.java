/*
 * Static relay from the billing side to the single registered PurchaseObserver. Each entry point
 * reads the current observer under the class lock, then passes a task to observer.post, so
 * callbacks arrive on the observer's handler thread. With no observer registered, results are
 * dropped. Purchase states are still written to PurchaseDatabase first, so the count survives even
 * with no observer.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.Context;

/**
 * PtBillServ が受けた課金の結果を、登録された PurchaseObserver へそのハンドラのスレッドで渡す。
 * 購入状態は先に PurchaseDatabase に書く。
 */
public class ResponseHandler {

	/**
	 * Only one observer at a time; register replaces the previous one. Reads and writes go through
	 * synchronized methods.
	 */
	private static PurchaseObserver sPurchaseObserver;

	/** 結果を受ける observer (画面ごとに登録し直す) */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		// Captured once, so the posted task calls this observer even if another registers before
		// it runs.
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static void responseCodeReceived(final PtBillServ.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId,
			String orderId, final long purchaseTime, final String developerPayload) {
		int quantity = 0;
		// A null state skips the database and reports quantity 0 along with the null state.
		if (purchaseState != null) {
			// The database is opened and closed per call, and the write runs on the caller's
			// thread before posting. This way the quantity the observer receives already includes
			// this order.
			PurchaseDatabase db = new PurchaseDatabase(context);
			quantity = db.updatePurchase(orderId, productId, purchaseState);
			db.close();
		}
		final int fQuantity = quantity;
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, fQuantity, purchaseTime, developerPayload);
				}
			});
		}
	}
}
