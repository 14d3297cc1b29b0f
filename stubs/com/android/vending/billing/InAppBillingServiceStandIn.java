/*
 * Stand-in for Google Play's in-app billing v3 service (the Play Store app's service bound with
 * com.android.vending.billing.InAppBillingService.BIND), which is not on this host. It keeps the
 * purchases it made and answers from them. It does not pay unless a test's own call to
 * setPay(true) says so: by default the buy screen ends with RESULT_CANCELED.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** 所有中の購入 */
	private static class Purchase {
		final String packageName;
		final String sku;
		final String data;
		final String signature;

		Purchase(String packageName, String sku, String data, String signature) {
			this.packageName = packageName;
			this.sku = sku;
			this.data = data;
			this.signature = signature;
		}
	}

	private final Context mContext;
	private boolean mPay = false;
	/** purchaseToken -> 所有中の購入 */
	private final Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();
	private int mOrderCount = 0;

	// 開いている購入画面 (getBuyIntent から結果を渡すまで)
	private String mBuyPackageName = null;
	private String mBuySku = null;
	private String mBuyPayload = null;
	// 最後の購入画面の結果
	private Intent mBuyResult = null;
	private int mBuyResultCode = Activity.RESULT_CANCELED;

	/** @param context BUY_INTENT の PendingIntent を作るのに使う */
	public InAppBillingServiceStandIn(Context context) {
		mContext = context;
	}

	/** true なら、これから閉じる購入画面で支払う */
	public synchronized void setPay(boolean pay) {
		mPay = pay;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The type, apiVersion and continuationToken are ignored, and no INAPP_PURCHASE_ITEM_LIST
		// is put in the bundle, whereas Play's v3 service lists only purchases of the requested
		// type and also returns their skus.
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Purchase p : mOwned.values()) {
			if (p.packageName.equals(packageName)) {
				data.add(p.data);
				signatures.add(p.signature);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (findOwned(packageName, sku) != null) {
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return bundle;
		}
		mBuyPackageName = packageName;
		mBuySku = sku;
		mBuyPayload = developerPayload;
		Intent buy = new Intent("com.android.vending.billing.PURCHASE");
		buy.setPackage("com.android.vending");
		buy.putExtra("sku", sku);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", pendingIntent);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Purchase p = mOwned.get(purchaseToken);
		if ((p == null) || !p.packageName.equals(packageName)) {
			return RESULT_ITEM_NOT_OWNED;
		}
		mOwned.remove(purchaseToken);
		return RESULT_OK;
	}

	/**
	 * 最後に開いた購入画面を閉じ、その結果の Intent を返す (一度だけ。無ければ null)。
	 * 支払う設定なら、ここで購入が成立する。
	 */
	public synchronized Intent takeBuyResult() {
		finishBuy();
		Intent result = mBuyResult;
		mBuyResult = null;
		return result;
	}

	/** 最後の購入画面の結果コード (Activity.RESULT_OK / RESULT_CANCELED) */
	public synchronized int buyResultCode() {
		finishBuy();
		return mBuyResultCode;
	}

	private void finishBuy() {
		if (mBuySku == null) {
			return;
		}
		Intent result = new Intent();
		if (mPay) {
			String token = UUID.randomUUID().toString();
			mOrderCount++;
			String data;
			try {
				JSONObject json = new JSONObject();
				json.put("orderId", String.format("GPA.0000-0000-0000-%05d", mOrderCount));
				json.put("packageName", mBuyPackageName);
				json.put("productId", mBuySku);
				json.put("purchaseTime", System.currentTimeMillis());
				json.put("purchaseState", 0);
				json.put("developerPayload", mBuyPayload);
				json.put("purchaseToken", token);
				data = json.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			String signature = PlaySigner.sign(data);
			mOwned.put(token, new Purchase(mBuyPackageName, mBuySku, data, signature));
			result.putExtra("RESPONSE_CODE", RESULT_OK);
			result.putExtra("INAPP_PURCHASE_DATA", data);
			result.putExtra("INAPP_DATA_SIGNATURE", signature);
			mBuyResultCode = Activity.RESULT_OK;
		} else {
			result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			mBuyResultCode = Activity.RESULT_CANCELED;
		}
		mBuyResult = result;
		mBuyPackageName = null;
		mBuySku = null;
		mBuyPayload = null;
	}

	private Purchase findOwned(String packageName, String sku) {
		for (Purchase p : mOwned.values()) {
			if (p.packageName.equals(packageName) && p.sku.equals(sku)) {
				return p;
			}
		}
		return null;
	}

}
