/*
 * Holds the string keys and codes of billing API v2 shared by PtBillServ and BillingReceiver. The
 * two enums map the numbers Play sends to constants by position, so their order must not change.
 */
package jp.co.bririnix.android.connect.pointpurchase;

/**
 * Google Play アプリ内課金 v2 (MarketBillingService) の定数。
 * 要求 Bundle のキー、Play から届く broadcast のアクションと extra、応答コード、購入状態。
 */
public class Consts {

	/** 応答コード。順番が Play の数値 (0..6) になる */
	public enum ResponseCode {
		/**
		 * Example: RESULT_OK is 0, RESULT_USER_CANCELED 1 and RESULT_ERROR 6; inserting or
		 * reordering entries would change every decoded code.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** 数値から。範囲外は RESULT_ERROR */
		public static ResponseCode valueOf(int index) {
			// Example: 3 gives RESULT_BILLING_UNAVAILABLE, while -1 or 7 give RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** 購入状態。順番が署名データの purchaseState (0..2) になる */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** 数値から。範囲外は null */
		public static PurchaseState valueOf(int index) {
			// Example: 2 gives REFUNDED, and 3 gives null, which purchaseStateChanged passes to
			// ResponseHandler unchanged.
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return null;
			}
			return values[index];
		}
	}

	/** Play の課金サービスを bind する暗黙 Intent のアクション */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// Play から BillingReceiver に届く broadcast
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// broadcast の extra
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// sendBillingRequest の要求 Bundle
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	/**
	 * makeRequestBundle always sends 1 under this key.
	 */
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	/**
	 * Carries a String array of notification IDs for both GET_PURCHASE_INFORMATION and
	 * CONFIRM_NOTIFICATIONS.
	 */
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	// sendBillingRequest の応答 Bundle
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Used when a response or broadcast has no request ID.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
