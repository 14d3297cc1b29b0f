/*
 * Runs the point-purchase screen as a scene machine driven by a background thread. run() calls
 * update() about every 62 ms. Each call reads mScene, starts or polls a NetManager request or a
 * dialog, and asks for the next scene through changeScene; run() applies that scene after the call
 * returns. The flow sends an access stamp, checks the SDK level and billing support, and may ask
 * for agreement. It then loads the product list and purchase history, recovers unfinished
 * purchases, and waits for the buy button. A purchase takes a payment id, a billing request,
 * SetOrderId, a status change, and finally AddPointsWithValidate with the signed data. UI work
 * goes to the main thread as handler messages whose what value is a DIALOGEX_HANDLER_EVENTID
 * ordinal, and the billing observer callbacks set flags that the waiting scenes poll.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.DialogEx;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.net.NetManager;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own update-thread body (Runnable), handles the buy button click and tracks
 * the spinner selection, so UI-thread events only set fields that update() later reads.
 */
public class PointPurchaseActivity extends AppliActivity implements View.OnClickListener,
	AdapterView.OnItemSelectedListener, Runnable {

	private static final String TAG = "PointPurchaseActivity";
	/**
	 * Preference key that onRestoreTransactionsResponse sets to true after a RestoreTransactions
	 * call succeeds, and that restoreDatabase reads with a default of false.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Placeholder in the agreement text; dialogExHandlerProc replaces every occurrence with the
	 * app_name resource before showing the Agree/Disagree dialog.
	 */
	private static final String REPLACE_APP_NAME = "%app_name";
	private static final String LOG_TEXT_KEY = "POINT_PURCHASE_LOG_TEXT";

	/**
	 * Static so setInviteMsg can be called before this activity exists; when true, the "cannot use
	 * billing" dialog appends a second message resource to the first.
	 */
	private static boolean mIsInviteMsg = true;

	// シーケンス確認デバッグ用
	private static final String TAG_PURCHASE_SEQUENCE = "DEBUG_PURCHASE_SEQUENSE";

	public static void setInviteMsg(boolean isInviteMsg) {
		mIsInviteMsg = isInviteMsg;
	}

	private PurchaseDatabase mPurchaseDatabase;
	private PointPurchaseObserver mPointPurchaseObserver;
	/**
	 * Billing service wrapper created in onCreate; update() calls requestPurchase, getSignedData,
	 * getSignature, confirmNotifications and clearStaticData on it, and onDestroy unbinds it.
	 */
	private PtBillServ mBillingService;
	/**
	 * Shared log instance registered in onCreate; its update() runs at the end of every tick while
	 * isRun() is true.
	 */
	private PurchaseStatusLog mPurchaseStatusLog;

	/**
	 * Created on the UI thread in onCreate; the observer is built with it, and
	 * doInitializeOwnedItems posts its set merge through it so the adapter is touched on the UI
	 * thread.
	 */
	private Handler mHandler;

	/**
	 * Order currently being resolved by the recovery-by-order-id scenes; always the head of
	 * orderIDList, and removed from that list by reference once its scene chain finishes.
	 */
	private purchaseParam workOrderID;
	/**
	 * Recovery candidate most recently sent to AddPoints; PURCHASE_REQUEST_RECOVERY_POINT removes
	 * exactly this object from recoveryPurchaseArray on success.
	 */
	private purchaseParam workPurchaseRecovery;
	private debugRecoveryParam debugWorkRecPrm;

	private Button mBuyButton;

	/**
	 * Disabled in onStart and re-enabled by setupWidgets once the catalog exists, and disabled
	 * again by onClick so a second purchase cannot start while one is running.
	 */
	private Spinner mSelectItemSpinner;
	private String mItemName;
	/**
	 * Product id of the spinner selection; requestPurchase receives it and mProductIdWLAPIprm
	 * keeps a copy for the later product check against the signed data.
	 */
	private String mSku;

	/**
	 * Passed as the payload argument of requestPurchase in PURCHASE_CONNECT_START_GOOGLESETTLE.
	 */
	private String mPayloadContents = null;
	/**
	 * Flat product list filled from GetPointList, three slots per product: type id, product code,
	 * name; product i uses indices i*3, i*3+1 and i*3+2, so product 2 lives at 6, 7 and 8.
	 */
	private static String mGetPointList[]; // API: GetPointList 取得エリア

	/**
	 * Product ids seen as PURCHASED by the observer or loaded from the purchase database; handed
	 * by reference to CatalogAdapter, which disables managed entries found here.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private SimpleCursorAdapter mOwnedItemsAdapter;
	private Cursor mOwnedItemsCursor;
	private ListView mOwnedItemsTable;

	/**
	 * Main-thread handler whose what value 0 builds CATALOG and the widgets;
	 * PURCHASE_SELLECT_WAIT_ITEMLIST sends CLEAR's ordinal, which is 0, to trigger it.
	 */
	private Handler mPointUIHandler;

	// スレッド＆シーン切り替え用
	private Thread mThread = null;
	/**
	 * FPS and FPS_WAIT go together: 1000 / 16 is 62 when truncated, the tick length in
	 * milliseconds used by adjustWait and by the purchase timeout.
	 */
	public static final int FPS = 16;
	public static final int FPS_WAIT = 62;
	/**
	 * Static loop flags: clearing mFlagThreadLoop in onDestroy ends run(), while mFlagThreadStop
	 * set in onStop only skips update() and the loop keeps sleeping until onStart clears it.
	 */
	private static boolean mFlagThreadLoop = false;
	private static boolean mFlagThreadStop = false;

	/**
	 * Every scene has one branch in update(); the *_INIT or START scenes issue a request or show a
	 * dialog, and the matching *_WAIT or dialog scenes poll until it completes.
	 */
	enum SCENE_STATUS {
		START, SEND_KPI_START, SEND_KPI_WAIT, ANDROID_VERSION_CHECK,
		NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT, NOT_USE_BILLING_APPLI_SHOW_DIALOG,
		AGREEMENT_FOR_USE_SHOW_DIALOG_INIT, AGREEMENT_FOR_USE_SHOW_DIALOG,
		BILLING_SUPPORT_CHECK, BILLING_NOT_SUPPORTED_DIALOG,

		PURCHASE_CONNECT_START_ITEMLIST, PURCHASE_CONNECT_WAIT_ITEMLIST,

		PURCHASE_SELLECT_WAIT_ITEMLIST, PURCHASE_PUSH_ON_BUYBUTTON,

		PURCHASE_START_RECOVERY_POINT, PURCHASE_CHECK_GOOGLE_NOTIFY, PURCHASE_CHECK_PURCHASE_LOG,

		WAIT_TERMINAL_ILLEGAL, TERMINAL_ILLEGAL,

		PURCHASE_START_ORDERID_CHECK, PURCHASE_REQUEST_ORDERID_CHECK, PURCHASE_REQUEST_SETPAYMENTID_CHECK, PURCHASE_REQUEST_SETORDERID_CHECK, PURCHASE_REQUEST_SETPAYSTAT_CHECK, PURCHASE_REQUEST_RECOVERY_POINT, PURCHASE_ERROR_DATA_RECOVERY_POINT, PURCHASE_ERROR_NETWORK_RECOVERY_POINT, PURCHASE_ERROR_RECOVERY_POINT_WAIT,

		PURCHASE_CONNECT_START_GOOGLESETTLE, PURCHASE_CONNECT_WAIT_GOOGLESETTLE, PURCHASE_CONNECT_END_GOOGLESETTLE,
		// Google応答のタイムアウト
		PURCHASE_TIMEOUT_START_GOOGLESETTLE, PURCHASE_TIMEOUT_WAIT_GOOGLESETTLE, PURCHASE_TIMEOUT_END_GOOGLESETTLE,

		PURCHASE_CONNECT_START_SETORDERID,
		PURCHASE_CONNECT_WAIT_SETORDERID,

		PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR,
		PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR,

		PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED, PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED,

		PURCHASE_CONNECT_START_WLAPIPOINTADD, PURCHASE_CONNECT_WAIT_WLAPIPOINTADD, PURCHASE_CONNECT_END_WLAPIPOINTADD,
		PURCHASE_PROC_CHECK_WLAPIRESULT, PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD, PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD, PURCHASE_CONNECT_ERROR_WLAPIPOINTADD,

		PURCHASE_END_WAIT_DIALOG,

		PURCHASE_STATUS_LOG,

		INITIALIZE_POINT, // paymentId発行
		INITIALIZE_POINT_WAIT, // paymentIdが返ってくるのを待つ

		PURCHASE_HISTORY, PURCHASE_HISTORY_WAIT,

		PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT, PURCHASE_RECOVERY_SUCCESS_DIALOG,

		PURCHASE_RECOVERY_FAILED_DIALOG_INIT, PURCHASE_RECOVERY_FAILED_DIALOG,

		ALL_END,
		CONNECTION_ERROR,
		CONNECTION_ERROR_DIALOG_WAIT,
		SHOW_LICENSE,
		ERROR_SEND_STATUSID_PARAM,
		ERROR_SEND_STATUSID_PARAM_WAIT,

		DEBUG_RECOVERY_INIT,
		DEBUG_RECOVERY_START,
		DEBUG_RECOVERY_WAIT,
		DEBUG_RECOVERY_END,
		END
	}

	static final SCENE_STATUS SCENE_INIT = SCENE_STATUS.START;

	/**
	 * mScene is the scene update() handles this tick; mNextScene is the last one requested by
	 * changeScene and becomes mScene after update() returns; mRetryScene is where
	 * ERROR_SEND_STATUSID_PARAM goes after the status report.
	 */
	private SCENE_STATUS mScene = SCENE_INIT;
	private SCENE_STATUS mNextScene = SCENE_INIT;
	private SCENE_STATUS mRetryScene = SCENE_INIT;

	private long mNowTime = 0;
	private long mOldTime = 0; // 時間用

	private int mFrame = 0;
	private int mSecond = 0; // FPS用

	private Dialog mDialog = null;
	/**
	 * Created in onStart; dialogs are built through it on the UI thread via mDialogExHandler, and
	 * update() polls isShowing and getState to read the user's choice.
	 */
	private DialogEx mDialogEx;
	private Handler mDialogExHandler;
	/**
	 * Set true by onBillingSupported; setupWidgets enables the buy button and spinner only when it
	 * is true.
	 */
	private static boolean enableBilling = false;
	/**
	 * Cleared in onCreate when checkBillingSupported returns false; BILLING_SUPPORT_CHECK reads it
	 * to pick the agreement path or the not-supported dialog.
	 */
	private static boolean isBillingSupport = true;

	// Webからのリスト受け取り用
	private static int mPointListRespArrayLen = 0;
	/**
	 * Spinner catalog built in pointUIHandlerProc in the same order as mGetPointList, so a spinner
	 * position indexes both arrays.
	 */
	private static CatalogEntry[] CATALOG;
	private static final int MENU_ID_PPA_BACK = Menu.FIRST + 1; // メニュー追加用
	/**
	 * Set in onCreate and cleared in onStart after the first-start setup, so the thread, handlers
	 * and widget lookups are created once per onCreate even when onStart runs again.
	 */
	private static boolean mOnCreatedFlag = false;

	/**
	 * Written on the UI thread by onClick and read by the update thread in
	 * PURCHASE_PUSH_ON_BUYBUTTON; PURCHASE_SELLECT_WAIT_ITEMLIST clears it so only a click after
	 * the list is ready counts.
	 */
	private boolean pushOnBuyButton = false;
	/**
	 * Set by the observer when the purchase request is cancelled or errors; the Google-settle wait
	 * scene consumes it and returns to item selection.
	 */
	private boolean mGoogleCheckOutBackKey = false;
	/**
	 * When true, onStart re-enables the buy button and spinner unless the flow is still in one of
	 * the opening scenes, then clears the flag.
	 */
	private boolean mReStartActivity = false;
	/**
	 * Null until setupWidgets runs, which is why the observer checks it before pushing owned
	 * items.
	 */
	private CatalogAdapter mCatalogAdapter = null;

	private static class CatalogEntry {
		public String sku;
		public String name;
		public Managed managed;

		public CatalogEntry(String sku, String name, Managed managed) {
			this.sku = sku;
			this.name = name;
			this.managed = managed;
		}
	}

	/**
	 * Only MANAGED entries can be greyed out as owned; pointUIHandlerProc builds every entry as
	 * UNMANAGED, so no entry it creates is disabled.
	 */
	private enum Managed {
		MANAGED, UNMANAGED
	}

	/**
	 * Spinner adapter showing catalog names; mCatalog stays parallel to the adapter positions
	 * because the constructor adds names in array order.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
		private CatalogEntry[] mCatalog;
		private Set<String> mOwnedItems = new HashSet<String>();

		public CatalogAdapter(Context context, CatalogEntry[] catalog) {
			super(context, android.R.layout.simple_spinner_item);
			mCatalog = catalog;
			for (CatalogEntry element : catalog) {
				add(element.name);
			}
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		/**
		 * Keeps the caller's set by reference, not a copy, and redraws so isEnabled is asked again
		 * for every row.
		 */
		public void setOwnedItems(Set<String> ownedItems) {
			mOwnedItems = ownedItems;
			notifyDataSetChanged();
		}

		/**
		 * Returning false makes the spinner consult isEnabled per position rather than treating
		 * every row as selectable.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// A row is disabled only when its entry is MANAGED and its sku is in the owned set;
			// any other entry is selectable.
			CatalogEntry entry = mCatalog[position];
			if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
				return false;
			}
			return true;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Applies isEnabled to the drop-down row view so a disabled entry also looks disabled.
			View view = super.getDropDownView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			return view;
		}
	}

	/**
	 * Turns billing callbacks into fields polled by the update thread: resultPurchasedState and
	 * resultPurchased carry the outcome, turnBackGooglePurchase and purchasedTimeOut track the
	 * return, and mGoogleCheckOutBackKey signals a cancel.
	 */
	private class PointPurchaseObserver extends PurchaseObserver {
		public PointPurchaseObserver(Handler handler) {
			super(PointPurchaseActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Logs the result; when supported, restoreDatabase runs and enableBilling becomes
			// true, which setupWidgets later uses to enable the buy controls.
			DebugLog.i(TAG, "supported: " + supported);
			if (supported) {
				restoreDatabase();
				enableBilling = true;
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload) {
			DebugLog.d("dev_DEBUG", "PointPurchase onPurchaseStateChange() itemId: " + itemId + "::" + purchaseState);

			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			// The state is stored before the flag so the wait scene, which checks resultPurchased
			// first, finds the matching state; a null state clears the flag again, so the wait
			// scene never switches on null.
			resultPurchasedState = purchaseState;
			resultPurchased = true;

			if (purchaseState == null) {
				resultPurchased = false;
			} else {
				if (purchaseState == Consts.PurchaseState.PURCHASED) {
					mOwnedItems.add(itemId);
					// Starts the timeout only while waiting for the purchase result and no cancel
					// is pending; Start() acts only in STATE_INIT, so a second callback does not
					// reset the count.
					if (mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE && !mGoogleCheckOutBackKey) {
						turnBackGooglePurchase = true;
						purchasedTimeOut.Start();
					}
					DebugLog.d("dev_DEBUG", "PointPurchaseActivity -> PurchaseState.PURCHASED");
				}
			}

			// mOwnedItemsCursor is assigned in setupWidgets together with the adapter, so the
			// non-null adapter check also covers the cursor requery.
			if (mCatalogAdapter != null) {
				mCatalogAdapter.setOwnedItems(mOwnedItems);
				mOwnedItemsCursor.requery();
			}
		}

		@Override
		public void onRequestPurchaseResponse(PtBillServ.RequestPurchase request, Consts.ResponseCode responseCode) {
			DebugLog.d(TAG, request.mProductId + ": " + responseCode);
			DebugLog.d("dev_DEBUG", "PointPurchaseActivity -> [onRequestPurchaseResponse]" + request.mProductId + ": " + responseCode);

			// RESULT_OK only means the request reached the billing service; the PURCHASED state
			// comes later through onPurchaseStateChange, so this branch just starts the response
			// timeout.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				DebugLog.i(TAG, "purchase was successfully sent to server");
				logProductActivity(request.mProductId, "sending purchase request");
				if (mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE && !mGoogleCheckOutBackKey) {
					turnBackGooglePurchase = true;
					purchasedTimeOut.Start();
				}

			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				// User cancel and RESULT_ERROR are handled alike: both set mGoogleCheckOutBackKey,
				// which sends the wait scene back to item selection; other codes are only logged.
				DebugLog.i(TAG, "user canceled purchase");
				logProductActivity(request.mProductId, "dismissed purchase dialog");
				mGoogleCheckOutBackKey = true;
			} else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
				DebugLog.i(TAG, "user canceled purchase");
				logProductActivity(request.mProductId, "dismissed purchase dialog");
				mGoogleCheckOutBackKey = true;
			} else {
				DebugLog.i(TAG, "purchase failed");
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(PtBillServ.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// Only a successful restore writes DB_INITIALIZED; an error is logged and leaves the
			// preference as it was.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				DebugLog.d(TAG, "completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				DebugLog.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	// 通信エラー時の遷移先
	private boolean mNoMoveConnectionErrorScene = false;
	/**
	 * Static targets for CONNECTION_ERROR_DIALOG_WAIT: the positive button goes to the retry
	 * scene, negative or any other state to the cancel scene; each error path sets both before
	 * changing scene.
	 */
	private static SCENE_STATUS m_connection_error_retry_scene;
	private static SCENE_STATUS m_connection_error_cancel_scene;

	/**
	 * Status id sent with ChangeBuyHistory by ERROR_SEND_STATUSID_PARAM, set together with
	 * mRetryScene by the step that failed.
	 */
	private String mErrorSendStatusIdParam = "";

	// GOOGLE課金　ここから
	public String mSignedDataWLAPIprm;
	/**
	 * Signed data and signature come from the billing service once PURCHASED arrives; order id and
	 * product id are read from orders[0] of the signed data, and mProductIdWLAPIprm holds the sku
	 * that was requested.
	 */
	public String mSignatureWLAPIprm;
	public String mOrderIDWLAPIprm;
	public String mProductIdGCOprm;
	public String mProductIdWLAPIprm;

	private boolean resultPurchased = false;
	private boolean turnBackGooglePurchase = false; // GooglePurchaseから戻った
	/**
	 * Armed by Init() when the purchase request is sent, started by the observer callbacks, and
	 * checked once per tick in PURCHASE_CONNECT_WAIT_GOOGLESETTLE.
	 */
	private GooglePurchasedTimeOut purchasedTimeOut = new GooglePurchasedTimeOut();

	private Consts.PurchaseState resultPurchasedState = null;

	/**
	 * Tick-based timeout: NONE, then INIT after Init(), then START after Start(), then OVER once
	 * the count passes TIME_OUT; Clear() returns to NONE from any state.
	 */
	class GooglePurchasedTimeOut{
		private int googlePurchasedTimeCount;
		private int state;

		/**
		 * 1000 / FPS_WAIT is 16 in integer math, so TIME_OUT is 60 * 16 = 960 ticks, about 60
		 * seconds at 62 ms per tick.
		 */
		static final public int TIME_OUT = 60 * (1000/FPS_WAIT);

		static final public int STATE_END = 4;
		static final public int STATE_OVER = 3;
		static final public int STATE_START = 2;
		static final public int STATE_INIT = 1;
		static final public int STATE_NONE = 0;


		public GooglePurchasedTimeOut() {
			Clear();
		}
		public void Clear() {
			state = STATE_NONE;
			googlePurchasedTimeCount = 0;
		}

		public void Init() {
			state = STATE_INIT;
		}

		/**
		 * Only an armed timer starts; in NONE, START or OVER the call does nothing, so the count
		 * is not reset by repeated callbacks.
		 */
		public void Start() {
			if ( state == STATE_INIT) {
				state = STATE_START;
				googlePurchasedTimeCount = 0;
			}
		}

		/**
		 * Each call in START adds one tick and returns true once the count exceeds 960, that is on
		 * the 961st call after Start; in OVER it returns true on every call until Clear().
		 */
		public boolean TimeOutCheck() {
			boolean ret = false;
			if ( state == STATE_OVER ) {
				ret = true;
				DebugLog.d("dev_TIMEOUT", " state:STATE_OVER");
			} else if (state == STATE_START) {
				googlePurchasedTimeCount++;
				DebugLog.d("dev_TIMEOUT", "state:STATE_TART->" + googlePurchasedTimeCount);
				if ( googlePurchasedTimeCount> TIME_OUT ) {
					DebugLog.d("dev_TIMEOUT", "TIME OUT!!!");
					state = STATE_OVER;
					ret = true;
				}
			}
			return ret;
		}
	}


	/**
	 * Point strings copied from the pointInfo object of the AddPointsWithValidate reply and
	 * spliced into the result dialog text.
	 */
	private String buyPoint = "";
	private String totalPoint = "";

	/**
	 * Returns the payment id from the last successful InitBuyHistory in the purchase flow; it is
	 * static, so it outlives this instance.
	 */
	public String getPaymentId() {
		return m_payment_id;
	}

	public PurchaseStatusLog getPurchaseStatusLog() {
		return mPurchaseStatusLog;
	}

	/**
	 * m_now_point is -1 until the history reply supplies nowPoints, and setup_player_points leaves
	 * the view untouched while it is -1.
	 */
	static private int m_now_point;
	static private String m_payment_id;
	static private String m_purchase_history_html;
	static private int m_selected_item_pos;
	private TextView m_purchase_history;
	private TextView m_player_points;

	/**
	 * Whole GetBuyHistryList reply kept so PURCHASE_START_RECOVERY_POINT can read its
	 * paymentDataSalvage array after NetManager has been released.
	 */
	private JSONObject recoveryPurchase = null;

	/**
	 * Both values come from the starting intent extras in onCreate; jump_no and the session id are
	 * sent with AccessStamp.
	 */
	private String mPointPurchaseJumpNo = "";
	private String mConnectSessionId = "";

	// リカバリ用パラメータ
	class purchaseParam {
		public String paymentID;
		public String orderID;
		public String statusId;
		public String productCode;
		public String nonce;

		public purchaseParam(String paymentID, String orderID, String statusId, String productCode, String nonce) {
			this.paymentID = paymentID;
			this.orderID = orderID;
			this.statusId = statusId;
			this.productCode = productCode;
			this.nonce = nonce;
		}
	}

	/**
	 * Candidates for AddPoints; PURCHASE_CHECK_PURCHASE_LOG drops entries without an order id and
	 * duplicates by order id, then sends them one at a time.
	 */
	private ArrayList<purchaseParam> recoveryPurchaseArray = new ArrayList<purchaseParam>();
	/**
	 * PURCHASED orders read from local signed data that still need a server lookup; only the head
	 * is processed, and each outcome removes it and returns to PURCHASE_START_ORDERID_CHECK.
	 */
	private ArrayList<purchaseParam> orderIDList = new ArrayList<purchaseParam>();
	/**
	 * Reset at the start of each recovery pass and set once PURCHASE_CHECK_PURCHASE_LOG has
	 * candidates; it decides whether the recovery success dialog is shown.
	 */
	private boolean flagRecovery = false;

	/**
	 * GetBuyHistryList is asked for this many rows starting at offset 0.
	 */
	private static final String PURCHASE_HISTORY_ITEM_NUMBER_STR = "5";

	// デバッグ用リカバリパラメータ
	class debugRecoveryParam {
		public String paymentID;
		public String status;
		public String productCode;

		public debugRecoveryParam(String id, String st, String pc) {
			this.paymentID = id;
			this.status = st;
			this.productCode = pc;
		}
	}

	/**
	 * Three fixed records consumed head first by the DEBUG_RECOVERY scenes: each gets a payment id
	 * from InitBuyHistory and then the listed status through ChangeBuyHistory.
	 */
	private ArrayList<debugRecoveryParam> debugRecList = new ArrayList<debugRecoveryParam>() {
		private static final long serialVersionUID = 1L;

		{
			add(new debugRecoveryParam(null, "4", "bririnix_point_100"));
			add(new debugRecoveryParam(null, "7", "bririnix_point_100"));
			add(new debugRecoveryParam(null, "8", "bririnix_point_100"));
		}
	};

	/**
	 * Closes the activity; the update thread keeps looping until onDestroy clears mFlagThreadLoop.
	 */
	private void _PPActivityfinish() {
		DebugLog.d("_PPActivityfinish", "_PPActivityfinish()");
		finish();
	}

	/**
	 * One tick of the scene machine; returns false only in END, which makes run() leave its loop,
	 * and true otherwise.
	 */
	public boolean update() {

	// START does no work and moves on to SEND_KPI_START on the first tick.
	if (mScene == SCENE_INIT) {
		changeScene(SCENE_STATUS.SEND_KPI_START);
	} else if (mScene == SCENE_STATUS.SEND_KPI_START) {
		// KPIAPI_AccessStampの送信開始
		DebugLog.d("PointPurchaseActivity_run", "SCENE_STATUS.SEND_KPI_START");

		// When NetManager.isStart() is false the scene is left as it is, so the same branch tries
		// again on the next tick.
		if (NetManager.isStart()) {
			String api = ApiUrlString.getPrefixApiUrl();
			api += "AccessStamp";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("connectAppId", getConnectAppId());
			map.put("jump_no", mPointPurchaseJumpNo);
			map.put("connectSessionId", mConnectSessionId);

			String prm = ApiUrlString.createRequestParam(map, "AccessStamp");

			// AccessStamp carries its parameters on the URL with mode 0 and a null body, unlike
			// the later calls that pass mode 1 and the parameters as bytes.
			api = api + "&" + prm;
			// Every request is preceded by the device check; only a result of 1 lets the request
			// go out, and any other value diverts the flow to TERMINAL_ILLEGAL.
			if (blockingCheckTerminalIllegal() == 1) {
				NetManager.connect(api, 0, null, 2);
				changeScene(SCENE_STATUS.SEND_KPI_WAIT);
			} else {
				DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
				changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
			}
		}

	} else if (mScene == SCENE_STATUS.SEND_KPI_WAIT) {
		// KPIAPI_AccessStamp の送信待ち
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			// OKの場合
			String jsonText = NetManager.getTargetData();
			// The AccessStamp reply is only logged; success and error both release NetManager and
			// continue to ANDROID_VERSION_CHECK.
			JSONParam jsonBase = new JSONParam(jsonText);
			DebugLog.d("JSON", "SEND_KPI JSON Data Check RespondFlag -> " + jsonBase.getResponseData("respondFlag"));

			NetManager.release();
			changeScene(SCENE_STATUS.ANDROID_VERSION_CHECK);

		} else if ( NetManager.getStatus() == NetManager.STATUS_ERROR ) {
			// ERRORの場合
			DebugLog.d("JSON", "NetManger connect ERROR!!!");
			NetManager.release();
			changeScene(SCENE_STATUS.ANDROID_VERSION_CHECK);
		}

	} else if (mScene == SCENE_STATUS.ANDROID_VERSION_CHECK) {
		DebugLog.d("PointPurchaseActivity_update", "SCENE_STATUS.CHECK_ANDROID_VERSION");
		// 端末のバージョンごとに処理を分ける
		// Android 2.2未満の場合は、非対応通知ダイアログを表示

		int Android_version = Build.VERSION.SDK_INT;

		DebugLog.d("PointPurchaseActivity_update", "Android_version : " + Android_version);

		// FROYO is API level 8; lower levels get the "cannot use billing" dialog and the flow
		// never reaches the product list.
		if ( Android_version < Build.VERSION_CODES.FROYO ) {
			// アプリ使用不可通知の案内へ遷移
			changeScene(SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT);
		} else {
			changeScene(SCENE_STATUS.BILLING_SUPPORT_CHECK);
		}
	} else if ( mScene == SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT ) {
		DebugLog.d("run","SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT");
		// ダイアログをセットアップし表示
		mDialogEx.useDialog();
		// useDialog prepares mDialogEx, and the message makes the UI thread build the dialog; the
		// next scene polls until it closes.
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CANNOT_USE_BILLING.ordinal());

		changeScene(SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG);

	} else if ( mScene == SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG ) {
		DebugLog.d("run","SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG");

		// 内部課金アプリ非対応の通知ダイアログ応答待ち
		if(!mDialogEx.isShowing(false)){
			// Polled every tick until the dialog reports it is no longer showing; only the
			// positive state finishes the activity.
			switch (mDialogEx.getState()){
			// Only the positive state closes the screen; other states keep this scene polling.
			case DialogEx.DIALOG_ID.STATE_POSITIVE:
				_PPActivityfinish();
				break;
			default:
				break;
			}
		}

	} else if ( mScene == SCENE_STATUS.BILLING_SUPPORT_CHECK) {
		DebugLog.d("run","SCENE_STATUS.BILLING_SUPPORT_CHECK");

		// onCreate()でセットされる変数を参照する
		if (isBillingSupport) {
			// アプリ内購入の可不可確認ことばの取得
			String strAgreementForUse = getString(R.string.PointPurchase_dialog_agreement_for_use);
			// An empty agreement string skips the agreement dialog and goes straight to loading
			// the product list.
			if( strAgreementForUse == null || strAgreementForUse.length() == 0 ) {
				// 確認ことばが無い場合は、いきなり次へ
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST);
			} else {
				// 確認ことばのダイアログ表示へ
				changeScene(SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT);
			}
		} else {
			// ダイアログをセットアップし表示
			mDialogEx.useDialog();
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.BILLING_NOT_SUPPORTED.ordinal());
			changeScene(SCENE_STATUS.BILLING_NOT_SUPPORTED_DIALOG);
		}
	} else if ( mScene == SCENE_STATUS.BILLING_NOT_SUPPORTED_DIALOG) {
		// 内部課金非対応の通知ダイアログ応答待ち
		if (!mDialogEx.isShowing(false)) {
			switch (mDialogEx.getState()) {
			case DialogEx.DIALOG_ID.STATE_POSITIVE:
				_PPActivityfinish();
				break;
			default:
				break;
			}
		}
	} else if ( mScene == SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT ) {
		// ダイアログをセットアップし表示
		mDialogEx.useDialog();
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.AGREEMENT_FOR_USE.ordinal());

		changeScene(SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG);

	} else if ( mScene == SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG ) {
		// アプリ内購入の可不可確認ダイアログ応答待ち
		if (!mDialogEx.isShowing(false)) {
			// Agree continues to the product list and Disagree finishes the activity; any other
			// state leaves the scene polling.
			switch (mDialogEx.getState()) {
			case DialogEx.DIALOG_ID.STATE_POSITIVE:
				// 課金画面へ進む
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST);
				break;
			// 否のとき
			case DialogEx.DIALOG_ID.STATE_NEGATIVE:
				_PPActivityfinish();
				break;
			default:
				break;
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST) {
		// アイテムリスト取得
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST");

		DebugLog.d("PointPurchaseActivity_update","connectApp=" + getConnectAppId());

		if (NetManager.isStart()) {
			// 端末の言語設定の取得
			String language = Locale.getDefault().toString(); // 言語_国
			// Locale.toString gives language and country joined by an underscore, for example
			// ja_JP, and is sent as the locale parameter.
			DebugLog.d("PointPurchaseActivity_update", "locale : " + language);

			String api = ApiUrlString.getPrefixApiUrl();
			api += "GetPointList";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("connectAppId", getConnectAppId());
			map.put("locale", language);

			String prm = ApiUrlString.createRequestParam(map, "GetPointList");

			// Both encoding modes are reset to 0 before this request; connect_json does the same
			// for the requests it sends.
			NetManager.setSendParamEncode(0);
			NetManager.setResponseParamEncode(0);

			try {
				if (blockingCheckTerminalIllegal() == 1) {
					// An UnsupportedEncodingException is only printed and no scene change is made,
					// so this branch runs again on the next tick.
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_WAIT_ITEMLIST);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_ITEMLIST) {
		// Nothing happens until NetManager reports done or error; the scene keeps polling in
		// between.
		if ( NetManager.getStatus() == NetManager.STATUS_DONE) {

			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);
			DebugLog.d("dev_JSON","ITEMLIST JSON Data Check RespondFlag -> " + jsonBase.getResponseData("respondFlag"));

			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				mPointListRespArrayLen = jsonBase.getResponseArrayLength("productData");
				// Three slots per product; with two products the array has 6 entries, and product
				// 1's code sits at index 1 * 3 + 1 = 4.
				mGetPointList = new String[mPointListRespArrayLen * 3];
				for (int i = 0; i < mPointListRespArrayLen;i++) {
					mGetPointList[i * 3 + 0] = jsonBase.getResponseData("productData", i, "productTypeId"); // 商品タイプ
					mGetPointList[i * 3 + 1] = jsonBase.getResponseData("productData", i, "productCode"); // 商品コード
					mGetPointList[i * 3 + 2] = jsonBase.getResponseData("productData", i, "productName"); // 商品名
					DebugLog.d("dev_JSON","ITEMLIST JSON Product Data Check " + i + "->" + mGetPointList[i * 3 + 0] + ":" + mGetPointList[i * 3 + 1] + ":" + mGetPointList[i * 3 + 2]);
				}
				// The catalog is not shown yet: the history fetch and recovery run first, and
				// PURCHASE_SELLECT_WAIT_ITEMLIST builds the spinner afterwards.
				changeScene(SCENE_STATUS.PURCHASE_HISTORY);
			} else {
				// A reply without respondFlag 1 shows the connection-error dialog; Retry refetches
				// the list and the other button ends the screen.
				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene(SCENE_STATUS.CONNECTION_ERROR);
			}
			NetManager.release();
		} else if ( NetManager.getStatus() == NetManager.STATUS_ERROR) {
			DebugLog.d("dev_JSON","NetManger connect ERROR!!!");
			NetManager.release();

			m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST;
			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
			changeScene( SCENE_STATUS.CONNECTION_ERROR);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST) {
		// 「購入ボタンを押す」待ち受けの準備

		m_selected_item_pos = 0;
		// CLEAR's ordinal is 0, which pointUIHandlerProc treats as the build-catalog message; the
		// selection index is reset first so position 0 is current until onItemSelected reports
		// otherwise.
		mPointUIHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.DEBUG_CONNECTFLAG_CHECKBOX.ordinal());

		// pushOnBuyButton is cleared on entry, so a click made before this point does not start a
		// purchase.
		changeScene(SCENE_STATUS.PURCHASE_PUSH_ON_BUYBUTTON);
		pushOnBuyButton = false;

	} else if ( mScene == SCENE_STATUS.PURCHASE_PUSH_ON_BUYBUTTON ) {
		// 「購入ボタンを押す」待ち受け
		if ( pushOnBuyButton ) {
			// A click first obtains a payment id and nonce through InitBuyHistory; the purchase
			// request itself is made only after that reply succeeds.
			changeScene( SCENE_STATUS.INITIALIZE_POINT );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_GOOGLESETTLE ) {
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_GOOGLESETTLE");
		DebugLog.d("PointPruchaseActivity", "mSku=" + mSku);
		DebugLog.d("PointPruchaseActivity", "mPayloadContents=" + mPayloadContents);
		// The requested sku is copied to mProductIdWLAPIprm whether or not the request succeeds;
		// SetOrderId later compares it with the product id in the signed data.
		boolean ret = mBillingService.requestPurchase(mSku, mPayloadContents);
		mProductIdWLAPIprm = mSku;
		DebugLog.d("PointPruchaseActivity", "ret=" + ret);

		// うまくいったら待ちステートに遷移、失敗ならステータスを戻す
		if (ret) {
			// Before waiting, the service's static data is cleared and resultPurchased is reset,
			// so the wait ends on a callback that arrives after this request.
			mBillingService.clearStaticData();

			DebugLog.d("dev_DEBUG","PointPurchaseActivity -> resultPurchased initalize :" + ret);
			resultPurchased = false;
			changeScene( SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE );
			// Init() arms the timer but does not start counting; counting begins only when a
			// callback calls Start().
			purchasedTimeOut.Init();
		} else {
			// If the request could not be made, ChangeBuyHistory with status 2 is sent for the
			// current payment id before the failure dialog.
			changeScene( SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR);
		}

	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR ) {
		// Google決済を開始できなかったときのステータス送信
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR");
		if (NetManager.isStart()) {
			String api = ApiUrlString.getPrefixApiUrl();
			api += "ChangeBuyHistory";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("paymentId", m_payment_id);
			map.put("statusId", "2");

			String prm = ApiUrlString.createRequestParam(map, "ChangeBuyHistory");
			try {
				if (blockingCheckTerminalIllegal() == 1) {
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);

					// The connecting indicator stays up until the status reply arrives, then the
					// failure dialog replaces it.
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_INDICATOR.ordinal());

					changeScene(SCENE_STATUS.PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR ) {
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR");
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			mDialogEx.indicatorDialogClose();

			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);

			DebugLog.d("JSON", "JSON Data Check " + jsonText);
			DebugLog.d("JSON", "JSON Data Check RespondFlag -> " + jsonBase.getResponseData("respondFlag"));

			// A successful status report shows the failure dialog and ends the screen once it
			// closes; a failed report offers Retry for this report or ends the screen.
			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				mDialogEx.useDialog();
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.FAIL_RUN_PURCHASE_SCREEN.ordinal());

				changeScene(SCENE_STATUS.PURCHASE_END_WAIT_DIALOG);

			} else {
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

				DebugLog.d("PointPurchaseActivity_run", "connection error");
				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene(SCENE_STATUS.CONNECTION_ERROR);
			}
			NetManager.release();

		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			mDialogEx.indicatorDialogClose();
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

			m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR;
			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
			changeScene(SCENE_STATUS.CONNECTION_ERROR);
			NetManager.release();
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE ) {
		// Google決済の完了を待ち受け

		// GoogleCheckOutから戻って来た場合
		if (turnBackGooglePurchase) {
			// The flag is consumed once, so the waiting indicator is set up a single time per
			// callback, and only if no dialog is already showing.
			DebugLog.d("PointPurchaseActivity", "SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE -> open mDialogEx");
			turnBackGooglePurchase = false;

			if ( !mDialogEx.isShowing(false)) {
				DebugLog.d("PointPurchaseActivity", "SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE -> mDialogEx.useDialog");
				mDialogEx.useDialog();
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.WAIT_GOOGLE_PURCHASE.ordinal());
			}
		}

		// GoogleCheckOutでキャンセルまたはエラーのとき
		if ( mGoogleCheckOutBackKey ) {
			// A cancel takes precedence: the timeout check is skipped on that tick and the flow
			// returns to item selection.
			mDialogEx.indicatorDialogClose();
			mGoogleCheckOutBackKey = false;
			changeScene( SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST );
		}
		else if ( purchasedTimeOut.TimeOutCheck() ) {
			// On timeout the timer is cleared before the error scene, so a later purchase starts
			// from STATE_NONE.
			purchasedTimeOut.Clear();
			changeScene( SCENE_STATUS.PURCHASE_TIMEOUT_START_GOOGLESETTLE );
			mDialogEx.indicatorDialogClose();
		}

		// 結果が返ってくるまで、インジケータを表示させておく
		if ( mDialogEx.isShowing(true) && resultPurchased ) {
			// The outcome is acted on only once the waiting indicator is up and a callback has set
			// resultPurchased; until then the scene keeps polling.
			mDialogEx.indicatorDialogClose();

			switch ( resultPurchasedState ) {
			case PURCHASED: {
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE);

				// Signature and signed data are read from the service; the order id and product id
				// come from the first entry of the orders array in the signed data.
				mSignedDataWLAPIprm = mBillingService.getSignedData();
				mSignatureWLAPIprm = mBillingService.getSignature();

				JSONParam jsonBase = new JSONParam(mSignedDataWLAPIprm);
				mOrderIDWLAPIprm = jsonBase.getResponseData("orders", 0, "orderId");
				mProductIdGCOprm = jsonBase.getResponseData("orders", 0, "productId") ;
				DebugLog.d("dev_DEBUG","PointPurchaseActivity -> SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE:resultPurchased checked");
				DebugLog.d("dev_DEBUG","                         signedData -> " + mSignedDataWLAPIprm);
				DebugLog.d("dev_DEBUG","                         signature  -> " + mSignatureWLAPIprm);
				DebugLog.d("dev_DEBUG","                         orderID    -> " + mOrderIDWLAPIprm);
				break;
			}
			// A cancelled purchase confirms the notifications, then sends status 2 without the
			// error dialog and returns to item selection.
			case CANCELED:
				PtBillServ.clearLockRecvResponse();
				mBillingService.confirmNotifications();

				// ChangeBuyHistoryの送信だけ行う
				mNoMoveConnectionErrorScene = true;
				mRetryScene = SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST;
				mErrorSendStatusIdParam = "2";
				changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
				break;
			case REFUNDED:
				PtBillServ.clearLockRecvResponse();
				// ChangeBuyHistoryの送信だけ行う
				mNoMoveConnectionErrorScene = true;
				// A refunded purchase also sends status 2 without the error dialog, but then ends
				// the screen through ALL_END.
				mRetryScene = SCENE_STATUS.ALL_END;
				mErrorSendStatusIdParam = "2";
				changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
				break;
			// Any other state leaves the scene waiting for a further callback or the timeout.
			default:
				break;
			}
		}
	}
	// Google応答遅延
	else if ( mScene == SCENE_STATUS.PURCHASE_TIMEOUT_START_GOOGLESETTLE) {
		// エラー表示
		if ( !mDialogEx.isShowing(false)) {
			// The timeout message waits until no other dialog is showing, then the next scene
			// waits for it to be dismissed and goes back to item selection.
			DebugLog.d("PointPurchaseActivity", "SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE -> mDialogEx.useDialog");
			mDialogEx.useDialog();
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.TIMEOUT_GOOGLE_PURCHASE.ordinal());
			changeScene(SCENE_STATUS.PURCHASE_TIMEOUT_WAIT_GOOGLESETTLE);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_TIMEOUT_WAIT_GOOGLESETTLE) {
		if ( !mDialogEx.isShowing(false)) {
			changeScene(SCENE_STATUS.PURCHASE_TIMEOUT_END_GOOGLESETTLE);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_TIMEOUT_END_GOOGLESETTLE) {
		// 購入選択画面に戻す
		changeScene(SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST);
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE ) {
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE");
		// Also the retry entry point after a point-add network error: once any dialog is closed it
		// shows the indicator and restarts from SetOrderId.
		if ( !mDialogEx.isShowing(false) ) {
			mDialogEx.useDialog();
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_INDICATOR.ordinal());
			changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID ) {
		// SetOrderIdを送信
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID");
		if (NetManager.isStart()) {
			String api = ApiUrlString.getPrefixApiUrl();
			api += "SetOrderId";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("paymentId", m_payment_id);
			map.put("orderId", mOrderIDWLAPIprm);
			String prm = ApiUrlString.createRequestParam(map, "SetOrderId");
			try {
				if (blockingCheckTerminalIllegal() == 1) {
					// SetOrderId is sent first; the product check then decides whether to wait for
					// its reply or to show the data-error dialog and end the screen.
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					// Googleから返った商品と購入を要求した商品が違うときはデータエラー
					if (!mProductIdGCOprm.equals(mProductIdWLAPIprm)) {
						PtBillServ.clearLockRecvResponse();
						mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_ERROR_DATA.ordinal());
						changeScene(SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD);
					} else {
						changeScene(SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID);
					}
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// Unlike the other request scenes, a NetManager that cannot start here goes straight
			// to the connection-error dialog with this scene as the retry target.
			PtBillServ.clearLockRecvResponse();
			NetManager.release();
			m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID;
			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
			changeScene(SCENE_STATUS.CONNECTION_ERROR);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID ) {
		// SetOrderIdのレスポンス待ち
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID");
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);
			DebugLog.d("dev_JSON", "SETORDERID JSON Data Check " + jsonText);
			DebugLog.d("dev_JSON", "SETORDERID JSON Data Check RespondFlag -> " + jsonBase.getResponseData("respondFlag"));
			// A successful SetOrderId moves on to the status change; any failure reports status 10
			// and retries SetOrderId afterwards.
			if (jsonBase.getResponseData("respondFlag").equals("1")) {
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED);
			} else {
				PtBillServ.clearLockRecvResponse();
				mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID;
				mErrorSendStatusIdParam = "10";
				changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
			}
			NetManager.release();
		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			PtBillServ.clearLockRecvResponse();
			NetManager.release();
			mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID;
			mErrorSendStatusIdParam = "10";
			changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED ) {
		// ChangeBuyHistory (statusId:5) を送信
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED");
		if (NetManager.isStart()) {
			String api = ApiUrlString.getPrefixApiUrl();
			api += "ChangeBuyHistory";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("paymentId", m_payment_id);
			// Status 5 is reported only after SetOrderId succeeded; failures on this step report
			// status 4 and retry from PURCHASE_CONNECT_END_GOOGLESETTLE.
			map.put("statusId", "5");
			String prm = ApiUrlString.createRequestParam(map, "ChangeBuyHistory");
			try {
				if (blockingCheckTerminalIllegal() == 1) {
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}
			} catch (UnsupportedEncodingException e) {
				DebugLog.e("SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED", e.toString());
			}
		} else {
			PtBillServ.clearLockRecvResponse();
			mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
			mErrorSendStatusIdParam = "4";
			changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED ) {
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED");
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);
			DebugLog.d("dev_JSON", "WLAPICHGHIS_PURCHASED JSON Data Check " + jsonText);
			DebugLog.d("dev_JSON", "WLAPICHGHIS_PURCHASED JSON Data Check RespondFlag -> " + jsonBase.getResponseData("respondFlag"));
			// The service's response lock is cleared whatever the reply says, before the flag is
			// checked.
			PtBillServ.clearLockRecvResponse();
			if (jsonBase.getResponseData("respondFlag").equals("1")) {
				// Points are requested only after the status change succeeded and
				// confirmNotifications returned true; otherwise status 4 is reported and the chain
				// restarts from the indicator scene.
				if (mBillingService.confirmNotifications()) {
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_WLAPIPOINTADD);
				} else {
					mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
					mErrorSendStatusIdParam = "4";
					changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
				}
			} else {
				mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
				mErrorSendStatusIdParam = "4";
				changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
			}
			NetManager.release();
		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			PtBillServ.clearLockRecvResponse();
			NetManager.release();
			mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
			mErrorSendStatusIdParam = "4";
			changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_WLAPIPOINTADD ) {
		// AddPointsWithValidateの送信
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_WLAPIPOINTADD");
		if (NetManager.isStart()) {
			String api = ApiUrlString.getPrefixApiUrl();
			api += "AddPointsWithValidate";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("paymentId", m_payment_id);
			map.put("connectSessionId", getConnectSessionId());
			// The signed data is UTF-8 encoded, Base64 encoded and then URL encoded, so characters
			// such as '+', '/' and '=' become %2B, %2F and %3D; the signature is only URL encoded.
			String reqData = encodeBase64andURL(mSignedDataWLAPIprm, true, true);
			String reqSig = encodeBase64andURL(mSignatureWLAPIprm, false, true);
			map.put("data", reqData);
			map.put("signature", reqSig);
			DebugLog.d("dev_DEBUG", "check SignedData -> " + mSignedDataWLAPIprm);
			// The decoded copies only feed the debug log, to check that decoding gives back the
			// original values.
			DebugLog.d("dev_DEBUG", "                 -> " + checkBase64andURL(reqData, true, true));
			DebugLog.d("dev_DEBUG", "check Signature -> " + mSignatureWLAPIprm);
			DebugLog.d("dev_DEBUG", "                -> " + checkBase64andURL(reqSig, false, true));
			String prm = ApiUrlString.createRequestParam(map, "AddPointsWithValidate");
			NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(mSignedDataWLAPIprm);
			DebugLog.d("dev_DEBUG", "Nonce Check -> " + jsonBase.getResponseData("nonce"));
			DebugLog.d("dev_DEBUG", "URL -> " + api);
			try {
				if (blockingCheckTerminalIllegal() == 1) {
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// If NetManager cannot start, status 4 is reported and the flow resumes at the
			// SetOrderId wait scene.
			mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID;
			mErrorSendStatusIdParam = "4";
			changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD ) {
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD");
		// NetManager is not released here, so the next scene can still read the same status and
		// reply once the indicator has closed.
		if (NetManager.getStatus() == NetManager.STATUS_DONE || NetManager.getStatus() == NetManager.STATUS_ERROR) {
			mDialogEx.indicatorDialogClose();
			changeScene(SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD);
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD ) {
		// 成功・失敗を問わず、終了待ち。ダイアログ表示待ち
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD");
		// Waits for the indicator to close before reading the reply, so the result dialog never
		// overlaps it.
		if ( !mDialogEx.isShowing(false)) {
			DebugLog.d("dev_JSON", "WLAPIPOINTADD SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD : " + NetManager.getStatus());
			if ( NetManager.getStatus() == NetManager.STATUS_DONE ) {

				String jsonText = NetManager.getTargetData();
				JSONParam jsonBase = new JSONParam(jsonText);

				// JSONデータがあるかどうか判別
				DebugLog.d("dev_JSON", "WLAPIPOINTADD JSON Data Check " + jsonText);
				DebugLog.d("dev_JSON", "WLAPIPOINTADD JSON Data Check RespondFlag -> " + jsonBase.getResponseData("respondFlag"));

				// respondFlag 1 leads to the result dialog and a history refresh; any other flag
				// shows the data-error dialog and ends the screen.
				if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
					// 加算ポイント情報の取得
					JSONParam pointInfo = new JSONParam(jsonBase.getJSONObject("pointInfo"));
					// addPoints and nowPoints are read as strings from the nested pointInfo object
					// and shown as they are.
					buyPoint = pointInfo.getResponseData("addPoints");
					totalPoint = pointInfo.getResponseData("nowPoints");
					DebugLog.d("dev_JSON","WLAPIPOINTADD JSON Data Check Point Now -> " + totalPoint + " Add -> " + buyPoint);

					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_RESULT.ordinal());
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD);
				} else {
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_ERROR_DATA.ordinal());
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD);
				}
			NetManager.release();
			} else if ( NetManager.getStatus() == NetManager.STATUS_ERROR ) {
				DebugLog.d("dev_JSON", "NetManger connect ERROR!!!");
				mDialogEx.useDialog();
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_ERROR_NETWORK.ordinal());
				// A network failure shows Retry/Later; Retry restarts the post-purchase chain and
				// Later finishes the activity.
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD);
				NetManager.release();
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD ) {
		// ポイント加算で、ネットワークの障害の場合
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD");

		// リトライ待ち受け
		if ( !mDialogEx.isShowing(false) ) {
			switch ( mDialogEx.getState() ) {
			// 「Retry」ボタンを選択
			case DialogEx.DIALOG_ID.STATE_POSITIVE:
				// Retry releases NetManager and goes back to the indicator scene, which repeats
				// SetOrderId, the status 5 change, confirmNotifications and AddPointsWithValidate.
				NetManager.release();
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE);
				break;
			case DialogEx.DIALOG_ID.STATE_NEGATIVE:
				_PPActivityfinish();
				break;
			default:
				break;
		    }
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD ) {
		// 成功のダイアログ待ち受け
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD");
		if ( !mDialogEx.isShowing(false) ) {
			// After the success dialog the history is fetched again, which also reruns the
			// recovery pass before the buy button is offered again.
			changeScene( SCENE_STATUS.PURCHASE_HISTORY );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD ) {
		// ポイント加算で、データエラーの場合は終了させる
		DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD");

		if ( !mDialogEx.isShowing(false) ) {
			// END makes the next update() return false, which stops the run() loop as well as the
			// finished activity.
			_PPActivityfinish();
			changeScene( SCENE_STATUS.END );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_END_WAIT_DIALOG ) {
		// エラーダイアログが閉じたら終了
		DebugLog.d("run","SCENE_STATUS.PURCHASE_END_WAIT_DIALOG");

		if ( !mDialogEx.isShowing(false) ) {
			_PPActivityfinish();
			changeScene( SCENE_STATUS.END );
		}

	} else if ( mScene == SCENE_STATUS.END ) {
		// 終了
		DebugLog.d("run","SCENE_STATUS.END");
		return false;
	} else if ( mScene == SCENE_STATUS.INITIALIZE_POINT ) {
		DebugLog.d("DEBUG_PURCHASE_SEQUENSE","connection to initialize point start");
		// ペイメントIDを得るために、InitBuyHistoryを呼び出す
		DebugLog.d("run","SCENE_STATUS.INITIALIZE_POINT");

		// The product code is looked up by spinner position; position 1 reads mGetPointList[4]; a
		// null code is sent as an empty string.
		String selected_product_code_str = mGetPointList[m_selected_item_pos * 3 + 1];
		if (selected_product_code_str == null) selected_product_code_str = "";

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("connectSessionId", getConnectSessionId());
		map.put("connectAppId", getConnectAppId());
		map.put("productTypeId", "2");// 常に2にする
		map.put("productCode", selected_product_code_str);
		// 端末の言語設定の取得
		String language = Locale.getDefault().toString(); // 言語_国
		map.put("locale", language);
		DebugLog.d("PointPurchaseActivity_update", "selected_product_code_str=" + selected_product_code_str);

		String post_str = ApiUrlString.createRequestParam(map, "InitBuyHistory");

		if (NetManager.isStart()) {
			if (blockingCheckTerminalIllegal() == 1) {
				// connect_json returns whether NetManager accepted the request; if it did not,
				// status 2 is reported and this scene is retried afterwards.
				if(connect_json("InitBuyHistory", post_str)) {
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_CONNECTING.ordinal());

					changeScene( SCENE_STATUS.INITIALIZE_POINT_WAIT );
				} else {
					// 通信はできなかった
					mRetryScene = SCENE_STATUS.INITIALIZE_POINT;
					// The retry target is this same scene, so after the status report the user's
					// Retry asks for a new payment id.
					mErrorSendStatusIdParam = "2";
					changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
				}
			} else {
				DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
				changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
			}
		} else {
			mRetryScene = SCENE_STATUS.INITIALIZE_POINT;
			mErrorSendStatusIdParam = "2";
			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
		}

	} else if ( mScene == SCENE_STATUS.INITIALIZE_POINT_WAIT ) {
		DebugLog.d("PointPurchaseActivity_run","connecting...");
		DebugLog.d("run","SCENE_STATUS.INITIALIZE_POINT_WAIT");

		// Until NetManager reports done or error the indicator stays up and this scene keeps
		// polling.
		if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			DebugLog.d("PointPurchaseActivity_run","connection error");
			NetManager.release();
			mRetryScene = SCENE_STATUS.INITIALIZE_POINT;
			mErrorSendStatusIdParam = "2";
			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
		} else if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

			DebugLog.d("PointPurchaseActivity_run","connection finished successful");
			boolean failed_f = false;

			String json_str = NetManager.getTargetData();
			DebugLog.d("PointPurchaseActivity_run",json_str);

			// org.json's getString throws JSONException when a key is missing, which lands in the
			// catch and marks the step failed.
			try {
				JSONObject jsonobj = new JSONObject(json_str);
				String respondFlag = jsonobj.getString("respondFlag");

				if (respondFlag.equals("1")) {
					// InitBuyHistoryで送られてくるnonceをセット
					String strNonce = jsonobj.getString("nonce");
					DebugLog.d("dev_DEBUG","SET NONCE 00-> " + strNonce);

					// The nonce from InitBuyHistory is handed to the billing service as a long
					// before the purchase request is made.
					PtBillServ.setNonce(Long.valueOf(strNonce).longValue());
				} else {
					failed_f = true;
				}

				if (!failed_f) {
					// The payment id is kept in static m_payment_id; SetOrderId, every
					// ChangeBuyHistory of this purchase and AddPointsWithValidate send it.
					m_payment_id = jsonobj.getString("paymentId");
				}
			} catch (JSONException e) {
				failed_f = true;
				DebugLog.e("PointPurchaseActivity_run","exception in analyzing json str:" + e.toString());
			}
			if (!failed_f) {
				DebugLog.d("PointPurchaseActivity_run", "initialize point connection finished successfully");
				changeScene( SCENE_STATUS.PURCHASE_CONNECT_START_GOOGLESETTLE);
			} else {
				DebugLog.d("PointPurchaseActivity_run", "initialize point connection error end");
				// A bad reply shows the connection-error dialog with this scene as the retry
				// target rather than a status report.
				m_connection_error_retry_scene = SCENE_STATUS.INITIALIZE_POINT;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR);
			}
			NetManager.release();
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_HISTORY ) {
		// 購入履歴の取得
		DebugLog.d("PointPurchaseActivity_run","purchase history connect start");
		DebugLog.d("run","SCENE_STATUS.PURCHASE_HISTORY");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("locale", "ja"); // 固定
		map.put("connectSessionId", getConnectSessionId());
		map.put("connectAppId", getConnectAppId());
		// The newest five history rows are requested, starting at offset 0, for product type 2
		// only.
		map.put("num", PURCHASE_HISTORY_ITEM_NUMBER_STR);
		map.put("offset", "0");
		map.put("productTypeId", "2");

		String post_str = ApiUrlString.createRequestParam(map, "GetBuyHistryList");


		if (NetManager.isStart()) {
			if (blockingCheckTerminalIllegal() == 1) {
				if (connect_json("GetBuyHistryList", post_str)) {
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_CONNECTING.ordinal());

					changeScene(SCENE_STATUS.PURCHASE_HISTORY_WAIT);
				} else {
					// 通信はできなかった
					m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_HISTORY;
					m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
					changeScene(SCENE_STATUS.CONNECTION_ERROR);
				}
			} else {
				DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
				changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_HISTORY_WAIT ) {
		DebugLog.d("PointPurchaseActivity_run","purchase history connecting...");
		DebugLog.d("run","SCENE_STATUS.PURCHASE_HISTORY_WAIT");
		if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			DebugLog.d("PointPurchaseActivity_run","connect error");
			NetManager.release();

			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

			m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_HISTORY;
			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
			changeScene( SCENE_STATUS.CONNECTION_ERROR);
		} else if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			DebugLog.d("PointPurchaseActivity_run","connect successful");
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

			boolean failed_f = false;

			// -1 marks the balance as unknown until a successful reply supplies nowPoints.
			m_now_point = -1;
			DebugLog.d("PointPurchaseActivity_run","SCENE_STATUS.PURCHASE_HISTORY");
			String json_str = NetManager.getTargetData();
			DebugLog.d("PointPurchaseActivity_run",json_str);
			try {
				JSONObject jsonobj = new JSONObject(json_str);
				String respondFlag = jsonobj.getString("respondFlag");

				// リカバリ用に保持
				recoveryPurchase = new JSONObject(json_str);

				// The reply is kept in recoveryPurchase before the flag is checked, so the
				// recovery pass reads the last reply received.
				if (!respondFlag.equals("1")) {
					failed_f = true;
				}
				// 現在のポイントを得る
				if (!failed_f) {
					// atoi turns a missing or non-numeric nowPoints string into 0 instead of
					// failing the step.
					m_now_point = atoi(jsonobj.getString("nowPoints"));
				}
				DebugLog.d("PointPurchaseActivity_run","before jsonarray");
				// A missing paymentData array throws JSONException, which fails the whole step
				// even when respondFlag was 1.
				JSONArray json_array = jsonobj.getJSONArray("paymentData");
				DebugLog.d("PointPurchaseActivity_run","after jsonarray:" + json_array);
				final String JSON_KEY_PAYMENTDATA_PRODUCTNAME = "productName";
				final String JSON_KEY_PAYMENTDATA_STATUSID = "statusId";
				final String JSON_KEY_PAYMENTDATA_PAYMENT_ID = "paymentId";
				final String JSON_KEY_PAYMENTDATA_CREATEDATE = "createDate";
				m_purchase_history_html = "";
				for (int i = 0; i < json_array.length(); i++) {
					JSONObject json_obj = json_array.getJSONObject(i);
					DebugLog.d("PointPurchaseActivity_run","i=" + i);
					DebugLog.d("PointPurchaseActivity_run","productName="
															+ json_obj.getString(JSON_KEY_PAYMENTDATA_PRODUCTNAME));
					DebugLog.d("PointPurchaseActivity_run","statusId="
															+ json_obj.getString(JSON_KEY_PAYMENTDATA_STATUSID));
					DebugLog.d("PointPurchaseActivity_run","paymentId="
															+ json_obj.getString(JSON_KEY_PAYMENTDATA_PAYMENT_ID));
					DebugLog.d("PointPurchaseActivity_run","createDate="
															+ json_obj.getString(JSON_KEY_PAYMENTDATA_CREATEDATE));

					// Each row becomes createDate, a space, the product name, the unprocessed
					// marker when statusId is 4 or 7, and a <br>; setup_purchase_history renders
					// this as HTML.
					m_purchase_history_html += json_obj.getString(JSON_KEY_PAYMENTDATA_CREATEDATE) + " ";
					m_purchase_history_html += json_obj.getString(JSON_KEY_PAYMENTDATA_PRODUCTNAME);
					if (json_obj.getString(JSON_KEY_PAYMENTDATA_STATUSID).equals("4")
						|| json_obj.getString(JSON_KEY_PAYMENTDATA_STATUSID).equals("7")) {
						m_purchase_history_html += "(未処理)";
					}
					m_purchase_history_html += "<br>";
				}
			} catch (JSONException e) {
				DebugLog.e("SCENE_STATUS.PURCHASE_HISTORY_WAIT",e.toString());
				failed_f = true;
			}

			if (!failed_f) {
				NetManager.release(); // PURCHASE_START_RECOVERY_POINT以降で通信を行うので解除しておく

				changeScene(SCENE_STATUS.PURCHASE_START_RECOVERY_POINT);

			} else {
				NetManager.release();
				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_HISTORY;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR);
			}
		}

	} else if ( mScene == SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT ) {
		// リカバリ成功時のダイアログ表示初期化
		DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT");

		// Waits for any dialog to close; with no recovery performed it goes straight to item
		// selection without a message.
		if ( !mDialogEx.isShowing(false) ) {

			if ( flagRecovery ) {
				mDialogEx.useDialog();
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_RECOVERY_SUCCESS.ordinal());

				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG );

			} else {
				// リカバリ処理なしなので、そのまま購入選択へ
				changeScene( SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST );
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_START_RECOVERY_POINT ) {
		// リカバリ（初期化）

		flagRecovery = false;
		// The indicator stays up for the whole recovery pass until a later scene sends CLEAR.
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_INDICATOR.ordinal());

		DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT : " + recoveryPurchase);
		JSONParam jsonBase = new JSONParam(recoveryPurchase);
		DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT : " + jsonBase);

		// paymentDataSalvageをリカバリ候補としてArrayに入れる
		for (int i = 0; i < jsonBase.getResponseArrayLength("paymentDataSalvage"); i++) {
			// Each salvage entry is queued with its paymentId, orderId and statusId; productCode
			// and nonce stay null for these entries.
			recoveryPurchaseArray.add(new purchaseParam(jsonBase.getResponseData("paymentDataSalvage", i, "paymentId"),
														jsonBase.getResponseData("paymentDataSalvage", i, "orderId"),
														jsonBase.getResponseData("paymentDataSalvage", i, "statusId"),
														null,
														null
						));
			purchaseParam work = recoveryPurchaseArray.get(recoveryPurchaseArray.size() - 1);
			DebugLog.d("dev_RECOVERY", " : recoveryPurchaseArray add -> " + work.paymentID);
			DebugLog.d("dev_RECOVERY", "                         add -> " + work.orderID);
			DebugLog.d("dev_RECOVERY", "                         add -> " + work.statusId);
			DebugLog.d("dev_RECOVERY", "                         add -> " + work.productCode);
			DebugLog.d("dev_RECOVERY", "                         add -> " + work.nonce);
		}

		// 端末に保存された未処理の通知がある
		DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT:getNotifyIdNum : " + PtBillServ.getNotifyIdNum());
		// Stored notifications on the device lead to the order-id checks; without any, the pass
		// goes straight to processing the queued candidates.
		if ( PtBillServ.getNotifyIdNum() > 0 ) {
			// SignedDataからPURCHASEDのオーダーIDを得る
			String signedData = mBillingService.getSignedData();
			DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT: signedData -> " + signedData);
			if ( signedData != null ) {
				jsonBase = new JSONParam(signedData);
				DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT: orders length -> " + jsonBase.getResponseArrayLength("orders"));
				for (int i = 0;i < jsonBase.getResponseArrayLength("orders");i++) {
					DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT: orders index -> " + i);

					DebugLog.d("dev_RECOVERY", "PURCHASE_START_RECOVERY_POINT: orders state -> " + Consts.PurchaseState.PURCHASED.ordinal() + " == " + jsonBase.getResponseData("orders", i, "purchaseState"));
					// Only orders whose purchaseState number equals the PURCHASED ordinal are
					// queued for a server lookup.
					if ( Consts.PurchaseState.PURCHASED.ordinal() ==  Integer.valueOf(jsonBase.getResponseData("orders", i, "purchaseState")).intValue() ) {
						orderIDList.add(new purchaseParam(
											null,
											jsonBase.getResponseData("orders", i, "orderId"),
											null,
											jsonBase.getResponseData("orders", i, "productId"),
											null
						));
						purchaseParam work = orderIDList.get(orderIDList.size() - 1);
						DebugLog.d("dev_RECOVERY", "purchaseParam: signedData -> " + i);
						DebugLog.d("dev_RECOVERY", " : orderIDList add -> " + work.paymentID);
						DebugLog.d("dev_RECOVERY", "               add -> " + work.orderID);
						DebugLog.d("dev_RECOVERY", "               add -> " + work.statusId);
						DebugLog.d("dev_RECOVERY", "               add -> " + work.productCode);
						DebugLog.d("dev_RECOVERY", "               add -> " + work.nonce);
					}
				}
				changeScene( SCENE_STATUS.PURCHASE_START_ORDERID_CHECK );
			} else {
				// Notifications exist but no signed data is available, so the pass shows the
				// recovery failure dialog.
				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
			}

		} else {
			changeScene( SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_START_ORDERID_CHECK ) {
		DebugLog.d("dev_RECOVERY", "PURCHASE_START_ORDERID_CHECK num " + orderIDList.size());
		// Orders are resolved one per visit, head first; every outcome removes the head and
		// returns here until the list is empty.
		if ( orderIDList.size() > 0 ) {
			boolean idHit = false;
			workOrderID = orderIDList.get(0);

			// すでにリカバリ候補にあるもの
			for( purchaseParam tp: recoveryPurchaseArray) {
				// An order already present among the salvage candidates is dropped from
				// orderIDList without any request.
				DebugLog.d("dev_RECOVERY", "PURCHASE_START_ORDERID_CHECK orderID ->" + tp.orderID + " : " + workOrderID.orderID + " = " + tp.orderID.equals(workOrderID.orderID));
				if ( tp.orderID.equals(workOrderID.orderID) ) {
					// After a hit no scene change is made, so the next tick runs this scene again
					// with the new head of orderIDList.
					orderIDList.remove( workOrderID );
					idHit = true;
					DebugLog.d("dev_RECOVERY", "PURCHASE_START_ORDERID_CHECK orderID Hit " + workOrderID.orderID + " : " + idHit);
				}
			}
			// なければ、GetBuyHistryFromOidで問い合わせ
			if ( !idHit ) {
				if (NetManager.isStart()) {
					DebugLog.d("dev_RECOVERY", "PURCHASE_START_ORDERID_CHECK request:API_GET_BUYHISTORY_FROM_OID  ");
					String api = ApiUrlString.getPrefixApiUrl();
					api += "GetBuyHistryFromOid";

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("orderId", workOrderID.orderID);

					String prm = ApiUrlString.createRequestParam(map, "GetBuyHistryFromOid");
					try {
						if (blockingCheckTerminalIllegal() == 1) {
							NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
							changeScene(SCENE_STATUS.PURCHASE_REQUEST_ORDERID_CHECK);
						} else {
							DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
							changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					// If NetManager cannot start here, the recovery ends with the failure dialog
					// rather than retrying.
					changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
				}

			}
		} else {
			DebugLog.d("dev_RECOVERY", "PURCHASE_START_ORDERID_CHECK -> PURCHASE_CHECK_PURCHASE_LOG ");
			changeScene( SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_ORDERID_CHECK ) {
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);

			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : " + jsonText);

			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				JSONParam jsonPayment = new JSONParam(jsonBase.getJSONObject("paymentData"));
				String status = jsonPayment.getResponseData("statusId");

				// A reply without statusId means the server has no payment for this order, so a
				// new payment id is requested for the order's productCode.
				if ( status == null ) {
					DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : REGET PAYMENT ID");
					// statusIdが取得できないので、ペイメントIDを取り直す
					NetManager.release();

					String api= ApiUrlString.getPrefixApiUrl();
					api += "InitBuyHistory";

					HashMap<String,String> map = new HashMap<String,String>();
					map.put("connectSessionId", getConnectSessionId());
					map.put("connectAppId", getConnectAppId());
					map.put("productTypeId", "2");
					map.put("locale", Locale.getDefault().toString());
					map.put("productCode", workOrderID.productCode);

					String prm = ApiUrlString.createRequestParam(map, "InitBuyHistory");

					if (blockingCheckTerminalIllegal() == 1) {
						try {
							NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
						} catch (UnsupportedEncodingException e) {
							DebugLog.e(TAG, e.toString());
							NetManager.release();
							changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
						}
						changeScene(SCENE_STATUS.PURCHASE_REQUEST_SETPAYMENTID_CHECK);
					} else {
						DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
						changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
					}
				} else {
					// Status 8 and statuses 4 or 7 drop the order without queuing it; any other
					// status queues a candidate built from the server's payment data.
					if ( "8".equals(status)) {
						DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : ADDED POINT  ");
						// 処理済みなので、orderIDListから外し、次のチェックに戻す
						orderIDList.remove( workOrderID );
						changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK);
						NetManager.release();

					} else if ( "4".equals(status) || "7".equals(status) ){
						DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : ADDED POINT ????? ");
						orderIDList.remove( workOrderID );
						changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK);
						NetManager.release();

					} else {
						DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : ADD recoveryPurchaseArray");
						// リカバリリストに新たに入れる
						recoveryPurchaseArray.add(new purchaseParam(
														jsonPayment.getResponseData("paymentId"),
														jsonPayment.getResponseData("orderId"),
														jsonPayment.getResponseData("statusId"),
														jsonPayment.getResponseData("productCode"),
														jsonPayment.getResponseData("nonce")
						));

						orderIDList.remove( workOrderID );
						changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK);
						NetManager.release();
					}
				}

			} else {
				// データエラー
				DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : Network data error");
				NetManager.release();
				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
			}

		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			// ネットワークエラー
			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : Network error");
			NetManager.release();
			changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_SETPAYMENTID_CHECK ) {
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			// ペイメントID・nonceを保存し、SetOrderIdを投げる
			String jsonText = NetManager.getTargetData();

			JSONParam jsonBase = new JSONParam(jsonText);

			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : jsonText ->" + jsonText);

			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				// The new payment id and nonce are written into workOrderID itself, the same
				// object still held at the head of orderIDList.
				workOrderID.paymentID = jsonBase.getResponseData("paymentId");
				workOrderID.nonce = jsonBase.getResponseData("nonce");

				NetManager.release();

				String api = ApiUrlString.getPrefixApiUrl();
				api += "SetOrderId";

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("paymentId", workOrderID.paymentID);
				map.put("orderId", workOrderID.orderID);
				DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : paymentID ->" + workOrderID.paymentID);
				DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : nonce     ->" + workOrderID.nonce);
				String prm = ApiUrlString.createRequestParam(map, "SetOrderId");

				if (blockingCheckTerminalIllegal() == 1) {
					try {
						NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					} catch (UnsupportedEncodingException e) {
						DebugLog.e(TAG, e.toString());
					}

					changeScene(SCENE_STATUS.PURCHASE_REQUEST_SETORDERID_CHECK);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}

			} else {
				// データエラー
				DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : network data error");
				NetManager.release();
				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
			}

		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			// ネットワークエラー
			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : network error");
			NetManager.release();
			changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_SETORDERID_CHECK ) {
		// Only completion is checked here; the SetOrderId reply body is not parsed before the
		// status change is sent.
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
				NetManager.release();

				// ステータスを4に変更する
				String api = ApiUrlString.getPrefixApiUrl();
				api += "ChangeBuyHistory";

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("paymentId", workOrderID.paymentID);
				// The recovered payment is set to status 4 before it is queued as a candidate for
				// AddPoints.
				map.put("statusId", "4");
				String prm = ApiUrlString.createRequestParam(map, null);

				if (blockingCheckTerminalIllegal() == 1) {
					try {
						NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					changeScene(SCENE_STATUS.PURCHASE_REQUEST_SETPAYSTAT_CHECK);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}

		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			// ネットワークエラー
			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : network error");
			NetManager.release();
			changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_SETPAYSTAT_CHECK ) {
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			String jsonText = NetManager.getTargetData();

			JSONParam jsonBase = new JSONParam(jsonText);

			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK : jsonText " + jsonText);

			// On success a copy of workOrderID is queued, and the original is removed from
			// orderIDList by reference, since purchaseParam keeps Object's identity equals.
			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				// リカバリリストに登録
				recoveryPurchaseArray.add(new purchaseParam(workOrderID.paymentID,
						workOrderID.orderID, workOrderID.statusId,
						workOrderID.productCode, workOrderID.nonce));
				purchaseParam work = recoveryPurchaseArray
						.get(recoveryPurchaseArray.size() - 1);
				DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK add purchaseParam");
				DebugLog.d("dev_RECOVERY", " : recoveryPurchaseArray add -> " + work.paymentID);
				DebugLog.d("dev_RECOVERY", "                         add -> " + work.orderID);
				DebugLog.d("dev_RECOVERY", "                         add -> " + work.statusId);
				DebugLog.d("dev_RECOVERY", "                         add -> " + work.productCode);
				DebugLog.d("dev_RECOVERY", "                         add -> " + work.nonce);

				// 処理済みなので、orderIDListから外し、次のチェックに戻す
				orderIDList.remove(workOrderID);
				changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK);
				NetManager.release();

			} else {
				// データエラー
				DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK network Data error");
				NetManager.release();
				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
			}
		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			// ネットワークエラー
			DebugLog.d("dev_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK network error");
			NetManager.release();
			changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG ) {
		DebugLog.d("dev_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG num " + recoveryPurchaseArray.size());
		// Entries without an order id are removed without advancing i, because the next entry
		// shifts into index i; example: [A(o1), B(o1), C(null)] becomes [A, C] at i=0, then [A] at
		// i=1.
		int i = 0;
		while (i < recoveryPurchaseArray.size()) {
			purchaseParam tp = recoveryPurchaseArray.get(i);
			// オーダーIDが無いものは削除
			DebugLog.d("dev_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG tp.orderID " + tp.orderID);
			if ( tp.orderID == null
					|| tp.orderID.equals("") ) {
				// remove uses Object equals, so exactly this entry is removed even if another has
				// equal field values.
				recoveryPurchaseArray.remove( tp );
			} else {
				// 同じオーダーIDの重複を削除
				Iterator<purchaseParam> it = recoveryPurchaseArray.iterator();
				while (it.hasNext()) {
					purchaseParam wp = it.next();
					DebugLog.d("dev_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG self check " + tp.equals(wp) + " orderID->" + tp.orderID + ":" + wp.orderID);
					if ( !tp.equals(wp)
							&& tp.orderID.equals(wp.orderID) ) {
						// Removes every other entry with tp's order id; any earlier entry sharing
						// that id would already have removed tp, so all removals here fall after
						// index i.
						it.remove();
					}
				}
				i++;
			}
		}
		// The first remaining candidate goes to AddPoints; on success it is removed and this scene
		// runs again, repeating until the list is empty.
		if ( recoveryPurchaseArray.size() > 0 ) {
			DebugLog.d("PointPurchaseActivity", "checkTerminalIllegal 通常端末");
			flagRecovery = true;

			// 0番目のリカバリデータをAddPointsで通信
			workPurchaseRecovery = recoveryPurchaseArray.get(0);

			String api = ApiUrlString.getPrefixApiUrl();
			api += "AddPoints";

			HashMap<String,String> map = new HashMap<String,String>();
			map.put("paymentId", workPurchaseRecovery.paymentID);
			map.put("connectSessionId", getConnectSessionId());
			String prm = ApiUrlString.createRequestParam(map, "AddPoints");

			if (blockingCheckTerminalIllegal() == 1) {
				try {
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					// The scene changes only when connect was reached; an encoding exception
					// leaves this scene to run again on the next tick.
					changeScene(SCENE_STATUS.PURCHASE_REQUEST_RECOVERY_POINT);
				} catch (UnsupportedEncodingException e) {
					DebugLog.e(TAG, e.toString());
				}
			} else {
				changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
			}
		} else if ( PtBillServ.getNotifyIdNum() > 0 ) {
			// With no candidates left but notifications stored, confirming them ends the pass
			// successfully; if confirming fails, the recovery error path runs.
			DebugLog.d("dev_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG go COMFIRM_NOTIFCATIONS ");

			if ( mBillingService.confirmNotifications() ) {
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT );
			} else {
				NetManager.release();
				changeScene( SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT );
			}
			// The service's static data is cleared after the confirm attempt, whatever its
			// outcome.
			mBillingService.clearStaticData();
		} else {
			DebugLog.d("dev_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG PURCHASE_SELLECT_WAIT_ITEMLIST ");
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

			changeScene( SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT );
		}
	} else if ( mScene == SCENE_STATUS.TERMINAL_ILLEGAL ) {
		// 不正端末が判定された時の処理
		final int terminalIllegal = BrowserActivity.getTerminalIllegalResult();
		// A result of 0 means no verdict yet, so the scene stays and reads the result again on the
		// next tick.
		if ( terminalIllegal != 0 ) {
			// Dialogs must be built on the UI thread, so the verdict is handled in a posted
			// Runnable, and its changeScene call runs on that thread too.
			mInstance.runOnUiThread(new Runnable()
			{
			  @Override
			  public void run()
			  {
				  // -2 is the timeout case and -1 the case logged as a rooted device; both show a
				  // non-cancellable dialog whose OK sets result code 1 and finishes.
				  if (terminalIllegal == -2) {
					  DebugLog.e(TAG, "checkTerminalIllegal タイムアウト");
					  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mInstance);
					  dialogBuilder.setCancelable(false); // バックキー無効
					  dialogBuilder.setMessage(mInstance.getString(R.string.terminal_illegal_timeout));
					  dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  // 終了
							  Intent intent = new Intent();
							  setResult(1, intent);
							  _PPActivityfinish();
						  }
					  });

					  AlertDialog alertDialog = dialogBuilder.create();
					  alertDialog.show();
				  } else if (terminalIllegal == -1) {
					  DebugLog.d(TAG, "checkTerminalIllegal root化端末");
					  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mInstance);
					  dialogBuilder.setCancelable(false); // バックキー無効
					  dialogBuilder.setMessage(mInstance.getString(R.string.PointPurchase_dialog_terminal_illegal));
					  dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  // 終了
							  Intent intent = new Intent();
							  setResult(1, intent);
							  _PPActivityfinish();
						  }
					  });

					  AlertDialog alertDialog = dialogBuilder.create();
					  alertDialog.show();
				  } else {
					  DebugLog.e(TAG, "SCENE_STATUS.TERMINAL_ILLEGAL 通常端末");
				  }
				  // Any nonzero verdict ends in WAIT_TERMINAL_ILLEGAL, which does nothing, so the
				  // dialog's OK is the only way out.
				  changeScene( SCENE_STATUS.WAIT_TERMINAL_ILLEGAL);
			  }
			});
		}
	} else if ( mScene == SCENE_STATUS.WAIT_TERMINAL_ILLEGAL ) {
		// 不正端末処理後待ち受け

	} else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_RECOVERY_POINT ) {
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);

			DebugLog.d("dev_RECOVERY", " PURCHASE_REQUEST_RECOVERY_POINT : jsonText " + jsonText);

			// Only a successful reply removes the candidate; a failed flag or a network error both
			// go to the recovery error dialog path.
			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				DebugLog.d("dev_RECOVERY", " PURCHASE_REQUEST_RECOVERY_POINT : Add Point Success!!");
				// リカバリ済みのものを外して次へ
				recoveryPurchaseArray.remove( workPurchaseRecovery );
				changeScene(SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG);

			} else {
				// データエラー
				changeScene( SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT );

			}
			NetManager.release();

		} else if (NetManager.getStatus() == NetManager.STATUS_ERROR) {
			// ネットワークエラー
			NetManager.release();
			changeScene( SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT );
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT ) {
		// Clears the indicator, then the wait scene shows the failure dialog once nothing is
		// showing.
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

		changeScene( SCENE_STATUS.PURCHASE_ERROR_RECOVERY_POINT_WAIT );

	} else if ( mScene == SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT ) {
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

		changeScene( SCENE_STATUS.PURCHASE_ERROR_RECOVERY_POINT_WAIT );
	} else if ( mScene == SCENE_STATUS.PURCHASE_ERROR_DATA_RECOVERY_POINT ) {
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

	} else if ( mScene == SCENE_STATUS.PURCHASE_ERROR_RECOVERY_POINT_WAIT ) {
		// Once the cleared dialog is gone, the recovery failure dialog is shown, and its positive
		// button finishes the activity.
		if ( !mDialogEx.isShowing(false) ) {
			changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
		}

	} else if ( mScene == SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG ) {
		// リカバリ成功のダイアログ表示待ち受け
		DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG");

		// The positive button refetches the history; the fetch reruns recovery, and with nothing
		// left to recover it ends at item selection.
		if ( !mDialogEx.isShowing(false) ) {
			if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_POSITIVE ) {
				changeScene( SCENE_STATUS.PURCHASE_HISTORY );
			}
		}
	} else if ( mScene == SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT ) {
		// リカバリ失敗時のダイアログ表示初期化
		DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT");

		mDialogEx.useDialog();
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_RECOVERY_FAILED.ordinal());

		// The failure dialog only offers ending the screen; the positive state finishes the
		// activity.
		changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG );
	} else if ( mScene == SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG ) {
		// リカバリ失敗のダイアログ表示待ち受け
		DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG");
		if ( !mDialogEx.isShowing(false) ) {
			if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_POSITIVE ) {
				// 終了
				_PPActivityfinish();
			}
		}

	} else if ( mScene == SCENE_STATUS.ALL_END ) {
		// 画面終了
		_PPActivityfinish();

	} else if ( mScene == SCENE_STATUS.CONNECTION_ERROR ) {
		DebugLog.d("run","SCENE_STATUS.CONNECTION_ERROR");

		mDialogEx.useDialog();
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_CONNECTION_ERROR.ordinal());

		changeScene( SCENE_STATUS.CONNECTION_ERROR_DIALOG_WAIT );

	} else if ( mScene == SCENE_STATUS.CONNECTION_ERROR_DIALOG_WAIT ) {
		// Positive goes to the retry scene; negative or any other closed state goes to the cancel
		// scene set by the failing step.
		if ( !mDialogEx.isShowing(false) ) {
			if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_POSITIVE ) {
				changeScene( m_connection_error_retry_scene );
			} else if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_NEGATIVE ) {
				changeScene( m_connection_error_cancel_scene );
			} else {
				changeScene( m_connection_error_cancel_scene );
			}
		}
	} else if ( mScene == SCENE_STATUS.SHOW_LICENSE ) {

	} else if ( mScene == SCENE_STATUS.ERROR_SEND_STATUSID_PARAM ) {
		// エラー時のステータスを送信する
		DebugLog.d("run","SCENE_STATUS.ERROR_SEND_STATUSID_PARAM");

		// Any indicator or dialog is cleared before the status report so the following dialog
		// starts from an empty state.
		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());


		// ChangeBuyHistory carries m_payment_id with the status chosen by the failing step; the
		// reply is not read, only its completion.
		if (NetManager.isStart()) {
			String api = ApiUrlString.getPrefixApiUrl();
			api += "ChangeBuyHistory";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("paymentId", m_payment_id);
			map.put("statusId", mErrorSendStatusIdParam);
			String prm = ApiUrlString.createRequestParam(map, "ChangeBuyHistory");
			if (blockingCheckTerminalIllegal() == 1) {
				try {
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				changeScene(SCENE_STATUS.ERROR_SEND_STATUSID_PARAM_WAIT);
			} else {
				DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
				changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
			}
		} else {
			// If NetManager cannot start, the report is skipped and the flow routes exactly as it
			// would after sending it.
			if ( !mNoMoveConnectionErrorScene ) {
				m_connection_error_retry_scene = mRetryScene;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR);
			} else {
				changeScene(mRetryScene);
				mNoMoveConnectionErrorScene = false;
			}
		}
	} else if ( mScene == SCENE_STATUS.ERROR_SEND_STATUSID_PARAM_WAIT ) {
		DebugLog.d("run","SCENE_STATUS.ERROR_SEND_STATUSID_PARAM_WAIT");

		// Done and error are treated alike; once either is reached the flow goes to the
		// connection-error dialog or straight to mRetryScene.
		if ( (NetManager.getStatus() == NetManager.STATUS_DONE) ||
				(NetManager.getStatus() == NetManager.STATUS_ERROR) ) {

			if ( !mNoMoveConnectionErrorScene) {
				m_connection_error_retry_scene = mRetryScene;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR);
			} else {
				changeScene(mRetryScene);
				mNoMoveConnectionErrorScene = false;
			}
			NetManager.release();
		}
	} else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_INIT ) {
		// Debug recovery: each record gets a payment id from InitBuyHistory and then its preset
		// status through ChangeBuyHistory, one record per round, until the list is empty.
		DebugLog.d("dev_RECOVERY_DEBUG", "DEBUG_RECOVERY_INIT : num " + debugRecList.size());


		if ( debugRecList.size() > 0 ) {
			debugWorkRecPrm = debugRecList.get(0);

			String api = ApiUrlString.getPrefixApiUrl();
			api += "InitBuyHistory";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("connectSessionId", getConnectSessionId());
			map.put("connectAppId", getConnectAppId());
			map.put("productTypeId", "2");
			map.put("locale", Locale.getDefault().toString());
			map.put("productCode", debugWorkRecPrm.productCode);

			String prm = ApiUrlString.createRequestParam(map, null);
			if (blockingCheckTerminalIllegal() == 1) {
				try {
					NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				changeScene(SCENE_STATUS.DEBUG_RECOVERY_START);
			} else {
				DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
				changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
			}
		} else {
			changeScene(SCENE_STATUS.DEBUG_RECOVERY_END);
		}

	} else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_START ) {

		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			DebugLog.d("dev_RECOVERY_DEBUG", "DEBUG_RECOVERY_START :");

			String jsonText = NetManager.getTargetData();
			JSONParam jsonBase = new JSONParam(jsonText);

			// Only a reply with respondFlag 1 moves on; the paymentId is copied into the record
			// before ChangeBuyHistory is sent.
			if ( jsonBase.getResponseData("respondFlag").equals("1") ) {
				debugWorkRecPrm.paymentID = jsonBase.getResponseData("paymentId");
				NetManager.release();


				DebugLog.d("dev_RECOVERY_DEBUG", "DEBUG_RECOVERY_START : paymentID " + debugWorkRecPrm.paymentID + " status" + debugWorkRecPrm.status);
				// ステータス変更
				String api = ApiUrlString.getPrefixApiUrl();
				api += "ChangeBuyHistory";

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("paymentId", debugWorkRecPrm.paymentID);
				map.put("statusId", debugWorkRecPrm.status);
				String prm = ApiUrlString.createRequestParam(map, null);
				if (blockingCheckTerminalIllegal() == 1) {
					try {
						NetManager.connect(api, 1, prm.getBytes(NetManager.getSendParamEncode()), 2);
					} catch (UnsupportedEncodingException e) {
						DebugLog.e(TAG, e.toString());
					}

					changeScene(SCENE_STATUS.DEBUG_RECOVERY_WAIT);
				} else {
					DebugLog.e(TAG, "terminalIllegal! scene=" + mScene);
					changeScene(SCENE_STATUS.TERMINAL_ILLEGAL);
				}

			}
		}
	} else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_WAIT ) {
		if (NetManager.getStatus() == NetManager.STATUS_DONE) {
			DebugLog.d("dev_RECOVERY_DEBUG", "DEBUG_RECOVERY_WAIT : COMMUNICATE_OK");
			NetManager.release();
			// The finished record is removed from the front, and DEBUG_RECOVERY_INIT picks up the
			// next one.
			debugRecList.remove(0);
			changeScene(SCENE_STATUS.DEBUG_RECOVERY_INIT);
		}
	} else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_END ) {
		DebugLog.d("dev_RECOVERY_DEBUG", "DEBUG_RECOVERY_WAIT : DEBUG_RECOVERY_END");
		// After the last debug record the normal flow resumes at the SDK level check.
		changeScene( SCENE_STATUS.ANDROID_VERSION_CHECK);
	}

	// ログ機能
	if ( mPurchaseStatusLog.isRun() ) {
		// The status log advances once per tick after the scene work, whatever the scene.
		mPurchaseStatusLog.update();
	}

	return true;
	}

	/**
	 * Thread body: while mFlagThreadLoop is true it runs update() unless paused, applies the
	 * requested scene, then sleeps until the next tick; it exits when update() returns false or
	 * the loop flag is cleared.
	 */
	@Override
	public void run() {
	mNowTime = SystemClock.uptimeMillis();
	mOldTime = mNowTime;
	while (mFlagThreadLoop)
	{
	// 停止中は更新しない
	if (!mFlagThreadStop) {
		if (!update()) { // 終了シーンならfalse
		break;
		}
	}

		// The scene switches only here, after update() returns, so each tick handles one scene;
		// requests from the UI thread, such as the TERMINAL_ILLEGAL Runnable, take effect on the
		// following tick.
		if (mScene != mNextScene) {
			// シーンの交代
			mScene = mNextScene;
		}

		// 次の周期まで待つ
		adjustWait();
		}

	DebugLog.d("PointPurchaseActivity_run","run終了");
	}

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Runs on the UI thread through mDialogExHandler; the message's what value is mapped back to
	 * DIALOGEX_HANDLER_EVENTID by ordinal, and each case builds one dialog on mDialogEx.
	 */
	private void dialogExHandlerProc(Message msg){
			DebugLog.d("dev_DEBUG","what=[" + msg.what + "] " + DIALOGEX_HANDLER_EVENTID.getEventID(msg.what));
			Resources res = getResources();
			switch(DIALOGEX_HANDLER_EVENTID.getEventID(msg.what)){
			case CLEAR:
				mDialogEx.clear();
				break;

			case BILLING_NOT_SUPPORTED:
				mDialogEx.okDialogShow(
						res.getString(R.string.billing_not_supported_message),
						res.getString(R.string.PointPurchase_dialog_button_end),
						false);
				break;

			// このアプリは使えません
			case CANNOT_USE_BILLING:

				String message = res.getString(R.string.PointPurchase_dialog_not_use_billing_appli);
				// The second message resource is appended only while mIsInviteMsg is true.
				if (mIsInviteMsg) {
					message += res.getString(R.string.PointPurchase_dialog_not_use_billing_appli2);
				}

				mDialogEx.okDialogShow(message, res.getString(R.string.PointPurchase_dialog_button_ret),false);

				break;
			// 内部課金可能かの確認ことば
			case AGREEMENT_FOR_USE: {
				String preAgreementForUse = res.getString(R.string.PointPurchase_dialog_agreement_for_use);
				DebugLog.d("PointPurchaseActivity_dialogExHandlerProc","preAgreementForUse=" + preAgreementForUse);
				DebugLog.d("PointPurchaseActivity_dialogExHandlerProc","app_name=" + res.getString(R.string.app_name));

				// Every %app_name in the agreement text is replaced with the app_name resource
				// before the Agree/Disagree dialog is shown.
				String agreementForUse = preAgreementForUse.replaceAll(REPLACE_APP_NAME, res.getString(R.string.app_name));

				mDialogEx.yesNoDialogShow(
						agreementForUse,
						res.getString(R.string.dialog_button_Agree),
						res.getString(R.string.dialog_button_Disagree),
						false);
				break;
			}

			case POINTADD_CONNECT_ANNOUNCE:
				mDialogEx.okDialogShow(
						res.getString(R.string.PointPurchase_dialog_start_WLpointAdd),
						res.getString(R.string.PointPurchase_dialog_button_Go),
						false);
				break;
			case POINTADD_CONNECT_INDICATOR:
				mDialogEx.indicatorDialogShow(
						res.getString(R.string.PointPurchase_dialog_indicator_connecting),
						false);
				break;

			case POINTADD_CONNECT_INDICATOR_DEBUG:
				mDialogEx.indicatorDialogShow(
						res.getString(R.string.PointPurchase_dialog_indicator_connecting),
						false);
				break;


			// The text is msg01, the added points, msg02, msg03, the total points and msg04 joined
			// in that order.
			case POINTADD_CONNECT_RESULT: {
				// 加算ポイントと合計ポイントを表示
				mDialogEx.okDialogShow(
						res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg01) +
								buyPoint +
								res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg02) +
								res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg03) +
								totalPoint +
								res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg04),
						res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
						false);

				break;
			}
			case POINTADD_ERROR_DATA:
				mDialogEx.okDialogShow(
						res.getString(R.string.PointPurchase_dialog_dataError_WLpointAdd),
						res.getString(R.string.PointPurchase_dialog_button_Reference),
						false);
				break;
			case POINTADD_ERROR_NETWORK:
				// Retry maps to the positive state and Later to the negative state read by
				// PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD.
				mDialogEx.yesNoDialogShow(
						res.getString(R.string.PointPurchase_dialog_netError_WLpointAdd),
						res.getString(R.string.PointPurchase_dialog_button_Retry),
						res.getString(R.string.PointPurchase_dialog_button_Later),
						false);
				break;

			case POINTADD_ERROR_NETWORK2:
				mDialogEx.yesNoDialogShow(
						res.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						res.getString(R.string.PointPurchase_dialog_button_Retry),
						res.getString(R.string.PointPurchase_dialog_button_Later),
						false);
				break;

			case SHOW_CONNECTING:
				mDialogEx.indicatorDialogShow(
				    res.getString(R.string.PointPurchase_dialog_indicator_connecting),
				    false);
				break;
			case SHOW_CONNECTION_ERROR:
				// Retry and end map to the positive and negative states that
				// CONNECTION_ERROR_DIALOG_WAIT turns into the retry or cancel scene.
				mDialogEx.yesNoDialogShow(
				    res.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
				    res.getString(R.string.PointPurchase_dialog_button_Retry),
				    res.getString(R.string.PointPurchase_dialog_button_end),
				    false);
				break;
			case FAIL_RUN_PURCHASE_SCREEN:
				mDialogEx.okDialogShow(
				    res.getString(R.string.PointPurchase_dialog_fail_run_purchase_screen),
				    res.getString(R.string.PointPurchase_dialog_button_end),
				    false);
				break;
			case SHOW_RECOVERY_SUCCESS:
				mDialogEx.okDialogShow(
						res.getString(R.string.PointPurchase_dialog_point_gift),
						res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
						false);
				break;
			case SHOW_RECOVERY_FAILED:
				mDialogEx.okDialogShow(
						res.getString(R.string.PointPurchase_dialog_recovery_failed),
						res.getString(R.string.PointPurchase_dialog_button_end),
						false);
				break;
			// GooglePlayから一定時間応答がない場合
			case TIMEOUT_GOOGLE_PURCHASE:
				mDialogEx.okDialogShow(
						res.getString(R.string.pointpurchaseTimeOut),
						res.getString(R.string.PointPurchase_dialog_button_Reference),
						false);
				break;
			case WAIT_GOOGLE_PURCHASE:
				mDialogEx.indicatorDialogShow(
					    res.getString(R.string.waitGooglePurchase),
					    false);
				break;

			default:
				break;
			}
	}

	/**
	 * Passed to the device check; its handleMessage does nothing, because the verdict is read
	 * through BrowserActivity.getTerminalIllegalResult.
	 */
	private Handler mCheckTerminalIllegalHandler = null;

	/**
	 * Set in onCreate; the TERMINAL_ILLEGAL branch uses it to post dialog work to the UI thread
	 * and as the dialog context.
	 */
	private PointPurchaseActivity mInstance = null;

	/**
	 * Called on the update thread: it resets the verdict, starts the check with a 3000 ms timeout,
	 * loops without sleeping until the result is nonzero, and returns it; callers proceed only on
	 * 1.
	 */
	private int blockingCheckTerminalIllegal() {
		BrowserActivity.resetTerminalIllegal();

		// 3秒でタイムアウトとする。
		BrowserActivity.checkTerminalIllegal(mCheckTerminalIllegalHandler, 3000L);

		while (BrowserActivity.getTerminalIllegalResult() == 0) {
			// 判定待ち
		}
		return BrowserActivity.getTerminalIllegalResult();
	}

    // シーン変化のWAIT関連処理 ここから
    private void adjustWait() {
    // Sleeps FPS_WAIT minus the gap between mOldTime and mNowTime when that gap is under 62 ms,
    // for example 60 ms for a 2 ms gap; it then rolls mNowTime into mOldTime and reads the clock
    // again for the next call.
    if ( mNowTime - mOldTime < FPS_WAIT ) {
        long wait = FPS_WAIT - (mNowTime - mOldTime);

        try {
                Thread.sleep( wait );
        } catch ( Exception e ) {

        }

        mNowTime += wait;
    }
    mOldTime = mNowTime;

    // 時間をセット
    mNowTime = SystemClock.uptimeMillis();
    }

    /**
     * Only records the request; the last call within a tick wins, and run() applies it after
     * update() returns.
     */
    private void changeScene( SCENE_STATUS scene ) {
    	DebugLog.d(TAG_PURCHASE_SEQUENCE,"pre[" + mNextScene);
    	DebugLog.d(TAG_PURCHASE_SEQUENCE,"aft[    ->" + scene + "]");

    	mNextScene = scene;
    }
    // シーン変化のWAIT関連処理 ここまで

	public SCENE_STATUS getScene() {
		return mScene;
	}


	/**
	 * Builds the layout, billing objects, database and NetManager, and reads the intent extras;
	 * the update thread itself is started in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.d("PointPurchaseActivity_onCreate", "start");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mInstance = this;

		setContentView(R.layout.point_purchase);
		// 背景をタイル表示
		LinearLayout pointPurchaseLayout = (LinearLayout)findViewById(R.id.point_purchase_layout);
		// The base background bitmap is tiled in both directions across the layout.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.base_bg);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		pointPurchaseLayout.setBackgroundDrawable(bitmapDrawable);

		// インナーログ機能
		mPurchaseStatusLog = PurchaseStatusLog.getInstance();
		mPurchaseStatusLog.register(this);

		mHandler = new Handler();
		// The observer gets the UI-thread handler created just above; it is registered with
		// ResponseHandler here and again in every onStart.
		mPointPurchaseObserver = new PointPurchaseObserver(mHandler);
		mBillingService = new PtBillServ();
		mBillingService.setContext(this);
		mBillingService.setPointPurchaseActivity(this);

		mPurchaseDatabase = new PurchaseDatabase(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPointPurchaseJumpNo = extras.getString("connectBtoPJumpNo");
			mConnectSessionId = extras.getString("connectBtoASessionId");
		}

		DebugLog.d("PointPurchaseActivity_onCreate", "mPointPurchaseJumpNo=" + mPointPurchaseJumpNo);

		ResponseHandler.register(mPointPurchaseObserver);

		// The support result is stored before the thread starts, so BILLING_SUPPORT_CHECK finds it
		// already set.
		if ( !mBillingService.checkBillingSupported() ) {
			isBillingSupport = false;
		}

		// NetManager is initialised and started once per onCreate and disposed in onDestroy.
		NetManager.init();
		NetManager.start();

		mOnCreatedFlag = true;

		// A handler made on the UI thread for the device check; its messages are ignored.
		mCheckTerminalIllegalHandler = new Handler()
		{
		    @Override
		      public void handleMessage( Message msg )
		      {

		      }
		};

		DebugLog.d("PointPurchaseActivity_onCreate", "end");
	}

	/**
	 * True when the system's ADB_ENABLED setting is nonzero; a missing setting counts as 0.
	 */
	public boolean isDebugMode()
	{
		return (Settings.Secure.getInt(getContentResolver(),
                Settings.Secure.ADB_ENABLED, 0) != 0);
	}

	/**
	 * Clears the pause flag so the thread resumes updating; on the first start after onCreate it
	 * also starts the thread and creates the dialogs, handlers and disabled widgets.
	 */
	@Override
	protected void onStart() {
		DebugLog.d("PointPurchaseActivity_onStart", "start");

		DebugLog.d("dev_DEBUG","PointPurchaseActivity_onStart : start");
		super.onStart();

		ResponseHandler.register(mPointPurchaseObserver);

		mFlagThreadStop = false;
		mFlagThreadLoop = true;

		if (mOnCreatedFlag) {
			DebugLog.d("PointPurchaseActivity_onStart", "mOnCreatedFlag true");
			mThread = new Thread(this);
			mThread.start();

			mDialogEx = new DialogEx(this);
			mDialogExHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					dialogExHandlerProc(msg);
				}
			};

			mBuyButton = (Button)findViewById(R.id.buy_button);
			mBuyButton.setOnClickListener(this);

			// The button and spinner stay disabled until setupWidgets enables them from
			// enableBilling after the catalog is built.
			mBuyButton.setEnabled(false);

			mSelectItemSpinner = (Spinner)findViewById(R.id.item_choices);
			mSelectItemSpinner.setEnabled(false);

			mPointUIHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					pointUIHandlerProc(msg);
				}
			};

			mOnCreatedFlag = false;
		}

		if (mReStartActivity) {
			DebugLog.d("PointPurchaseActivity_onStart", "mReStartActivity true");

			// The buy controls are re-enabled on restart only when the flow is past its opening
			// scenes.
			if ( mScene != SCENE_STATUS.SEND_KPI_START
					&& mScene != SCENE_STATUS.SEND_KPI_WAIT
					&& mScene != SCENE_STATUS.ANDROID_VERSION_CHECK
					&& mScene != SCENE_STATUS.BILLING_SUPPORT_CHECK
					&& mScene != SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT
					&& mScene != SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG) {

				mBuyButton.setEnabled(true);
				mSelectItemSpinner.setEnabled(true);
			}
			mReStartActivity = false;
		}

		DebugLog.d("PointPurchaseActivity_onStart", "end");
	}

	@Override
	protected void onRestart() {
		DebugLog.d("PointPurchaseActivity_onRestart", "start");
		super.onRestart();
	}

	/**
	 * On every resume the buy button margins are recalculated for the current display width.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        // 画面の向き設定
        OrientationSetting(getResources().getConfiguration());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sets mFlagThreadStop so the update thread stops calling update() while stopped; the thread
	 * keeps looping and onStart clears the flag.
	 */
	@Override
	protected void onStop() {
		DebugLog.d("PointPurchaseActivity_onStop", "start");
		super.onStop();

		// スレッドに止まるように指示
		mFlagThreadStop = true;

		DebugLog.d("PointPurchaseActivity_onStop", "end");
	}

	/**
	 * Releases NetManager, the database and the billing binding, then clears the loop flag so
	 * run() exits after its current sleep.
	 */
	@Override
	protected void onDestroy() {
		DebugLog.d("dev_DEBUG","onDestroy");
		super.onDestroy();
		NetManager.dispose();
		mPurchaseDatabase.close();

		mBillingService.unbind();

		mFlagThreadLoop = false;

	}

	@Override
	protected void onUserLeaveHint() {
		DebugLog.d("PointPurchaseActivity_onUserLeaveHint", "start");
		super.onUserLeaveHint();

		DebugLog.d("PointPurchaseActivity_onUserLeaveHint", "end");
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity at once, whatever the current scene, and returns false
        // instead of passing the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                _PPActivityfinish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_PPA_BACK, Menu.NONE, getString(R.string.menu_back));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_ID_PPA_BACK:
			_PPActivityfinish();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
 	    super.onSaveInstanceState(outState);

 	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
 	    super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Returns null for every id; the dialogs of this screen come from DialogEx and AlertDialog
	 * instead.
	 */
	@Override
	protected Dialog	onCreateDialog(int id) {
		return null;
	}

	/**
	 * Runs on the UI thread after CATALOG is built; the buy controls follow enableBilling, and the
	 * owned-items cursor is handed to the activity to manage.
	 */
	private void setupWidgets() {
		mBuyButton.setEnabled(enableBilling);
		mCatalogAdapter = new CatalogAdapter(this, CATALOG);
		mSelectItemSpinner.setAdapter(mCatalogAdapter);
		mSelectItemSpinner.setOnItemSelectedListener(this);
		mSelectItemSpinner.setEnabled(enableBilling);

		mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
		startManagingCursor(mOwnedItemsCursor);

		String[] from = new String[] { "_id", "quantity" };
		int[] to = new int[] { R.id.item_name, R.id.item_quantity };

	}

	private void setup_purchase_history(){
		DebugLog.d(TAG, "setup_purchase_history() start");

		m_purchase_history = (TextView)findViewById(R.id.purchase_history);

		SpannableStringBuilder contents = new SpannableStringBuilder();
		// The built history string is parsed as HTML, so each <br> becomes a line break in the
		// TextView.
		contents.append( Html.fromHtml( m_purchase_history_html ));
		m_purchase_history.setText(contents);

		DebugLog.d(TAG, "setup_purchase_history() end");
	}

	private void setup_player_points(){
		DebugLog.d(TAG, "setup_player_points() start");
		// The balance view is updated only once a history reply has supplied a number; -1 leaves
		// it as it was.
		if ( m_now_point != -1 ) {
			m_player_points = (TextView)findViewById(R.id.points);

			SpannableStringBuilder contents = new SpannableStringBuilder();
			contents.append( Html.fromHtml( "" + m_now_point ));
			m_player_points.setText(contents);
		} else {
			DebugLog.d(TAG, "player point is not known yet");
		}

		DebugLog.d(TAG, "setup_player_points() end");
	}

	private void prependLogEntry(CharSequence cs) {
	}

	private void logProductActivity(String product, String activity) {
		SpannableStringBuilder contents = new SpannableStringBuilder();
		// Builds a bold product label followed by the activity text and passes it to
		// prependLogEntry.
		contents.append(Html.fromHtml("<b>" + product + "</b>: "));
		contents.append(activity);
		prependLogEntry(contents);
	}

	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Reads DB_INITIALIZED with a default of false.
		prefs.getBoolean(DB_INITIALIZED, false);
	}

	private void initializeOwnedItems() {
		// Runs the database query off the UI thread; doInitializeOwnedItems posts the result back
		// through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		// A null cursor ends the load with no change to the owned set.
		if (cursor == null) {
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			// The _id column holds the product id; the cursor is closed in finally even if reading
			// throws.
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}

		// The merge into mOwnedItems and the adapter refresh are posted to the UI thread, where
		// mCatalogAdapter already exists because setupWidgets ran first.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mOwnedItems.addAll(ownedItems);
				mCatalogAdapter.setOwnedItems(mOwnedItems);
			}
		});
	}

	@Override
	public void onClick(View v) {
		DebugLog.d(TAG, "onClick is called");
		if (v == mBuyButton) {
			DebugLog.d(TAG, "buying: " + mItemName + " sku: " + mSku);
			// Only sets the flag that the update thread reads in PURCHASE_PUSH_ON_BUYBUTTON; both
			// controls are disabled first so a second purchase cannot start.
			pushOnBuyButton = true;

			// 連続購入を防ぐため、先に無効化しておく
			mBuyButton.setEnabled(false);
			mSelectItemSpinner.setEnabled(false);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		DebugLog.d(TAG,"onItemSelected() is called");

		// The spinner position indexes CATALOG directly and mGetPointList through
		// m_selected_item_pos * 3 + 1, because both arrays are built from the same reply in the
		// same order.
		mItemName = CATALOG[position].name;
		mSku = CATALOG[position].sku;

		m_selected_item_pos = position;
		DebugLog.d(TAG,"spinner position=" + m_selected_item_pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Appends the command to the API prefix, resets both encodings to 0, sends the parameters as
	 * bytes in mode 1 and returns connect's result; an encoding exception returns false.
	 */
	private boolean connect_json(String command_str, String post_str) {
		boolean success_f = false;
		String url_str = ApiUrlString.getPrefixApiUrl();
		url_str += command_str;

		NetManager.setSendParamEncode(0);
		NetManager.setResponseParamEncode(0);
		try {
			if (NetManager.connect(url_str, 1,
					post_str.getBytes(NetManager.getSendParamEncode()), 2)) {
				success_f = true;
			}
		} catch (UnsupportedEncodingException e) {
			DebugLog.e(TAG,e.toString());
		}
		return success_f;
	}

	private static int atoi(String str) {
		int int_num;
		try {
			// Any exception, such as null, an empty string or "12a", gives 0.
			int_num = Integer.parseInt(str);
		} catch(Exception e){
			int_num = 0;
		}
		return int_num;
	}

	/**
	 * Ordinals double as Message.what values for both handlers, so reordering changes the numbers;
	 * CLEAR must stay at 0, which pointUIHandlerProc reads as build the catalog.
	 */
	enum DIALOGEX_HANDLER_EVENTID {
		CLEAR,
		BILLING_NOT_SUPPORTED,
		CANNOT_USE_BILLING,
		AGREEMENT_FOR_USE,
		POINTADD_CONNECT_ANNOUNCE,
		POINTADD_CONNECT_INDICATOR,
		POINTADD_CONNECT_INDICATOR_DEBUG,

		POINTADD_CONNECT_RESULT,
		POINTADD_ERROR_DATA,
		POINTADD_ERROR_NETWORK,
		POINTADD_ERROR_NETWORK2,
		SHOW_CONNECTING,
		SHOW_CONNECTION_ERROR,
		FAIL_RUN_PURCHASE_SCREEN,
		SHOW_RECOVERY_SUCCESS,
		SHOW_RECOVERY_FAILED,
		TIMEOUT_GOOGLE_PURCHASE,
		WAIT_GOOGLE_PURCHASE,
		DEBUG_CONNECTFLAG_CHECKBOX,
		END;

		public static DIALOGEX_HANDLER_EVENTID getEventID(int num){
			// Linear search by ordinal; a number outside the enum returns null.
			for(DIALOGEX_HANDLER_EVENTID id: DIALOGEX_HANDLER_EVENTID.values()){
				if(id.ordinal() == num){
					return id;
				}
			}
			return null;
		}

	}
	/**
	 * Message 0 builds CATALOG from the flat list, then sets up the widgets, history, balance and
	 * owned items in that order; other values are ignored.
	 */
	private void pointUIHandlerProc(Message msg){
	  		switch ( msg.what ) {
			case 0:
				// リストが空なら、空の項目を一つだけ置く
				if ( mPointListRespArrayLen > 0 ) {
					CATALOG = new CatalogEntry[mPointListRespArrayLen];
					for (int i = 0; i < mPointListRespArrayLen; i++) {
						// Entry i takes its sku from slot i*3+1 and its name from slot i*3+2; the
						// type id in slot i*3 is not used.
						CATALOG[i] =  new CatalogEntry(mGetPointList[i * 3 + 1], mGetPointList[i * 3 + 2], Managed.UNMANAGED);
					}

				} else {
					// An empty list still gets one blank entry, so the spinner has a position 0
					// and the INITIALIZE_POINT lookup at index 1 is not reached with an empty
					// catalog.
					CATALOG = new CatalogEntry[]{
							new CatalogEntry("", "", Managed.UNMANAGED )

					};
				}

				setupWidgets();
				setup_purchase_history();
				setup_player_points();
				initializeOwnedItems();
				break;
			default:
				break;
			}
	}

   // 端末のスクリーン傾きに応じて設定変更用
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        OrientationSetting(newConfig);
    }

    // 購入ボタンの左右マージンを画面幅の5%にする
    public void OrientationSetting(Configuration newConfig){
        // Sets the buy-button row's left and right margins to 5% of the display width; on a
        // 720-pixel-wide display each margin is 36 pixels.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
	    LinearLayout.LayoutParams params;

	    int pixels;

	    LinearLayout buyButtonLayout = (LinearLayout)findViewById(R.id.buy_buttons);
    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
    	pixels = (int)(disp.getWidth() * 0.05f);
		params.leftMargin = pixels;
		params.rightMargin = pixels;
		buyButtonLayout.setLayoutParams(params);

    }

    /**
     * Reverses encodeBase64andURL for logging: URL-decodes first, then Base64-decodes when
     * requested; an IOException returns null.
     */
    private String checkBase64andURL(String src, boolean encBase64, boolean encURL) {
        String ret = src;

        try {
            if (encURL) {
	        ret = URLDecoder.decode(src);
            }

    	    if (encBase64) {
    		    ret = new String(Base64.decode(ret));
            }
        } catch (IOException e) {
            ret = null;
        }

		return ret;
	}

    /**
     * Encodes the string's UTF-8 bytes as Base64 when requested, then URL-encodes the result as
     * UTF-8; on an UnsupportedEncodingException the value reached so far is returned.
     */
    private String encodeBase64andURL(String src, boolean encBase64, boolean encURL) {
        String ret = src;

	try {
    	    if (encBase64) {
    		    byte[] strBytes = src.getBytes("utf-8");
    		    ret = Base64.encodeBytes(strBytes);
            }

            if (encURL) {
                ret =  URLEncoder.encode(ret, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

	return ret;
    }

}
