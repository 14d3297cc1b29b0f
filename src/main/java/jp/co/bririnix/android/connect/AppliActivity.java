/*
 * Base Activity that collects Connect launch parameters, forwards them to a browser screen and
 * keeps track of invite state. onCreate loads ProjectConfig and passes it the launch intent. Each
 * onStart then reads the session id into an instance field, and the other-app flag and session id
 * into static fields. startBrowserActivity opens BrowserActivity with request code 0; a RESULT_OK
 * reply for that code reloads the session id and boot params from the returned intent. The invite
 * key parsed from a launch URI sits in a static field shared within the process, and a
 * SharedPreferences string records whether the invite first page has been shown.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

/**
 * 
 * 基本的にConnect用のActivityを作る場合はこちらを継承
 * アプリ本体のActivityはこのクラスを継承するのが目的
 * 
 */

public class AppliActivity extends Activity {

	// ********************************************************************
	// 招待元からのパラメータ
	// ********************************************************************
	private static final String PARAM_IKEY = "ikey";

	// ********************************************************************
	// 招待パラメータ保持
	// ********************************************************************
	private static String inviteParamIkeyValue = ""; // 招待元からのパラメータ

	// ********************************************************************
	// その他のアプリ外部からのActivity起動時のパラメータを保持し続ける
	// ********************************************************************
	private static String startedFromOtherApp = ""; // 外部からの起動フラグ(受け取ったパラメータは意味を持たず、フラグとしてのみ利用)
	/**
	 * Read from the same extra key as the instance field connectSessionId, but held statically so
	 * the static getter can read it without an Activity instance.
	 */
	private static String connectSessionIdFromOtherApp = ""; // 外部からの起動時のパラメータより、connectSessionId

	// ********************************************************************
	// UrlGameTop
	// ********************************************************************
	private static String urlGameTop = "";

	/**
	 * Nothing in this class sets this back to false once setStartedActivity has run.
	 */
	private static boolean flagStartedActivity = false;

	public static boolean isStartedActivity() {
		return flagStartedActivity;
	}

	public static void setStartedActivity() {
		AppliActivity.flagStartedActivity = true;
	}

	// ********************************************************************
	// 招待時パラメータ保持用(SharedPreferences)
	// ********************************************************************
	/**
	 * 招待フラグの保持(等招待の初回画面表示時に一回だけ初回画面を表示するためのパラメータ)
	 */
	private static final String SAVE_INVITE = "connectInvite";
	/**
	 * The stored string stays empty until writeInviteFirst stores "false"; isFirstOfInvite treats
	 * an empty value as the first time.
	 */
	private static final String SAVE_INVITE_IS_FIRST = "isFirst";

	// ********************************************************************
	// ConnectBtoA用
	// ********************************************************************
	private String connectSessionId = "";
	/**
	 * Both fields are filled from returned intents and may become null when the extras lack the
	 * key, because Bundle.getString returns null for missing keys.
	 */
	private String bootParams = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Connect 設定ファイルを読み込む
		ProjectConfig.readFile(this);
		ProjectConfig.setIntentParam(getIntent());

	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every onStart, so the values are read again from getIntent() each time the
		// screen becomes visible. The static other-app fields are overwritten by whichever
		// instance starts last.
		setUpConnectSessionId(getIntent());
		setUpStartedFromOtherAppParam(getIntent());

		DebugLog.d("AppliActivity_getConnectSessionId", "hasConnectSessionId="
				+ hasConnectSessionId());
		DebugLog.d("AppliActivity_getConnectSessionId", "connectSessionId="
				+ getConnectSessionId());
	}

	// ********************************************************************
	// Webページ表示(Webでのアプリ起動)
	// ********************************************************************

	/**
	 * WebViewブラウザに移動します
	 * 
	 * @param url
	 *            　urlには開く画面のURLを設定します。
	 */
	public void startBrowserActivity(String url) {

		// The orientation comes from the intent that started this Activity, so the browser screen
		// is opened with the same setting.
		Intent intent = getIntent();
		// スクリーン
		int orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Falls back to SCREEN_ORIENTATION_USER both when there are no extras and when the key is
			// missing. The value is passed on unchanged.
			orientation = extras
					.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			DebugLog.w("AppliActivity_startBrowserActivity",
					"Orientation Default Setting! ");
		}
		DebugLog.d("AppliActivity_startBrowserActivity", "Orientation = "
				+ orientation);

		DebugLog.d("AppliActivity_startBrowserActivity", "url=" + url);

		Intent browserIntent = new Intent(this, BrowserActivity.class);
		browserIntent.putExtra("connectAtoBStartAppli", "true");
		if (url != null && !url.equals("")) {
			DebugLog.d("AppliActivity_startBrowserActivity", "urlを設定");
			browserIntent.putExtra("connecAtoBtUrl", url);
		}
		// The invite key is forwarded only after setUpInviteCookie has found an ikey and
		// clearInviteParam has not emptied it since.
		if (!inviteParamIkeyValue.equals("")) {
			DebugLog.d("AppliActivity_startBrowserActivity",
					"connect_invite_keyを設定");
			browserIntent.putExtra("connectAtoBIkey", inviteParamIkeyValue);
		}
		browserIntent.putExtra("SCREEN_ORIENTATION", orientation);

		// Request code 0 is the only code onActivityResult acts on.
		startActivityForResult(browserIntent, 0);

	}

	/**
	 * connectアプリIDを取得する。
	 */
	public String getConnectAppId() {
		// This is the same resource that startInviteAckPage passes when it builds the invite URL.
		return getString(R.string.connect_app_id);
	}

	/**
	 * IntentからconnectのセッションIDを取り出して保持する
	 */
	protected void setUpConnectSessionId(Intent intent) {
		if (intent == null) {
			DebugLog.d("AppliActivity_setUpConnectSessionId",
					"error: intent null");
			return;
		}

		Bundle extras = intent.getExtras();
		DebugLog.d("AppliActivity_setUpConnectSessionId", "extras=" + extras);

		if (extras != null) {
			// When extras exist but lack the key, the field becomes null. When there are no extras
			// at all, the previous value is kept.
			connectSessionId = extras.getString("connectBtoASessionId");
		}

		DebugLog.d("AppliActivity_setUpConnectSessionId", "connectSessionId="
				+ connectSessionId);
	}

	public String getConnectSessionId() {
		return connectSessionId;
	}

	public boolean hasConnectSessionId() {
		// Both null and "" count as no session id.
		return !(connectSessionId == null || connectSessionId.equals(""));
	}

	/**
	 * 起動パラメータのセット(ConnectBtoA用)
	 */
	protected void setUpBootParams(Intent intent) {
		if (intent == null) {
			DebugLog.d("AppliActivity_setUpBootParams", "error: intent null");
			return;
		}

		Bundle extras = intent.getExtras();
		DebugLog.d("AppliActivity_setUpBootParams", "extras=" + extras);

		if (extras != null) {
			// The same rules apply here: a missing key gives null and missing extras keep the old
			// value. getBootParams can therefore return null.
			bootParams = extras.getString("connectBtoABootParams");
		}

		DebugLog.d("AppliActivity_setUpBootParams", "bootParams=" + bootParams);
	}

	public String getBootParams() {
		return bootParams;
	}

	/**
	 * 受け取ったBootParamsをクリアする。
	 */
	public void clearBootParams() {
		bootParams = "";
	}

	/**
	 * 招待パラメータを消す。
	 */
	public static void clearInviteParam() {
		inviteParamIkeyValue = "";
	}

	/**
	 * 等招待の初回ページを表示
	 * 
	 * @param context
	 */
	public static void startInviteAckPage(Context context) {
		// The flag is written before the URL is built and the browser is opened, so
		// isFirstOfInvite already returns false even if the launch below fails.
		writeInviteFirst(context);

		String uriString;

		// 等招待案内ページURLの組み立て
		// (与えられたパラメータを元にして組み立てるメソッド)
		uriString = UrlString.getUrlConnectFirstViewOfEntryRoute(
				context.getString(R.string.connect_app_id),
				context.getString(R.string.invite_id));

		DebugLog.d("AppliActivity_start", "uriString=" + uriString);

		// 上記のURLを指定してブラウザ起動
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		context.startActivity(intent);

	}

	/**
	 * 等招待ページ表示が最初のアプリ起動か
	 * 
	 * @return true=最初の起動, false=2番目以降の起動
	 */
	public static boolean isFirstOfInvite(Context context) {

		boolean result = false;

		DebugLog.d("AppliActivity_isFirstOfInvite", "start");

		// とりあえず、IDチェック
		String id = context.getString(R.string.invite_id);
		// With no invite id configured, this always reports false, so the invite first page never
		// counts as due.
		if (id == null || id.length() == 0) {
			DebugLog.d("AppliActivity_isFirstOfInvite", "site_id未設定");
			return result;
		}

		SharedPreferences pref = context.getSharedPreferences(SAVE_INVITE,
				Context.MODE_PRIVATE);
		// The default "" means the key was never written. Any non-empty value, such as the "false"
		// written by writeInviteFirst, makes the result false.
		String isFirst = pref.getString(SAVE_INVITE_IS_FIRST, "");
		DebugLog.d("AppliActivity_isFirstOfInvite", "isFirst=" + isFirst
				+ "****");

		// 初回呼び出し時、value="" -> true
		result = isFirst.equals("");

		return result;

	}

	// ********************************************************************
	// Cookie設定関係
	// ********************************************************************
	/**
	 * 招待のアプリ起動Urlからパラメータをとりだし、プライベート域に値を保持
	 */
	public void setUpInviteCookie() {
		// getDataString is null when the Activity was started without a data URI; the overload
		// then leaves the key unchanged.
		String uri = getIntent().getDataString();
		setUpInviteCookie(uri);
	}

	public static String setUpInviteCookie(String uri) {
		DebugLog.d("AppliActivity_setUpInviteCookie", "start");
		DebugLog.d("AppliActivity_setUpInviteCookie", "uri=" + uri);

		if (uri != null) {

			// 一回サーバーを介したものは?とucConnectのパラメータがくっついてくる
			String[] splitUrl = uri.split("\\?");
			if (splitUrl != null && splitUrl.length >= 2) {
				// Only the text between the first and second "?" is examined.
				String paramStr = splitUrl[1]; // 配列の2番目はパラメータ部分

				String split[] = paramStr.split("&"); // "&"で分割
				if (split != null) {
					for (int i = 0; i < split.length; i++) {
						String value[];
						// Trimming lets a pair such as " ikey=abc" with surrounding spaces still
						// match.
						split[i] = split[i].trim();
						DebugLog.d("setUpInviteCookie", "i=" + i + "   "
								+ split[i]);
						// A pair must split into exactly two parts. "ikey=a=b" gives three parts
						// and "ikey=" gives one, because String.split drops trailing empty
						// strings, so both are ignored.
						value = split[i].split("="); // "="で分割
						// 等招待から起動された場合想定URLNNNN&ikey=NNN
						if (value != null && value.length == 2) {
							if (value[0].equals(PARAM_IKEY)) {
								// connect_invite_key取得
								inviteParamIkeyValue = value[1];
							}
						}
					}
				}
			}

		}
		return inviteParamIkeyValue;

	}

	// ********************************************************************
	// 起動するActivityから結果を受け取る
	// ********************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.d("AppliActivity_onActivityResult", "");
		// Other request codes and results other than RESULT_OK leave the session id and boot
		// params as they were. A null data intent makes both setUp methods return early.
		if (requestCode == 0) {

			if (resultCode == RESULT_OK) {
				DebugLog.d("AppliActivity_onActivityResult", "abc");
				setUpConnectSessionId(data);
				setUpBootParams(data);
			}

		}

	}

	// ********************************************************************
	// 共有領域のデータ保持
	// ********************************************************************
	/**
	 * 等招待の初回起動のフラグをfalseに設定
	 * 
	 * @param context
	 */
	private static void writeInviteFirst(Context context) {
		DebugLog.d("AppliActivity_writeInviteFirst", "start");
		// 招待多重呼び出しのチェック
		SharedPreferences pref = context.getSharedPreferences(SAVE_INVITE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SAVE_INVITE_IS_FIRST, "false");
		// commit writes synchronously, so isFirstOfInvite sees "false" as soon as this returns.
		editor.commit();
	}

	// ********************************************************************
	// 起動Activityから戻る時
	// ********************************************************************
	/**
	 * 最後に画面遷移したのがブラウザ画面でその画面から戻るかどうかを返す。
	 */
	public static boolean getBrowsePushBackKey() {
		// Reads BrowserActivity's static field directly. Call resetBrowsePushBackKeyFlag after
		// acting on it, so that a later check reflects only later navigation.
		return BrowserActivity.isPushBackKey;
	}

	public static void resetBrowsePushBackKeyFlag() {
		BrowserActivity.isPushBackKey = false;
	}

	// ********************************************************************
	// その他のアプリ外部からのActivity起動時のパラメータ
	// ********************************************************************

	/**
	 * 起動パラメータのセット(ConnectAtoB用)
	 */
	protected void setUpStartedFromOtherAppParam(Intent intent) {
		if (intent == null) {
			DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam",
					"error: intent null");
			return;
		}

		Bundle extras = intent.getExtras();
		DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "extras="
				+ extras);

		if (extras != null) {
			// Bundle.getString yields null for a missing key, and isStartedFromOtherApp treats
			// that as not started from another app.
			startedFromOtherApp = extras.getString("startedFromOtherApp");
			connectSessionIdFromOtherApp = extras
					.getString("connectBtoASessionId");
		}

		DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam",
				"startedFromOtherApp=" + startedFromOtherApp);
		DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam",
				"connectSessionIdFromOtherApp="
						+ connectSessionIdFromOtherApp);

	}

	/**
	 * アプリ外部から起動された時のパラメータがセットされていたかどうかを返す(Connect)
	 */
	public static boolean isStartedFromOtherApp() {
		boolean result;
		// Any non-empty value counts as true; its content is never examined.
		if (startedFromOtherApp == null || startedFromOtherApp.equals("")) {
			DebugLog.d("AppliActivity_isStartedFromOtherApp",
					"isStartedFromOtherApp() false");
			result = false;
		} else {
			DebugLog.d("AppliActivity_isStartedFromOtherApp",
					"isStartedFromOtherApp() true");
			result = true;
		}
		return result;
	}

	/**
	 * アプリ外部から起動された時のConnectSessionIDを取得する(Connect)
	 */
	public static String getConnectSessionIdFromOtherApp() {
		return connectSessionIdFromOtherApp;
	}

	// ********************************************************************
	// GameTop
	// ********************************************************************
	/**
	 * GameTopのURLをこのActivityに保持する
	 * 
	 * @param url
	 */
	public static void setUrlGameTop(String url) {
		// Held only in a static field, so the URL stays until overwritten within the process and
		// is not persisted.
		urlGameTop = url;
	}

	/**
	 * GameTopのURLを返す
	 * 
	 * @return urlGameTop
	 */
	public static String getUrlGameTop() {
		return urlGameTop;
	}
}
