/*
 * Runs a point-purchase screen as a chain of steps driven by a main-thread Handler, where each
 * step is a SCENE_STATUS ordinal sent as a message and each HTTP callback or dialog button sends
 * the ordinal of the next step. The usual path sends the KPI request and shows the agreement
 * dialog; agreeing replays unconsumed Google Play in-app purchases to the server. It then fetches
 * the item list, then the current points and history, and waits for the user to pick an item.
 * Buying asks the server for a payment ID, launches the Play purchase flow with it, and on return
 * posts the signed purchase data so the server adds points, consuming the item when the server
 * reports product type "2". The billing binder, current points, history HTML, last payment ID and
 * selected spinner index are static, so every instance of this screen shares them. Every message
 * except FINISH first runs checkTerminalIllegal, and a positive result replaces the step with a
 * dialog that can only end the screen.
 */
package jp.co.bririnix.android.connect.pointpurchase_v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.bririnix.android.connect.CustomProgressDialog;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.pointpurchase.ApiUrlString;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ内課金(v3)によるポイント購入画面
 */

public class PointPurchaseActivity2
		extends Activity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS  = "subs";

	static final String EXTRA_DATA = "TEST_PURCHASED";
	private static final String REPLACE_APP_NAME = "%app_name";

	/**
	 * -1 means the points are not known yet; being static, the last loaded value stays visible to
	 * a new instance of this screen.
	 */
	private static int mNowPoint = -1 ;
	private static String mOldPaymentId = null ;	// 古いPaymentID

	/**
	 * Static binder filled in by serviceConnection; it is null until onServiceConnected runs and
	 * again after onServiceDisconnected.
	 */
	private static IInAppBillingService mService = null;
	/**
	 * HTML lines built by connectGetPurchaseHistory and rendered by setup_purchase_history.
	 */
	private static String mPurchaseHistoryHtml = "" ;
	/**
	 * Static spinner index that connectOrderPaymentId uses to find the product code in
	 * mGetPointList.
	 */
	private static int m_selected_item_pos = -1 ;

	private String					mConnectSessionId		= null;
    private String					mPointPurchaseJumpNo	= null;
    private Handler					mMainHandler			= null;
	private AlertDialog				mAlertDialog			= null;
	private CustomProgressDialog	mCustomProgressDialog	= null;
	Resources	mResources		= null;
	private boolean					mAcceptedAgreement		= false;
	/**
	 * Position restored from saved state and waiting to be replayed by setupWidgets; -1 means
	 * there is nothing to replay.
	 */
	private int						mSelectedItemPosition	= -1;
	/**
	 * Parsed purchase JSON from the last successful Play purchase; connectAddWLPoint reads its
	 * token to consume the item.
	 */
	private JSONObject				mPurchaseJsonObj		= null;
	private String	mItemName				= null ;
	private String	mSku					= null ;
    private String	mPaymentId				= null ;	// 今回の決済ID
	/**
	 * Raw purchase JSON and signature from onActivityResult; connectAddWLPoint sends them, and its
	 * Retry button sends the same values again.
	 */
	private String	mPurchaseData			= null ;
	private String	mDataSignature			= null ;
	/**
	 * Number of products in the last item list; mGetPointList holds three times this many entries.
	 */
	private int		mPointListRespArrayLen	= 0 ;
	private String[]
					mGetPointList			= null ;
	/**
	 * Continuation token passed to getPurchases; connectRestorePoint clears it at the start of
	 * each restore.
	 */
	private String	mContinueToken			= null;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面設定
		setContentView(R.layout.point_purchase);
		// 背景設定
		LinearLayout pointPurchaseLayout = (LinearLayout)findViewById(R.id.point_purchase_layout);
		// The base_bg resource is cast to BitmapDrawable and tiled in both directions, so it must
		// stay a bitmap drawable or this cast fails at startup.
		BitmapDrawable bgTile = (BitmapDrawable)getResources().getDrawable(R.drawable.base_bg);
		bgTile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		pointPurchaseLayout.setBackgroundDrawable(bgTile);

		// intentパラメーター読み込み
        loadExtrasParam(getIntent());

		// mResources must be set before any dialog text is read; the bind-failure branch below and
		// every handler step use it.
		mResources = getResources();

		// The handler must exist before the bindService result is checked, because the success
		// branch posts CONNECT_SEND_KPI to it at once.
		mMainHandler = createMainHandler();
		// The progress dialog is non-cancelable and is dismissed only in the handler's
		// WAIT_SELECT_ITEM, FINISH and terminal-check branches, so error dialogs appear on top of
		// it.
		mCustomProgressDialog = new CustomProgressDialog(this);
		mCustomProgressDialog.setCancelable(false);

		// 画面操作禁止
		changeUIEnable(false);

		// 利用許諾文書設定なしの場合は即許諾
		String agreement = mResources.getString(R.string.PointPurchase_dialog_agreement_for_use);
		// Empty agreement text counts as already accepted, so the AGREEMENT_FOR_USE step goes
		// straight to the item list without the dialog or the restore step.
		if ((agreement == null) || agreement.equals("")) {
			mAcceptedAgreement = true;
		}

		// in-app Billing サービス生成
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The KPI step starts only if binding succeeds. mService is filled in later by
		// serviceConnection.onServiceConnected, and of all the steps only the restore step checks
		// it, through isServiceRunnable.
		if (bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// ビリングアプリ利用可能の場合
			mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_SEND_KPI.ordinal());
		}
		else {
			// ビリングアプリ利用不可の場合、エラーダイアログを出す
			popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_not_use_billing_appli),
							mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
							null,
							SCENE_STATUS.FINISH,
							null);
		}
	}

	// ACTIVITY_LIFE_CYCLE Callback
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d("PointPurchaseActivity2", "onSaveInstanceState()");
		// Only the agreement flag and mSelectedItemPosition are saved. mSelectedItemPosition holds
		// a value only between a restore and the next setupWidgets call, which replays and clears
		// it.
		outState.putBoolean("ACCEPT_STATE", mAcceptedAgreement);
		outState.putInt("SELECTED_ITEM_POS", mSelectedItemPosition);
	}

	// ACTIVITY_LIFE_CYCLE Callback
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("PointPurchaseActivity2", "onRestoreInstanceState()");
		// Runs after onCreate, so a restored true flag overrides the value set there and lets the
		// later AGREEMENT_FOR_USE step skip the dialog.
		mAcceptedAgreement = savedInstanceState.getBoolean("ACCEPT_STATE", false);
		// A restored position is not applied here; setupWidgets applies it once the item list has
		// been loaded again.
		mSelectedItemPosition = savedInstanceState.getInt("SELECTED_ITEM_POS", -1);
	}

    // メインハンドラ生成
    private Handler createMainHandler() {

    	// Created in onCreate with no Looper argument, so it dispatches on the main thread. Each
    	// msg.what is a SCENE_STATUS ordinal, and the branches below are tried in enum order.
    	return new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// The file check runs before every step except FINISH, so the end-only dialog's
				// own FINISH message gets through and the screen can close. A positive check shows
				// that dialog instead of running the requested step.
				if ((msg.what != SCENE_STATUS.FINISH.ordinal()) && checkTerminalIllegal() ) {
					mCustomProgressDialog.dismiss();
					popupTerminalIllegalDialog();
				}

				// KPI送信 開始
				else if (msg.what == SCENE_STATUS.CONNECT_SEND_KPI.ordinal()) {
					// Each network step starts its request and then shows the progress dialog; the
					// result arrives later through the HttpHandler callbacks, which post the next
					// step or show a dialog.
					connectSendKPI();
					mCustomProgressDialog.show();
				}

				// 利用許諾表示 開始
				else if (msg.what == SCENE_STATUS.AGREEMENT_FOR_USE.ordinal()) {

					// When the agreement is already accepted (empty agreement text, restored
					// state, or an earlier updateUI), this goes straight to the item list and the
					// restore step is not run from here.
					if (mAcceptedAgreement) {
						// 許諾済みの場合は、ポイント購入アイテム取得処理へ
						mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
					}
					else {
						// 利用許諾ダイアログ表示
						popupAgreementDialog();
					}
				}

				// 未復旧ポイント復旧開始
				else if (msg.what == SCENE_STATUS.CONNECT_RESTORE_POINT.ordinal()) {

					// ビリングアプリ利用不可の場合、エラーダイアログを出す
					if (!isServiceRunnable()) {
						// mService is still null if onServiceConnected has not run yet or the
						// service has disconnected; the resulting dialog can only end the screen.
						popupServiceErrorDialog();
					}
					else {
						// 未復旧ポイント復旧、ポイント購入アイテム取得処理へ
						connectRestorePoint();
						mCustomProgressDialog.show();
					}
				}

				// ポイント購入アイテム取得開始
				else if (msg.what == SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal()) {
					connectGetItemList();
					mCustomProgressDialog.show();
				}

				// 現在ポイント取得・決済履歴取得開始
				else if (msg.what == SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY.ordinal()) {
					connectGetPurchaseHistory();
					mCustomProgressDialog.show();
				}

				// ポイント購入アイテム選択待ち
				else if (msg.what == SCENE_STATUS.WAIT_SELECT_ITEM.ordinal()) {
					// updateUI rebuilds the widgets and re-enables them, ending the lock set in
					// onCreate or by the buy button.
					updateUI();
					mCustomProgressDialog.dismiss();
				}

				// 決済ID取得・決済開始処理開始
				else if (msg.what == SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID.ordinal()) {
					connectOrderPaymentId();
					mCustomProgressDialog.show();
				}

				// アプリ内課金サービス呼び出し開始
				else if (msg.what == SCENE_STATUS.GOOGLE_GET_BUY_INTENT.ordinal()) {
					startInAppBilling();
					mCustomProgressDialog.show();
				}

				// WLポイント加算処理開始
				else if (msg.what == SCENE_STATUS.CONNECT_ADD_POINT.ordinal()) {
					connectAddWLPoint();
					mCustomProgressDialog.show();
				}

				// このアクティビティ終了処理開始
				else if (msg.what == SCENE_STATUS.FINISH.ordinal()) {
					finishActivity();
					mCustomProgressDialog.dismiss();
				}
			}
    	};
    }

	// KPI送信後、利用許諾表示処理へ遷移
	private void connectSendKPI() {

        // Posts the app ID, jump number and session ID to AccessStamp. A success flag, a failure
        // flag, an empty body and a transport failure all lead to AGREEMENT_FOR_USE, so the
        // outcome is only logged.
        String postUrl = ApiUrlString.getPrefixApiUrl() + "AccessStamp";
        DebugLog.d("PointPurchaseActivity2","postUrl : " + postUrl);

        HttpHandler httpHandler = new HttpHandler() {
            @Override
            public void onPostCompleted(String response) {
                DebugLog.d("PointPurchaseActivity2","postCompleted response : " + response);
                if ((response != null) && !response.equals("")) {
                    JSONParam jsonBase = new JSONParam(response);
                    // 送信結果判定
                    String respondFlag = jsonBase.getResponseData("respondFlag");
                    if (respondFlag.equals("1")) {
		                DebugLog.d("PointPurchaseActivity2","send KPI  Success! ");
                    }
                    else {
		                DebugLog.d("PointPurchaseActivity2","send KPI  Failed... ");
                    }

					// 規約表示処理へ
					mMainHandler.sendEmptyMessage(SCENE_STATUS.AGREEMENT_FOR_USE.ordinal());

                } else {
					mMainHandler.sendEmptyMessage(SCENE_STATUS.AGREEMENT_FOR_USE.ordinal());
                }
            }
            @Override
            public void onPostFailed(String response) {
                DebugLog.d("PointPurchaseActivity2","postFailed response : " + response);
				// 規約表示処理へ
				mMainHandler.sendEmptyMessage(SCENE_STATUS.AGREEMENT_FOR_USE.ordinal());
            }
        };
        HttpTask task = new HttpTask(this, postUrl, httpHandler);
		// 接続アプリID
		task.addPostParam("connectAppId", getConnectAppId());
 		// 遷移元No.
		task.addPostParam("jump_no", mPointPurchaseJumpNo);
		// セッションID
		task.addPostParam("connectSessionId", getConnectSessionId());
		task.execute();
    }

	// 利用許諾ダイアログ設定・表示
	private void popupAgreementDialog() {
		Resources res = getResources();
		String preAgreementForUse = res.getString(R.string.PointPurchase_dialog_agreement_for_use) ;
		// replaceAll treats REPLACE_APP_NAME as a regular expression and the app name as a
		// replacement string, so a '$' or backslash in the app name is interpreted rather than
		// copied; the placeholder itself contains no special characters.
		String agreementForUse = preAgreementForUse.replaceAll(REPLACE_APP_NAME, res.getString(R.string.app_name)) ;
		String positiveButtonStr = res.getString(R.string.dialog_button_Agree) ;
		String negativeButtonStr = res.getString(R.string.dialog_button_Disagree) ;

		// ダイアログ表示
		popupAlertDialog(null,
				agreementForUse,
				positiveButtonStr,
				negativeButtonStr,
				SCENE_STATUS.CONNECT_RESTORE_POINT,		// 同意したら、未復旧ポイントの除去, ポイント購入アイテム取得処理へ
				SCENE_STATUS.FINISH) ;					// 同意しなかったら、本アクティビティ終了処理へ
	}

	/**
	 * アラートダイアログポップアップ
	 * @param title
	 * @param message
	 * @param positiveButtonStr
	 * @param negativeButtonStr
	 * @param positiveButtonNextScene
	 * @param negativeButtonNextScene
	 */
	private void popupAlertDialog(String title,
			String message,
			String positiveButtonStr,
			String negativeButtonStr,
			final SCENE_STATUS positiveButtonNextScene,
			final SCENE_STATUS negativeButtonNextScene) {

		// 前のダイアログを消す処理
		if (mAlertDialog != null) {
			// Only one alert is tracked at a time: the previous one is dismissed before the next
			// is built, so a retry or result dialog replaces any dialog still on screen.
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog","title=" + title) ;
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog","message=" + message) ;
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog","positiveButtonStr=" + positiveButtonStr) ;
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog","positiveButtonNextScene=" + positiveButtonNextScene) ;
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog","negativeButtonNextScene=" + negativeButtonNextScene) ;

		// AlertDialog生成
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setCancelable(false);	// バックキーで閉じさせない

		// クリックボタン時次ステートへ
		DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
            // Each button sends its scene's ordinal to the handler; AlertDialog closes itself on a
            // button click, and mAlertDialog keeps the reference until the next popup dismisses
            // it.
            public void onClick(DialogInterface dialog, int which) {
				mMainHandler.sendEmptyMessage(positiveButtonNextScene.ordinal());
			}
        } ;
		// This listener is attached only together with a negative button, so
		// negativeButtonNextScene may be null only when negativeButtonStr is null; otherwise
		// ordinal() would throw on click.
		DialogInterface.OnClickListener negativeButtonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				mMainHandler.sendEmptyMessage(negativeButtonNextScene.ordinal());
			}
        } ;

		dialogBuilder.setPositiveButton(positiveButtonStr, positiveButtonClickListener);
		// A null negative label gives a single-button dialog, which is how the end-only and result
		// dialogs are built.
		if (negativeButtonStr != null) {
			dialogBuilder.setNegativeButton(negativeButtonStr, negativeButtonClickListener) ;
		}

		// ダイアログオブジェクト生成
		mAlertDialog = dialogBuilder.create();

		// ダイアログ表示
		mAlertDialog.show();

	}

    // 未復旧ポイントからの復旧処理
    private void connectRestorePoint() {

		// Clearing the token makes getOwnedItems ask for the first page of owned in-app purchases.
		mContinueToken = null;

		// 復旧要求件数取得
		Bundle ownedItems = getOwnedItems();

		// A null bundle (the remote call failed or mService was null) skips restoration without
		// telling the user and continues to the item list.
		if (ownedItems != null) {
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// The purchase-data and signature lists are read as parallel lists; repeatRestore
			// sends one index per server round trip.
			if (!purchaseDataList.isEmpty()) {
				// 複数復旧処理に合せて最初のパラメータで繰り返す
				repeatRestore(purchaseDataList, signatureList, 0, true);
			} else {
				// 復旧必要訳なし＝＞そのまま次ステートへ
				mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
				DebugLog.d("PointPurchaseActivity2", "restore not required.");
			}
		} else {
			DebugLog.e("PointPurchaseActivity2", "restore not started. ownedItems=null ");
			mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
		}
	}

	/**
	 * Posts the purchase at index to restoreForGoogleVer3 and then, from its response callback,
	 * calls itself for index + 1, so purchases are sent one at a time in list order. result
	 * carries the AND of all outcomes so far. For three purchases where the second is rejected,
	 * the calls receive true, true and false, and the final dialog is the failure one even though
	 * the third succeeded. An empty response or a transport failure stops the chain and goes to
	 * the item list without a result dialog.
	 */
	private void repeatRestore(final ArrayList<String> purchaseDataList,
			final ArrayList<String> signatureList, final int index, final boolean result) {
		String postUrl = ApiUrlString.getPrefixApiUrl() + "restoreForGoogleVer3";
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);

		HttpHandler httpHandler = new HttpHandler() {
			@Override
			public void onPostCompleted(String response) {
				DebugLog.d("PointPurchaseActivity2",
						"postCompleted response : " + response);

				// Copies the running result so that a failure here is passed to the next call
				// without changing the captured parameter.
				boolean restoreResult = result;
				if ((response != null) && !response.equals("")) {
					JSONParam jsonBase = new JSONParam(response);
					// 復旧結果判定
					String respondFlag = jsonBase.getResponseData("respondFlag");
					if (respondFlag.equals("1")) {
						String productTypeId = jsonBase.getResponseData("productTypeId");
						String purchaseToken = jsonBase.getResponseData("purchaseToken");
						DebugLog.d("PointPurchaseActivity2", 
							"restore successful! productTypeId=" + productTypeId 
							+ "+purchaseToken=" + purchaseToken);

						// GoogleにItem使用申請(購入した項目を今後使えなくする)
						// Consumes only when the server answers with product type "2". The consume
						// return code is not checked, and the chain continues either way.
						if (isConsumeItem(productTypeId)) {
							consumeItem(purchaseToken);
						}
					} else {
						// 復旧失敗の場合、次の処理をさせるフラグをfalseにする
						restoreResult = false;
						// On a rejected purchase only the purchase data is logged; the chain still
						// continues with the next index.
						String purchaseData = purchaseDataList.get(index);
						DebugLog.d("PointPurchaseActivity2", "restore failed.. purchaseData=" + purchaseData);
					}

					// 次の復旧処理を行う。無い場合は結果ダイアログを出してポイント購入リスト取得処理へ行く。
					if ((index + 1) < purchaseDataList.size()) {
						// The recursive call sends the next request from inside this callback, so
						// only one restore request is in flight at a time.
						repeatRestore(purchaseDataList, signatureList, (index + 1), restoreResult);
					} else {
						// 続きのトークンがある場合は続けて復旧
						if (!TextUtils.isEmpty(mContinueToken)) {
							// Fetches the next page with mContinueToken; the new lists start again
							// at index 0 and keep the accumulated result.
							Bundle continueOwnedItems = getOwnedItems();
							ArrayList<String> continuePurchases = continueOwnedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> continueSignatures = continueOwnedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

							if (!continuePurchases.isEmpty()) {
								repeatRestore(continuePurchases, continueSignatures, 0, restoreResult);
							} else {
								// An empty continuation page ends the chain with the same pair of
								// result dialogs as the branch below; both dialogs lead to
								// CONNECT_GET_ITEMLIST.
								if (restoreResult) {
									// 成功ダイアログ
									popupAlertDialog(null,
											mResources.getString(R.string.PointPurchase_recovery_success_v3),
											mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
											null,
											SCENE_STATUS.CONNECT_GET_ITEMLIST,
											null);
								} else {
									// 失敗ダイアログ
									popupAlertDialog(null,
											mResources.getString(R.string.PointPurchase_recovery_failed_v3),
											mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
											null,
											SCENE_STATUS.CONNECT_GET_ITEMLIST,
											null);
								}
							}
						} else {
							if (restoreResult) {
								// 成功ダイアログ
								popupAlertDialog(null,
										mResources.getString(R.string.PointPurchase_recovery_success_v3),
										mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
										null,
										SCENE_STATUS.CONNECT_GET_ITEMLIST,
										null);
							} else {
								// 失敗ダイアログ
								popupAlertDialog(null,
										mResources.getString(R.string.PointPurchase_recovery_failed_v3),
										mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
										null,
										SCENE_STATUS.CONNECT_GET_ITEMLIST,
										null);
							}
						}
					}

				} else {
					// ポイント購入リスト取得処理へ行く。
					DebugLog.d("PointPurchaseActivity2", "restore failed.. response=" + response);
					// Purchases later in the list are not sent once the server returns an empty
					// body.
					mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
				}
			}

			@Override
			public void onPostFailed(String response) {
				DebugLog.d("PointPurchaseActivity2", "postFailed response : " + response);
				// ポイント購入リスト取得処理へ行く。
				mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
			}
		};

		// パラメータ設定処理呼び出し
		HttpTask task = new HttpTask(this, postUrl, httpHandler);
		// When the signature list is shorter than the purchase list, the signature is sent as an
		// empty string, which becomes "dummy" below.
		String purchaseData = purchaseDataList.get(index);
		String signature = "";
		if (signatureList.size() > index) {
			signature = signatureList.get(index);
		}
		
		// Base64エンコード
		String encodeReqData = encodeBase64andURL(purchaseData, true, false);
		String encodeReqSig  = encodeBase64andURL(signature, false, false);
		// After this check the signature parameter is never null or empty: either becomes the
		// literal "dummy".
		if ((encodeReqSig == null) || encodeReqSig.equals("")) {
			encodeReqSig = "dummy";	// 署名がない場合
		}

		DebugLog.d("PointPurchaseActivity2", "check SignedData -> " + purchaseData);
		DebugLog.d("PointPurchaseActivity2", "                 -> " + encodeReqData);
		DebugLog.d("PointPurchaseActivity2", "check Signature -> " + signature);
		DebugLog.d("PointPurchaseActivity2", "                -> " + encodeReqSig);

		task.addPostParam("data", encodeReqData); // 購入情報
		task.addPostParam("signature", encodeReqSig); // 購入情報署名
		task.addPostParam("connectAppId", getConnectAppId());
		task.addPostParam("connectSessionId", getConnectSessionId());
		// The locale is sent in Locale.toString() form, for example ja_JP.
		task.addPostParam("locale", Locale.getDefault().toString());

		// ポスト実行
		task.execute();
	}

	/**
	 * Calls getPurchases with API version 3 for in-app items and the current mContinueToken.
	 * Returns null when the remote call throws or when mService is null (the NullPointerException
	 * catch); connectRestorePoint treats null as nothing to restore.
	 */
	private Bundle getOwnedItems() {
		Bundle ownedItems = null;
		try {
			ownedItems = mService.getPurchases(3,
				getPackageName(), ITEM_TYPE_INAPP, mContinueToken);
		} catch (RemoteException e) {
			DebugLog.e("PointPurchaseActivity2",
				"getOwnedItems RemoteException= " + e);
		} catch (NullPointerException e) {
			DebugLog.e("PointPurchaseActivity2",
				"getOwnedItems NullPointerException=" + e);
		}
		return ownedItems;
	}

    // ポイント購入リスト取得
    private void connectGetItemList() {
        // Requests the item list for product type 2 and Google Play payment. Only a respondFlag of
        // "1" moves on to the history step; every other outcome shows a Retry/End dialog that
        // either re-runs this step or finishes.
        String postUrl = ApiUrlString.getPrefixApiUrl() + "GetItemList";
        DebugLog.d("PointPurchaseActivity2","postUrl : " + postUrl);

        HttpHandler httpHandler = new HttpHandler() {
            @Override
            public void onPostCompleted(String response) {
                DebugLog.d("PointPurchaseActivity2","postCompleted response : " + response);
                if ((response != null) && !response.equals("")) {
                    JSONParam jsonBase = new JSONParam(response);
                    // ポイント購入リスト取得
                    String respondFlag = jsonBase.getResponseData("respondFlag");
                    if (respondFlag.equals("1")) {
                    	// The list is stored flat, three slots per product (type ID, product code,
                    	// name): for two products the array has 6 entries, and the second
                    	// product's name is at index 1*3 + 2 = 5.
                    	mPointListRespArrayLen = jsonBase.getResponseArrayLength("productData");
                    	mGetPointList = new String[mPointListRespArrayLen * 3];
                        for (int i=0; i < mPointListRespArrayLen; i++) {
                            mGetPointList[i*3 + 0] = jsonBase.getResponseData("productData", i, "productTypeId") ;
                            mGetPointList[i*3 + 1] = jsonBase.getResponseData("productData", i, "productCode") ;
                            mGetPointList[i*3 + 2] = jsonBase.getResponseData("productData", i, "productName") ;
                            DebugLog.d("PointPurchaseActivity2", "ITEMLIST JSON Product Data Check "
                                               + i + "->"
                                               + mGetPointList[i*3 + 0] + ":"       // ProductTypeId
                                               + mGetPointList[i*3 + 1] + ":"       // Sku = productCode
                                               + mGetPointList[i*3 + 2]);           // productName
                        }
						// 現在ポイント取得・決済履歴取得処理へ行く。
						mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY.ordinal());
                        // Returning here means the failure dialog after the if is shown only when
                        // respondFlag is not "1".
                        return;
                    }
                } else {
                    // POST失敗
                    popupAlertDialog(null,
                            mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                            mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                            mResources.getString(R.string.PointPurchase_dialog_button_end),
                            SCENE_STATUS.CONNECT_GET_ITEMLIST,
                            SCENE_STATUS.FINISH);
                    return;
                }
                // Checkフラグによる失敗の場合
                popupAlertDialog(null,
                        mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                        mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                        mResources.getString(R.string.PointPurchase_dialog_button_end),
                        SCENE_STATUS.CONNECT_GET_ITEMLIST,
                        SCENE_STATUS.FINISH);
            }
            @Override
            public void onPostFailed(String response) {
                DebugLog.d("PointPurchaseActivity2","postFailed response : " + response);
                popupAlertDialog(null,
                        mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                        mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                        mResources.getString(R.string.PointPurchase_dialog_button_end),
                        SCENE_STATUS.CONNECT_GET_ITEMLIST,
                        SCENE_STATUS.FINISH);
            }
        };

        HttpTask task = new HttpTask(this, postUrl, httpHandler);
        // 接続アプリID
        task.addPostParam("connectAppId", getConnectAppId());
        task.addPostParam("locale", Locale.getDefault().toString());
        // 商品種別
        task.addPostParam("productTypeId", "2");
        // 決済タイプ
        task.addPostParam("paymentType", "googlePlay");

        task.execute();
    }

	// 現在ポイント取得・決済履歴取得処理
	private void connectGetPurchaseHistory() {

		// Fetches the current points and up to five history entries (offset 0, product type 2),
		// stores them in the static fields that updateUI reads, then moves to WAIT_SELECT_ITEM.
		// Every failure offers a retry of this step or the end of the screen.
		String postUrl = ApiUrlString.getPrefixApiUrl() + "GetBuyHistryList";
		DebugLog.d("PointPurchaseActivity2","postUrl : " + postUrl);

		HttpHandler httpHandler = new HttpHandler() {
		    @Override
		    public void onPostCompleted(String response) {
                DebugLog.d("PointPurchaseActivity2","postCompleted response : " + response);
                if ((response != null) && !response.equals("")) {
		            // -1 marks the points as unknown; setup_player_points leaves the points view
		            // unchanged while it holds -1.
		            mNowPoint			= -1 ;
		            try {
		                // JSON文字列を解釈する
		                JSONObject jsonobj = new JSONObject(response);

		                // チェックフラグを取得
		                String check_str = jsonobj.getString("respondFlag");
		                if (!check_str.equals("1")) {
		                    // respondFlagにより決済履歴取得失敗の場合
		                    popupAlertDialog(null,
		                            mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
		                            mResources.getString(R.string.PointPurchase_dialog_button_Retry),
		                            mResources.getString(R.string.PointPurchase_dialog_button_end),
		                            SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY,
		                            SCENE_STATUS.FINISH);
		                    return;
		                }

		                // 現在ポイントを取得
		                String now_point_str = jsonobj.getString("nowPoints");
		                // nowPoints arrives as a JSON string and is turned into a number with
		                // Integer.parseInt.
		                mNowPoint = Integer.parseInt(now_point_str);

		                // 決済履歴を取得
		                JSONArray json_array = jsonobj.getJSONArray("paymentData");
		                DebugLog.d("PointPurchaseActivity_run","after jsonarray:" + json_array);
		                // The history string is rebuilt from scratch on each successful response,
		                // so retries and refreshes after a purchase do not append duplicate lines.
		                mPurchaseHistoryHtml = "";
		                for(int i=0; i<json_array.length(); i++){
		                    // JSONArrayからJSONObjectを取得
		                    JSONObject json_obj = json_array.getJSONObject(i);
		                    DebugLog.d("PointPurchaseActivity_run","i=" + i);
		                    DebugLog.d("PointPurchaseActivity_run","productName=" + json_obj.getString("productName"));
		                    DebugLog.d("PointPurchaseActivity_run","statusId=" + json_obj.getString("statusId"));
		                    DebugLog.d("PointPurchaseActivity_run","paymentId=" + json_obj.getString("paymentId"));
		                    DebugLog.d("PointPurchaseActivity_run","createDate=" + json_obj.getString("createDate"));

		                    // Each entry becomes one HTML line. For createDate "D", productName
		                    // "P" and statusId "4" the result is "D P(未処理)<br>", which
		                    // setup_purchase_history renders with Html.fromHtml.
		                    mPurchaseHistoryHtml += json_obj.getString("createDate") + " ";
		                    mPurchaseHistoryHtml += json_obj.getString("productName");
		                    // Only status IDs "4" and "7" get the unprocessed marker; other
		                    // statuses are shown without it.
		                    if(    json_obj.getString("statusId").equals("4")
		                        || json_obj.getString("statusId").equals("7")
		                      )
		                    {
		                      mPurchaseHistoryHtml += "(未処理)";
		                    }
		                    mPurchaseHistoryHtml += "<br>";
		                }
		                // ポイント購入アイテム選択処理へ
		                mMainHandler.sendEmptyMessage(SCENE_STATUS.WAIT_SELECT_ITEM.ordinal());

		            } catch (JSONException e) {
		                DebugLog.e("PointPurchaseActivity_run","json purseError" + e);
		                popupAlertDialog(null,
		                        mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
		                        mResources.getString(R.string.PointPurchase_dialog_button_Retry),
		                        mResources.getString(R.string.PointPurchase_dialog_button_end),
		                        SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY,
		                        SCENE_STATUS.FINISH);
		            }
                } else {
                    // POST失敗
                    popupAlertDialog(null,
                            mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                            mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                            mResources.getString(R.string.PointPurchase_dialog_button_end),
                            SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY,
                            SCENE_STATUS.FINISH);
                    return;
                }
            }
		    @Override
		    public void onPostFailed(String response) {
                DebugLog.d("AccountActivity","postFailed response : " + response);
                popupAlertDialog(null,
                        mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                        mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                        mResources.getString(R.string.PointPurchase_dialog_button_end),
                        SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY,
                        SCENE_STATUS.FINISH);
		        return;
		    }
		};

		HttpTask task = new HttpTask(this, postUrl, httpHandler);
		task.addPostParam("locale", Locale.getDefault().toString());
		task.addPostParam("connectSessionId", getConnectSessionId());
		task.addPostParam("connectAppId", getConnectAppId());
		// 最大5件の履歴を取得
		task.addPostParam("num", "5");
		// num 5 with offset 0 asks for the first five entries.
		task.addPostParam("offset", "0");
		// 商品種別
		task.addPostParam("productTypeId", "2");

		task.execute();
	}

    // 決済ID取得・決済開始処理
    private void connectOrderPaymentId () {
        // 決済IDの受注
        String postUrl = ApiUrlString.getPrefixApiUrl() + "NewInitBuyHistory";
        // Asks NewInitBuyHistory for a payment ID for the selected product. On respondFlag "1" the
        // ID is kept in mPaymentId for the Play purchase request; every other outcome, JSON errors
        // included, shows a Retry/End dialog for this step.
        DebugLog.d("PointPurchaseActivity2","postUrl : " + postUrl);

        HttpHandler httpHandler = new HttpHandler() {
            @Override
            public void onPostCompleted(String response) {
                DebugLog.d("PointPurchaseActivity2","postCompleted response : " + response);
                if ((response != null) && !response.equals("")) {
                    try{
                        // JSON文字列を解釈する
                        JSONObject jsonobj = new JSONObject(response);

                        // チェックフラグを取得
                        String check_str = jsonobj.getString("respondFlag");
                        if (check_str.equals("1")) {
                            // The nonce is read only for logging, but a missing nonce still throws
                            // JSONException and leads to the retry dialog even when paymentId is
                            // present.
                            String strNonce = jsonobj.getString("nonce");
                             DebugLog.d("PointPurchaseActivity2","NONCE 00-> " + strNonce);

                            // 決済IDを取得
                            mPaymentId = jsonobj.getString("paymentId");

                            // アプリ内課金サービス呼び出し処理へ行く
                            mMainHandler.sendEmptyMessage(SCENE_STATUS.GOOGLE_GET_BUY_INTENT.ordinal());
                            return ;
                        }
                    } catch (JSONException e) {
                        DebugLog.e("PointPurchaseActivity2","exception in analyzing json str" + e);
                    }
                }
                else {
                    // POST失敗
                    popupAlertDialog(null,
                            mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                            mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                            mResources.getString(R.string.PointPurchase_dialog_button_end),
                            SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID,
                            SCENE_STATUS.FINISH);
                    return;
                }

                // Checkフラグによる失敗または異常(JSONにエラーがあった場合）
                popupAlertDialog(null,
                        mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                        mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                        mResources.getString(R.string.PointPurchase_dialog_button_end),
                        SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID,
                        SCENE_STATUS.FINISH);
                return;
            }
            @Override
            public void onPostFailed(String response) {
                DebugLog.d("AccountActivity","postFailed response : " + response);
                popupAlertDialog(null,
                        mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                        mResources.getString(R.string.PointPurchase_dialog_button_Retry),
                        mResources.getString(R.string.PointPurchase_dialog_button_end),
                        SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID,
                        SCENE_STATUS.FINISH);
            }
        };

        // The product code comes from the flat item list at m_selected_item_pos*3 + 1, so spinner
        // position 1 reads index 4. m_selected_item_pos is set by onItemSelected, and a null code
        // is posted as an empty string.
        HttpTask task = new HttpTask(this, postUrl, httpHandler);
        // 商品コード
        String selected_product_code_str = mGetPointList[m_selected_item_pos*3 + 1] ; // Sku
        if (selected_product_code_str == null) {
            // 商品コードがない場合は空文字
            selected_product_code_str = "" ;
        }

        task.addPostParam("connectSessionId", getConnectSessionId());
        task.addPostParam("connectAppId", getConnectAppId());
        task.addPostParam("productTypeId", "2");
        task.addPostParam("productCode", selected_product_code_str);
        task.addPostParam("locale", Locale.getDefault().toString());
        task.addPostParam("paymentType", "googlePlay");

        task.execute();
    }

    // アプリ内課金サービス呼び出し処理
    private void startInAppBilling() {

        // もし二重POSTしてしまった場合は、ここで跳ねれるように
        if (checkDuplicatePaymentId(mPaymentId)) {
			// ここにくるケースは無いはずなんだけど
            DebugLog.e("PointPurchaseActivity2","Duplicate PaymentId");
            // A payment ID equal to the previous one is not used for a new purchase; the flow
            // returns to the restore step instead.
            mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_RESTORE_POINT.ordinal());
			return ;
        }

        // -1 stands for no response, so a remote call that throws or a null bundle takes the
        // restore branch below.
        int response = -1 ;
        Bundle buyIntentBundle = null ;
        try{
            // The payment ID is passed as getBuyIntent's developer payload, which Play returns
            // inside the purchase data.
            buyIntentBundle =  mService.getBuyIntent(3,
                    getPackageName(), mSku, ITEM_TYPE_INAPP, mPaymentId );
            } catch (RemoteException e){
            DebugLog.e("PointPurchaseActivity2","startInAppBilling RemoteException e=" + e);
            }

        if (buyIntentBundle != null) {
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            }

        // Only RESPONSE_CODE 0 launches the purchase UI; request code 1001 must match the check in
        // onActivityResult.
        if(   response == 0  ){
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try{
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), 0, 0, 0);
            }
            catch(IntentSender.SendIntentException e)
            {
                DebugLog.e("PointPurchaseActivity2","startInAppBilling SendIntentException e=" + e);
            }
        } else {
            // ここにくるケースは無いはずなんだけど
			DebugLog.d("PointPurchaseActivity2","startInAppBilling():restart Restore.");
            // Any non-zero code, such as an item that is already owned, restarts the restore step,
            // which sends owned purchases to the server.
            mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_RESTORE_POINT.ordinal());
        }
    }

	// WLポイント加算処理
	private void connectAddWLPoint() {
		// Sends the purchase data and signature saved by onActivityResult to
		// InAppBillingForGoogleVer3 so the server adds the points. On respondFlag "1" the item is
		// consumed when the server's productTypeId is "2", and a success dialog leads back to the
		// history step. Other outcomes show Retry/End dialogs whose Retry sends the same stored
		// data again.
		String postUrl = ApiUrlString.getPrefixApiUrl() + "InAppBillingForGoogleVer3";
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);

		HttpHandler httpHandler = new HttpHandler() {
			@Override
			public void onPostCompleted(String response) {
				DebugLog.d("PointPurchaseActivity2",
						"postCompleted response : " + response);
				if ((response != null) && !response.equals("")) {
					String check_str  = null ;
					String purchaseToken = null ;
					String productTypeId = null;
					try {
						JSONObject jsonobj = new JSONObject(response);
						
						// respondFlag
						check_str = jsonobj.getString("respondFlag");

						if (check_str.equals("1")) {
							purchaseToken = jsonobj.getString("purchaseToken");	// Not used..
							productTypeId = jsonobj.getString("productTypeId");
							// 消費型アイテムであれば消費する
							if ( isConsumeItem(productTypeId)) {
								// The consume token comes from the purchase JSON returned by Play:
								// its "token" field, falling back to "purchaseToken", or an empty
								// string when both are missing. The server's purchaseToken above
								// is not used.
								String token = mPurchaseJsonObj.optString("token", mPurchaseJsonObj.optString("purchaseToken"));
								consumeItem(token);
							}

							// 成功ダイアログ
							String dialogMessage = mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg01) + mItemName ;

							// The message is the fixed success text followed by mItemName, the
							// name that was selected in the spinner when the purchase started.
							popupAlertDialog(null,
									dialogMessage,
									mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
									null,
									SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY,	// 現在ポイント・決済履歴再取得
									null) ;
						}

						else {
							// respondFlag NG
							popupAlertDialog(null,
									mResources.getString(R.string.pointpurchaseTimeOut),
									mResources.getString(R.string.PointPurchase_dialog_button_Retry),
									mResources.getString(R.string.PointPurchase_dialog_button_end),
									SCENE_STATUS.CONNECT_ADD_POINT,
									SCENE_STATUS.FINISH);
							return;
						}
					} catch (JSONException e) {
						DebugLog.e("PointPurchaseActivity2", "exception in analyzing json str" + e);
						popupAlertDialog(null,
								mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
								mResources.getString(R.string.PointPurchase_dialog_button_Retry),
								mResources.getString(R.string.PointPurchase_dialog_button_end),
								SCENE_STATUS.CONNECT_ADD_POINT,
								SCENE_STATUS.FINISH);
					}
				} else {
					// POST失敗
					popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
							mResources.getString(R.string.PointPurchase_dialog_button_Retry),
							mResources.getString(R.string.PointPurchase_dialog_button_end),
							SCENE_STATUS.CONNECT_ADD_POINT,
							SCENE_STATUS.FINISH);
					return;
				}
			}
			@Override
			public void onPostFailed(String response) {
				DebugLog.d("AccountActivity", "postFailed response : "
						+ response);
				popupAlertDialog(null,
						mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						mResources.getString(R.string.PointPurchase_dialog_button_Retry),
						mResources.getString(R.string.PointPurchase_dialog_button_end),
						SCENE_STATUS.CONNECT_ADD_POINT,
						SCENE_STATUS.FINISH);
			}
		};

		// パラメータ設定
		HttpTask task = new HttpTask(this, postUrl, httpHandler);

		// Base64エンコード
		String encodeReqData = encodeBase64andURL(mPurchaseData, true, false);
		// Uses the same encoding as repeatRestore: Base64 of the UTF-8 purchase JSON, the
		// signature as received, and "dummy" when the signature is missing.
		String encodeReqSig  = encodeBase64andURL(mDataSignature, false, false);
		if ((encodeReqSig == null) || encodeReqSig.equals("")) {
			encodeReqSig = "dummy";	// 署名がない場合
		}
			
		DebugLog.d("PointPurchaseActivity2", "check SignedData -> " + mPurchaseData);
		DebugLog.d("PointPurchaseActivity2", "                 -> " + encodeReqData);
		DebugLog.d("PointPurchaseActivity2", "check Signature -> " + mDataSignature);
		DebugLog.d("PointPurchaseActivity2", "                -> " + encodeReqSig);

		// データ本体(エンコード済み)
		task.addPostParam("data", encodeReqData);
		// 署名データ
		task.addPostParam("signature", encodeReqSig);
		task.addPostParam("connectAppId", getConnectAppId());
		task.addPostParam("connectSessionId", getConnectSessionId());
		task.addPostParam("locale", Locale.getDefault().toString());

		// ポスト実行
		task.execute();
	}

	// MessageHandlerからのみ使われるfinish処理
	private void finishActivity() {
		finish();
	}

	// 不正ターミナル検出
	private void popupTerminalIllegalDialog() {
		// A single End button leads to FINISH, which the handler lets through without running the
		// file check again.
		popupAlertDialog(null,
				mResources.getString(R.string.PointPurchase_dialog_terminal_illegal),
				mResources.getString(R.string.PointPurchase_dialog_button_end),
				null,
				SCENE_STATUS.FINISH,
				null);
	}

	// ビリングアプリ利用エラーダイアログ
	private void popupServiceErrorDialog() {
		popupAlertDialog(null,
				mResources.getString(R.string.PointPurchase_dialog_fail_run_purchase_screen),
				mResources.getString(R.string.PointPurchase_dialog_button_end),
				null,
				SCENE_STATUS.FINISH,
				null);
	}

	// InAppBillingServiceが実行可能かどうか
	private boolean isServiceRunnable() {
		// serviceConnection is assigned at its declaration, so in practice this reports whether
		// onServiceConnected has set mService and onServiceDisconnected has not cleared it since.
		return ((mService != null) && (serviceConnection != null));
	}

	// ACTIVITY_LIFE_CYCLE Callback
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (serviceConnection != null) {
			// Pairs with the bindService call in onCreate.
			unbindService(serviceConnection);
		}
	}

	// ACTIVITY_LIFE_CYCLE Callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PointPurchaseActivity2","onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only the purchase flow started by startInAppBilling (request code 1001) is handled.
        // RESULT_OK and RESULT_CANCELED lead back into the handler; other result codes send
        // nothing.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // 購入完了
                // 購入関係データを取り出す
                mPurchaseData				= data.getStringExtra("INAPP_PURCHASE_DATA");
                mDataSignature				= data.getStringExtra("INAPP_DATA_SIGNATURE");

                try {
                    // A JSONException is ignored here and leaves mPurchaseJsonObj unchanged.
                    mPurchaseJsonObj = new JSONObject(mPurchaseData);
                } catch (JSONException e) {
					// 処理なし
                }

                // Without a purchase object there is no consume token for connectAddWLPoint, so
                // the points step is skipped and the item list is shown again.
                if(mPurchaseJsonObj == null) {
                    Log.w("PointPurchaseActivity2","onActivityResult purchaseJsonObj is Null.");
                    // 購入データー取得ができなかった場合, ポイント購入リスト再表示へ
                    mMainHandler.sendEmptyMessage(SCENE_STATUS.WAIT_SELECT_ITEM.ordinal());
                }
                else {
                    // WLポイント加算処理へ
                    mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_ADD_POINT.ordinal());
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                // 購入キャンセル
                // ポイント購入アイテムリスト選択へ
                mMainHandler.sendEmptyMessage(SCENE_STATUS.WAIT_SELECT_ITEM.ordinal());
            }
        }
    }

	protected boolean isConsumeItem(final String productTypeId) {
		// Only the string "2" counts as consumable; both callers pass the productTypeId returned
		// by the server.
		return productTypeId.equals("2");
	}

	// 購入済みアイテムを消費する
	private int consumeItem(String token) {
		// Returns the billing service's response code, or -1 when the remote call throws; both
		// callers ignore the value.
		int response = -1;
		try {
			response = mService.consumePurchase(3, getPackageName(), token);
		} catch (RemoteException e) {
			Log.e("PointPurchaseActivity2", "onActivityResult RemoteException." + e);
		}
		return response;
	}

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored in a static field, so the binder is visible to every instance of this
            // activity.
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d("PointPurchaseActivity2","OK SERVICE");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Log.d("PointPurchaseActivity2","OK SERVICE DELETE");
        }
    };

	private Button mBuyButton = null;
	private Spinner mSelectItemSpinner = null;
    private CatalogAdapter mCatalogAdapter = null;
    private TextView mPlayerPointsTextView = null;
    private TextView mPurchaseHistoryTextView = null;

    /**
     * MANAGED entries can be disabled in the spinner once owned; updateUI creates only UNMANAGED
     * entries.
     */
    private enum Managed { MANAGED, UNMANAGED } ;
    private static class CatalogEntry {
        public String sku ;
        public String name ;
        public Managed managed ;

        public CatalogEntry (String sku, String name, Managed managed) {
            this.sku = sku ;
            this.name = name ;
            this.managed = managed ;
        }
    }
    /**
     * Built by updateUI only while it is null, so later item-list loads in the same instance do
     * not change it. Its index i is spinner position i and triplet i of the list it was built
     * from.
     */
    private CatalogEntry[] CATALOG = null ;

    // 加算ポイントリストアダプタ定義
    private static class CatalogAdapter extends ArrayAdapter<String> {
        private CatalogEntry[] mCatalog ;
        /**
         * Starts empty, so every entry stays enabled until setOwnedItems supplies a set.
         */
        private Set<String> mOwnedItems = new HashSet<String>() ;

        public CatalogAdapter(Context context, CatalogEntry[] catalog) {
            // The spinner shows names only. Adapter position i is CATALOG[i], and isEnabled relies
            // on that match.
            super(context, android.R.layout.simple_spinner_item);
            mCatalog = catalog;
            for (CatalogEntry element : catalog) {
                add(element.name);
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        public void setOwnedItems (Set<String> ownedItems) {
            mOwnedItems = ownedItems ;
            notifyDataSetChanged();
        }

      @Override
      public boolean areAllItemsEnabled () {
          // Returning false makes the list ask isEnabled for each position.
          return false;
      }

      @Override
      public boolean isEnabled (int position) {
          CatalogEntry entry = mCatalog[position];
          // An entry is disabled only when it is MANAGED and its sku is in the owned set; an
          // UNMANAGED entry stays enabled whatever is owned.
          return (entry.managed != Managed.MANAGED || !mOwnedItems.contains(entry.sku));
      }

      @Override
      public View getDropDownView (int position, View convertView, ViewGroup parent) {
          View view = super.getDropDownView (position, convertView, parent);
          // Greys out the drop-down row of an entry that isEnabled rejects.
          view.setEnabled(isEnabled(position));
          return view;
      }
    }

    /**
     * Message codes are these ordinals, so adding or reordering constants changes the numbers.
     * Every sender and the handler go through the enum, which keeps them in step.
     */
    private enum SCENE_STATUS {
		CONNECT_SEND_KPI,           // KPIデータ送信
		AGREEMENT_FOR_USE,          // 利用許諾文書通知
		CONNECT_RESTORE_POINT,      // 未復旧ポイント復旧、ポイント購入リスト取得要求リクエスト
		CONNECT_GET_ITEMLIST,      // ポイント購入アイテムリスト取得要求
		CONNECT_GET_PURCHASE_HISTORY,// 現在ポイント取得・決済履歴取得要求リクエスト
		WAIT_SELECT_ITEM,              // ポイント購入アイテムを選択。特に継続的な処理はない。購入ボタンはUIスレッド帯で処理
		CONNECT_ORDER_PAYMENT_ID,        // 決済ID取得・決済開始処理要求リクエスト
		GOOGLE_GET_BUY_INTENT,              // アプリ内課金サービス取得処理
		CONNECT_ADD_POINT,    		// WLポイント加算処理要求リクエスト
        FINISH,
    };

    /**
     * Reached only through WAIT_SELECT_ITEM. It also marks the agreement as accepted, so after a
     * save and restore the agreement dialog is skipped.
     */
    private void updateUI() {
        DebugLog.d("PointPurchaseActivity2","updateUI() start");

        // With no products, a single empty entry keeps CATALOG non-empty, so onItemSelected's
        // CATALOG[position] lookup at position 0 has an entry.
        if (CATALOG == null) {
            if (mPointListRespArrayLen > 0) {
                CATALOG = new CatalogEntry[mPointListRespArrayLen];
                for (int i=0; i < mPointListRespArrayLen; i++) {
                    CATALOG[i] = new CatalogEntry(mGetPointList[i*3 + 1], mGetPointList[i*3 + 2], Managed.UNMANAGED);
                }
            }
            else {
                CATALOG = new CatalogEntry[] {
                        new CatalogEntry("", "", Managed.UNMANAGED),
                };
            }
        }

        // The widgets and adapter are recreated on every WAIT_SELECT_ITEM, which also re-enables
        // the buy button after a purchase, a cancel or a refresh.
        setupWidgets();

        // 決済履歴表示
        setup_purchase_history() ;

        // 現在ポイント表示
        setup_player_points() ;

        // 許諾ステータス更新
        mAcceptedAgreement = true;
    }

    private void setupWidgets() {

        mBuyButton = (Button) findViewById(R.id.buy_button);
        mBuyButton.setOnClickListener(this);

        mSelectItemSpinner = (Spinner) findViewById(R.id.item_choices);

        // ドロップダウン機能開始
        mCatalogAdapter = new CatalogAdapter(this, CATALOG);
        mSelectItemSpinner.setAdapter(mCatalogAdapter);
        mSelectItemSpinner.setOnItemSelectedListener(this);

        // 選択済み処理
        if (mSelectedItemPosition != -1) {
            // Replays a position restored by onRestoreInstanceState through onItemSelected with
            // null views, then clears it so it is applied only once; the spinner widget's own
            // selection is not changed here.
            onItemSelected(null, null, mSelectedItemPosition, -1);
            mSelectedItemPosition = -1;
        }

        //全てのUIのロックを解除
        changeUIEnable(true);
    }

    // UIコンポーネントの入力をロック、またはその解除
    private void changeUIEnable(boolean enable) {
        // The views are looked up lazily because onCreate calls this before setupWidgets has
        // assigned them.
        if (mBuyButton == null) {
            mBuyButton = (Button) findViewById(R.id.buy_button);
            mSelectItemSpinner = (Spinner) findViewById(R.id.item_choices);
        }
        mBuyButton.setEnabled(enable);
        mSelectItemSpinner.setEnabled(enable);
    }

    private void setup_purchase_history() {

        mPurchaseHistoryTextView = (TextView) findViewById(R.id.purchase_history);
        SpannableStringBuilder contents = new SpannableStringBuilder();
        // Html.fromHtml turns the <br> separators built in connectGetPurchaseHistory into line
        // breaks.
        contents.append(Html.fromHtml(mPurchaseHistoryHtml));
        mPurchaseHistoryTextView.setText(contents);
    }

    private void setup_player_points() {

        // While the value is -1 (unknown), the points view keeps whatever text it already had.
        if (mNowPoint != -1) {
            mPlayerPointsTextView = (TextView) findViewById(R.id.points);
            SpannableStringBuilder contents = new SpannableStringBuilder();
            contents.append(Html.fromHtml(mNowPoint + ""));
            mPlayerPointsTextView.setText(contents);
        }
        else {
            DebugLog.w("PointPurchaseActivity2","player point is not known yet");
        }
    }

    // ここからUIイベント処理
    public void onClick (View v) {

        DebugLog.d("PointPurchaseActivity2","onClick is called");

        // Only the buy button is handled. The UI stays disabled until WAIT_SELECT_ITEM runs
        // updateUI again.
        if (v == mBuyButton) {
            // 注文ID取得・決済開始処理へ行く
            DebugLog.d("PointPurchaseActivity2", "buying: " + mItemName +
                    " sku: " + mSku);
            changeUIEnable(false) ;
            mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID.ordinal());
        }
    }

    public void onItemSelected (AdapterView<?> parent, View view, int position,long id) {
        DebugLog.d("PointPurchaseActivity2","onItemSelected() is called");
        // Sets the name and sku used by the purchase request and the success dialog, and the
        // static index that connectOrderPaymentId uses to read the product code. parent and view
        // may be null when setupWidgets replays a saved position.
        mItemName = CATALOG[position].name;
        mSku = CATALOG[position].sku;
        m_selected_item_pos = position ;
        DebugLog.d("PointPurchaseActivity2","spinner position=" + m_selected_item_pos) ;
    }

    public void onNothingSelected (AdapterView<?> parent) {}
    // ここまでUIイベント処理

	// 入力文字列をBase64エンコード・URLエンコード
	private String encodeBase64andURL(String src, boolean encBase64, boolean encURL) {
		// Starts from src, so with both flags false the input is returned unchanged, null
		// included. With Base64 only, the UTF-8 bytes are encoded; with both flags, the Base64
		// text is also URL-encoded. If UTF-8 were unsupported, the exception is swallowed and the
		// last value computed is returned.
		String ret = src;
		
		try {
			if (encBase64) {
				byte[] strBytes = src.getBytes("utf-8");
				ret = Base64.encodeBytes(strBytes);
			}
			if (encURL) {
				ret = URLEncoder.encode(ret, "utf-8");
			}
		}
		catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	/**
	 * Builds two file paths by subtracting one from every byte of each literal, and returns true
	 * if either path can be opened for reading. Any exception, including a missing file, counts as
	 * not found. The handler runs this before every step except FINISH.
	 */
	public static boolean checkTerminalIllegal() {
		boolean ret = false;

		// 特徴的なファイルの存在を検出対象とする
		String encodeCommandPath = "0tztufn0ycjo0tv";
		byte[] temp = encodeCommandPath.getBytes();
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (byte) (temp[i] - 1);
		}
		String decodeCommandPath = new String(temp);

		File file = new File(decodeCommandPath);
		try {
			FileInputStream fis = new FileInputStream(file);

			// The stream is opened only to test access and is closed at once.
			fis.close();
			ret = true;
		} catch (Exception e) {
		}

		temp = "0tztufn0cjo0tv".getBytes();
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (byte) (temp[i] - 1);
		}
		String decodeCommandPath1 = new String(temp);

		File file1 = new File(decodeCommandPath1);
		try {
			FileInputStream fis = new FileInputStream(file1);

			fis.close();
			ret = true;
		} catch (Exception e) {
		}

		return ret;
	}

	// 重複アクセス判定
	private boolean checkDuplicatePaymentId(String paymentId) {
		// Compares with the last payment ID passed in, which is kept in a static field across
		// activity instances. After "A", a second "A" returns true and leaves the stored value as
		// it is, while "B" returns false and becomes the stored value. The first call in a process
		// returns false.
		if ((mOldPaymentId != null) && paymentId.equals(mOldPaymentId)) {
			return true;
		} else {
			mOldPaymentId = paymentId;
			return false;
		}
	}

	// Connectアプリケーション定義から取得するようにする
	private String getConnectAppId() {
		// The app ID comes from the connect_app_id string resource and is sent with most requests.
		return getString(R.string.connect_app_id);
	}

	// Connectセッション情報をConnect共通部から受け取る
	private String getConnectSessionId() {
		// The session ID is whatever loadExtrasParam read from the launching intent, and it may be
		// null.
		return mConnectSessionId;
	}

	/**
	 * 拡張パラメータ読み込み
	 */
    private void loadExtrasParam(Intent intent) {
        if (intent == null) {
            DebugLog.e("PointPurchaseActivity2","error: intent null");
        }
        else {
            Bundle extras = intent.getExtras();
            DebugLog.d("PointPurchaseActivity2","extras=" + extras);
            if (extras != null) {
                // Missing extras leave both values null. That null is then what
                // getConnectSessionId returns and what the KPI request passes as jump_no.
                mConnectSessionId = extras.getString("connectBtoASessionId");
                mPointPurchaseJumpNo = extras.getString("connectBtoPJumpNo");
            }
            DebugLog.d("PointPurchaseActivity2","mConnectSessionId=" + mConnectSessionId);
            DebugLog.d("PointPurchaseActivity2","mPointPurchaseJumpNo=" + mPointPurchaseJumpNo);
        }
    }
}
