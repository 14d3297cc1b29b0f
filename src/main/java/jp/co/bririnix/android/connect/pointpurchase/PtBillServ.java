/*
 * All state is static and guarded by the PtBillServ class lock, so every instance shares one
 * binding, one queue of waiting requests and one held purchase record. runRequest sends at once
 * when bound; otherwise it binds and queues, and onServiceConnected drains the queue under the
 * same lock. setContext, or a broadcast arriving through BillingReceiver, must come before any
 * request, because binding and the request bundle use the stored application context. A purchase
 * runs through requestPurchase, a RESPONSE_CODE, an IN_APP_NOTIFY that triggers
 * getPurchaseInformation, a PURCHASE_STATE_CHANGED that stores the signed data, and finally
 * confirmNotifications and clearStaticData.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play アプリ内課金 v2 のクライアント。
 * 暗黙 Intent (Consts.MARKET_BILLING_SERVICE_ACTION) で Play の IMarketBillingService を bind し、
 * 要求 (CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE, GET_PURCHASE_INFORMATION, CONFIRM_NOTIFICATIONS) を送る。
 * Play からの broadcast は BillingReceiver が受けてここへ渡す。受けた署名データ・署名・通知IDは
 * プロセスで一つ (static) 持ち、結果は ResponseHandler が登録された PurchaseObserver へ渡す。
 * 署名データを受けるとロックし、clearLockRecvResponse() か clearStaticData() までは次の署名データを
 * 受けない (未確認の通知は Play が後で通知し直す)。
 */
public class PtBillServ {

	private static final String TAG = "PtBillServ";

	/** bind に使うアプリケーションの Context */
	private static Context sContext;
	/** bind 済みの Play のサービス (未接続なら null) */
	private static IMarketBillingService sService;
	/** bind を要求済みか */
	private static boolean sBound = false;
	/** 接続を待つ要求 */
	private static final List<BillingRequest> sPendingRequests = new ArrayList<BillingRequest>();
	/** 送った購入要求 (request id → 要求)。RESPONSE_CODE で引く */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Sent with every GET_PURCHASE_INFORMATION; stays 0 until setNonce is called.
	 */
	private static long sNonce = 0;
	private static String sSignedData = null;
	private static String sSignature = null;
	/**
	 * Notification IDs from the orders of the accepted signed data; confirmNotifications removes
	 * the ones Play accepted.
	 */
	private static final List<String> sNotifyIds = new ArrayList<String>();
	private static boolean sLockRecvResponse = false;

	/**
	 * The callbacks come on the main thread and take the class lock, so they never interleave with
	 * runRequest or a broadcast handler.
	 */
	private static final ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (PtBillServ.class) {
				sService = IMarketBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder; the queued requests are then dropped
				// without running.
				if (sService == null) {
					DebugLog.e(TAG, "billing service not available");
					sPendingRequests.clear();
					return;
				}
				// Queued requests run in the order they were queued; their results are not
				// reported back, since runRequest already returned true to the callers.
				for (BillingRequest request : sPendingRequests) {
					request.runOnService();
				}
				sPendingRequests.clear();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (PtBillServ.class) {
				sService = null;
				// Clearing sBound lets the next runRequest bind again.
				sBound = false;
			}
		}
	};

	/** 購入画面を開く画面 */
	private PointPurchaseActivity mActivity;

	public PtBillServ() {
	}

	public void setContext(Context context) {
		setAppContext(context);
	}

	public void setPointPurchaseActivity(PointPurchaseActivity activity) {
		mActivity = activity;
	}

	/** 課金が使えるか問い合わせる。答えは PurchaseObserver.onBillingSupported。Play が無ければ false */
	public boolean checkBillingSupported() {
		return runRequest(new CheckBillingSupported(), true);
	}

	/** sku の購入を要求し、Play の購入画面を開く。結果は PurchaseObserver に届く */
	public boolean requestPurchase(String sku, String payload) {
		// mActivity must be set first, since RequestPurchase uses it to open Play's purchase
		// screen.
		return runRequest(new RequestPurchase(mActivity, sku, payload), true);
	}

	/** 持っている署名データ・署名・通知IDを捨て、ロックを外す */
	public void clearStaticData() {
		synchronized (PtBillServ.class) {
			sSignedData = null;
			sSignature = null;
			sNotifyIds.clear();
			sLockRecvResponse = false;
		}
	}

	/** 最後に受けた署名データ (JSON: nonce, orders[])。無ければ null */
	public String getSignedData() {
		synchronized (PtBillServ.class) {
			return sSignedData;
		}
	}

	public String getSignature() {
		synchronized (PtBillServ.class) {
			return sSignature;
		}
	}

	/** 持っている通知IDを Play に確認する (CONFIRM_NOTIFICATIONS)。確認できたものは捨てる */
	public boolean confirmNotifications() {
		String[] notifyIds;
		synchronized (PtBillServ.class) {
			// Copied under the lock so the request works on a fixed snapshot; with no IDs, an
			// empty array is sent.
			notifyIds = sNotifyIds.toArray(new String[sNotifyIds.size()]);
		}
		// Not queued: when not yet bound, this starts the bind and returns false, and the caller
		// has to try again later.
		return runRequest(new ConfirmNotifications(notifyIds), false);
	}

	public void unbind() {
		synchronized (PtBillServ.class) {
			// unbindService is called only when a bind is recorded; sBound is false after a failed
			// bindService.
			if (sBound) {
				sContext.unbindService(sConnection);
			}
			sBound = false;
			sService = null;
		}
	}

	/** 署名データの受け付けを再開する */
	public static synchronized void clearLockRecvResponse() {
		sLockRecvResponse = false;
	}

	/** GET_PURCHASE_INFORMATION に付ける nonce (サーバが InitBuyHistory で発行したもの) */
	public static synchronized void setNonce(long nonce) {
		sNonce = nonce;
	}

	/** まだ確認していない通知IDの数 */
	public static synchronized int getNotifyIdNum() {
		return sNotifyIds.size();
	}

	// ---- BillingReceiver から ----

	/** IN_APP_NOTIFY: 通知の購入情報を求める */
	static synchronized void getPurchaseInformation(Context context, String notifyId) {
		setAppContext(context);
		// Each IN_APP_NOTIFY asks only for its own notification ID, with the current nonce.
		runRequest(new GetPurchaseInformation(sNonce, new String[] { notifyId }), true);
	}

	/** RESPONSE_CODE: 送った要求への応答 */
	static synchronized void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		// remove lets each request ID match at most once; IDs never stored, such as those of
		// CHECK_BILLING_SUPPORTED, are ignored.
		BillingRequest request = sSentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	/** PURCHASE_STATE_CHANGED: 署名データを持ち、各注文を ResponseHandler に渡す */
	static synchronized void purchaseStateChanged(Context context, String signedData, String signature) {
		// A null signedData is dropped without taking the lock.
		if (sLockRecvResponse || signedData == null) {
			DebugLog.d(TAG, "signed data not taken: locked=" + sLockRecvResponse);
			return;
		}
		JSONArray orders;
		try {
			// Missing orders count as an empty list, which still stores the data and sets the
			// lock.
			orders = new JSONObject(signedData).optJSONArray("orders");
			if (orders == null) {
				orders = new JSONArray();
			}
			List<String> notifyIds = new ArrayList<String>();
			for (int i = 0; i < orders.length(); i++) {
				// The IDs are collected before anything is stored, so a parse error in this pass
				// leaves the held data unchanged.
				String notifyId = orders.getJSONObject(i).optString("notificationId", null);
				if (notifyId != null) {
					notifyIds.add(notifyId);
				}
			}
			sSignedData = signedData;
			sSignature = signature;
			sNotifyIds.clear();
			sNotifyIds.addAll(notifyIds);
			sLockRecvResponse = true;
			// Each order reaches ResponseHandler only after the data is stored and locked; a
			// missing purchaseState or productId throws and ends the loop, but the data stays
			// stored and locked.
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				ResponseHandler.purchaseResponse(context,
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"),
						order.optString("orderId", null),
						order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			DebugLog.e(TAG, "bad signed data: " + e);
		}
	}

	private static synchronized void setAppContext(Context context) {
		// Only the application context is kept, so the static field does not hold on to an
		// activity.
		sContext = context.getApplicationContext();
	}

	/** 接続済みなら request をすぐ送る。未接続なら bind し、queue のときは接続後に送る */
	private static synchronized boolean runRequest(BillingRequest request, boolean queue) {
		// Example: a first checkBillingSupported with no binding calls bindService, queues the
		// request and returns true, and the answer comes later through onServiceConnected; if
		// bindService fails, it returns false and queues nothing.
		if (sService != null) {
			return request.runOnService();
		}
		if (!sBound) {
			sBound = sContext.bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION), sConnection,
					Context.BIND_AUTO_CREATE);
		}
		// A request that may not be queued returns false even when binding has just started.
		if (!sBound || !queue) {
			return false;
		}
		sPendingRequests.add(request);
		return true;
	}

	/** Play への要求一つ */
	abstract static class BillingRequest {
		/** Play のサービスに送る (PtBillServ のロック中)。送れたら true */
		abstract boolean run() throws RemoteException;

		/** RESPONSE_CODE broadcast で届いた応答 */
		void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		/**
		 * A RemoteException is logged, the cached service is cleared and the request counts as not
		 * sent.
		 */
		boolean runOnService() {
			try {
				return run();
			} catch (RemoteException e) {
				DebugLog.e(TAG, "billing service: " + e);
				sService = null;
				return false;
			}
		}

		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, sContext.getPackageName());
			return request;
		}

		static Consts.ResponseCode responseCode(Bundle response) {
			// A response without RESPONSE_CODE reads as RESULT_ERROR.
			return Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE,
					Consts.ResponseCode.RESULT_ERROR.ordinal()));
		}
	}

	static class CheckBillingSupported extends BillingRequest {
		@Override
		boolean run() throws RemoteException {
			Bundle response = sService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			boolean supported = responseCode(response) == Consts.ResponseCode.RESULT_OK;
			// The answer goes to ResponseHandler from inside run, whether the request was sent at
			// once or after a queued connect.
			ResponseHandler.checkBillingSupportedResponse(supported);
			return supported;
		}
	}

	/** 購入要求。応答は PurchaseObserver.onRequestPurchaseResponse */
	public static class RequestPurchase extends BillingRequest {
		public String mProductId;
		private final String mDeveloperPayload;
		private final PointPurchaseActivity mActivity;

		RequestPurchase(PointPurchaseActivity activity, String productId, String developerPayload) {
			mActivity = activity;
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		boolean run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = sService.sendBillingRequest(request);
			// Play returns a PendingIntent for its purchase screen; without one the request
			// failed, and its code is only logged.
			final PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				DebugLog.e(TAG, "REQUEST_PURCHASE: " + responseCode(response));
				return false;
			}
			// Kept by request ID so the later RESPONSE_CODE broadcast reaches this object through
			// checkResponseCode.
			sSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID), this);
			// Play の購入画面を開く
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// run may be called from whatever thread called runRequest, so the screen
						// is opened from the UI thread.
						mActivity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						DebugLog.e(TAG, "buy page: " + e);
					}
				}
			});
			return true;
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** RESTORE_TRANSACTIONS の要求 (PurchaseObserver.onRestoreTransactionsResponse が名指す。このアプリは送らない) */
	public static class RestoreTransactions {
	}

	static class GetPurchaseInformation extends BillingRequest {
		private final long mNonce;
		private final String[] mNotifyIds;

		GetPurchaseInformation(long nonce, String[] notifyIds) {
			mNonce = nonce;
			mNotifyIds = notifyIds;
		}

		@Override
		boolean run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			// Only the immediate answer is checked here; the purchase details arrive later as
			// PURCHASE_STATE_CHANGED.
			return responseCode(sService.sendBillingRequest(request)) == Consts.ResponseCode.RESULT_OK;
		}
	}

	static class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		boolean run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			if (responseCode(sService.sendBillingRequest(request)) != Consts.ResponseCode.RESULT_OK) {
				return false;
			}
			// IDs are removed only after Play answers RESULT_OK; on any other code they stay for
			// the next confirmNotifications, and getNotifyIdNum still counts them.
			sNotifyIds.removeAll(Arrays.asList(mNotifyIds));
			return true;
		}
	}
}
