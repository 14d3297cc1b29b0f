/*
 * Stand-in for Google Play's in-app billing v2 service (the Play Store app's service bound with
 * com.android.vending.billing.MarketBillingService.BIND), which is not on this host. It keeps the
 * open checkout and the purchase notifications not yet confirmed, and answers from them. It does
 * not pay unless a test's own call to setPay(true) says so: by default closing the checkout ends
 * it as cancelled by the user.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private boolean mPay = false;
	private long mRequestCount = 0;
	private int mOrderCount = 0;

	// 開いている購入画面 (closeCheckout まで)
	private long mCheckoutRequestId = -1;
	private String mCheckoutPackageName = null;
	private String mCheckoutSku = null;
	private String mCheckoutPayload = null;

	/** 通知ID → 未確認の注文 (packageName を含む) */
	private final Map<String, JSONObject> mNotifications = new LinkedHashMap<String, JSONObject>();

	/** @param context PURCHASE_INTENT を作り、broadcast を送るのに使う */
	public MarketBillingServiceStandIn(Context context) {
		mContext = context;
	}

	/** true なら、これから閉じる購入画面で支払う */
	public synchronized void setPay(boolean pay) {
		mPay = pay;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		long requestId = ++mRequestCount;
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			mCheckoutRequestId = requestId;
			mCheckoutPackageName = packageName;
			mCheckoutSku = request.getString("ITEM_ID");
			mCheckoutPayload = request.getString("DEVELOPER_PAYLOAD");
			Intent checkout = new Intent("com.android.vending.billing.CHECKOUT");
			checkout.setPackage("com.android.vending");
			checkout.putExtra("sku", mCheckoutSku);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int) requestId, checkout,
					PendingIntent.FLAG_IMMUTABLE);
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putParcelable("PURCHASE_INTENT", pendingIntent);
			response.putLong("REQUEST_ID", requestId);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			sendPurchaseStateChanged(packageName, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putLong("REQUEST_ID", requestId);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
				mNotifications.remove(notifyId);
			}
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putLong("REQUEST_ID", requestId);
		} else {
			// Every other method, RESTORE_TRANSACTIONS included, gets RESULT_DEVELOPER_ERROR in
			// this stub, whereas Play's v2 service accepts RESTORE_TRANSACTIONS and answers it
			// with the account's purchases in PURCHASE_STATE_CHANGED broadcasts.
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	/**
	 * 開いている購入画面を閉じる (利用者の操作)。支払う設定なら注文を作って通知し、
	 * そうでなければキャンセルを返す。開いていなければ false。
	 */
	public synchronized boolean closeCheckout() {
		if (mCheckoutSku == null) {
			return false;
		}
		if (mPay) {
			mOrderCount++;
			String notifyId = "notify-" + mOrderCount;
			JSONObject order = new JSONObject();
			try {
				order.put("notificationId", notifyId);
				order.put("orderId", System.currentTimeMillis() + "." + mOrderCount);
				order.put("packageName", mCheckoutPackageName);
				order.put("productId", mCheckoutSku);
				order.put("purchaseTime", System.currentTimeMillis());
				order.put("purchaseState", 0);
				order.put("developerPayload", mCheckoutPayload);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			mNotifications.put(notifyId, order);
			sendResponseCode(mCheckoutPackageName, mCheckoutRequestId, RESULT_OK);
			Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
			notify.setPackage(mCheckoutPackageName);
			notify.putExtra("notification_id", notifyId);
			mContext.sendBroadcast(notify);
		} else {
			sendResponseCode(mCheckoutPackageName, mCheckoutRequestId, RESULT_USER_CANCELED);
		}
		mCheckoutRequestId = -1;
		mCheckoutPackageName = null;
		mCheckoutSku = null;
		mCheckoutPayload = null;
		return true;
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.setPackage(packageName);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		mContext.sendBroadcast(intent);
	}

	// 通知IDの注文を署名データ {"nonce", "orders": [...]} にして PURCHASE_STATE_CHANGED で送る
	private void sendPurchaseStateChanged(String packageName, long nonce, String[] notifyIds) {
		JSONArray orders = new JSONArray();
		for (String notifyId : notifyIds) {
			JSONObject order = mNotifications.get(notifyId);
			if (order != null && packageName.equals(order.optString("packageName"))) {
				orders.put(order);
			}
		}
		String signedData;
		try {
			JSONObject data = new JSONObject();
			data.put("nonce", nonce);
			data.put("orders", orders);
			signedData = data.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.setPackage(packageName);
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", PlaySigner.sign(signedData));
		mContext.sendBroadcast(intent);
	}

}
