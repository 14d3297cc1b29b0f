/*
 * Hosts the Connect portal in a WebView and routes every navigation through loadPage. loadPage
 * ends the activity with a result for the game's connectappid scheme, offers the point purchase
 * screen for purchase pages, and otherwise loads the page after BrowserFooter sets its cookie.
 * When a page finishes, isLoginFinished reads the portal cookie and refreshes
 * ConnectSessionIdManager, so the session ID passed on by finishToAppli and
 * startPointPurchaseActivity always comes from the WebView's cookie store. Static fields keep the
 * login state, the once-per-process start log flag and the device check result across activity
 * instances. newConnectTask is shared with GCMReceiver for POSTs whose replies are only logged.
 */
package jp.co.bririnix.android.connect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.pointpurchase.PointPurchaseActivity;
import jp.co.bririnix.android.connect.pointpurchase_v3.PointPurchaseActivity2;
import jp.co.bririnix.android.connect.util.SharedDataManager;

/**
 * Connectのポータルを表示するWebブラウザ
 * （Appliから起動され、ゲームのスキームへの遷移またはバックキーで結果を返して終了する）
 */
public class BrowserActivity extends AppliActivity {

	/** Googleアカウント選択画面のリクエストコード */
	private static final int REQUEST_CODE_GOOGLE_ACCOUNT = 1;

	/** ポイント購入ページの判定 */
	private static final String URL_POINT_PURCHASE = "leafId=ToBuyPoint";

	/** バックキーでブラウザを抜けた時にtrue */
	public static boolean isPushBackKey = false;

	/** ログイン状態 */
	private static boolean loginStatus = false;

	/** 起動時のログイン中ならtrue */
	private static boolean wakeupLoginStatus = false;

	/** 最大キャラクターレベル */
	private static int maxCharaLevel = 0;

	/** アプリ起動ログ送信済みフラグ */
	private static boolean startedAppLog = false;

	/** 不正端末判定結果 0=判定中, 1=通常端末, -1=不正端末, -2=タイムアウト */
	private static volatile int terminalIllegalResult = 0;

	private WebView webView;
	private BrowserFooter footer;
	private DialogEx dialogEx;
	/**
	 * Set by loadPage from the jump_id query parameter of a purchase page and passed on by
	 * startPointPurchaseActivity; null until such a page is seen, or when that page has no
	 * jump_id.
	 */
	private String jumpNo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.d("BrowserActivity_onCreate", "start");
		isPushBackKey = false;

		Intent intent = getIntent();
		// The caller's extra decides the orientation; without it the user's own setting applies.
		setRequestedOrientation(intent.getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER));
		setContentView(R.layout.browser_layout);
		footer = new BrowserFooter(this);
		dialogEx = new DialogEx(this);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true stops the WebView from following the link itself, so scheme and purchase
		// URLs never go to the network and every other link still gets its footer cookie.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadPage(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dialogEx.webIndicatorDialogShow(view);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dialogEx.indicatorDialogClose();
				// The footer is refreshed for each finished page, after the loading indicator
				// closes.
				footer.httpConnection(url);
				// Login is detected from the connect_session_id cookie the portal sets. The start
				// log goes once per process, and the login-time push log goes only while a push ID
				// is held; the ID is then cleared so the log is not sent again.
				if (isLoginFinished(url)) {
					setLoginStatus(true);
					wakeupLoginStatus = false;
					sendStartedAppLog();
					if (ProjectConfig.hasPushID()) {
						sendPushTouchLog(UrlString.SEND_PUSH_NOTIFICATION_TOUCH_LOGIN);
						ProjectConfig.clearPushID();
					}
				}
			}
		});

		// Without a URL from the caller, the portal top for this app's connect ID is opened.
		String url = intent.getStringExtra("connecAtoBtUrl");
		if (url == null) {
			url = UrlString.getUrlConnectTop(getConnectAppId());
		}
		String ikey = intent.getStringExtra("connectAtoBIkey");
		if (ikey != null) {
			// The invite key is stored as a cookie on the start URL before the first load, so the
			// portal sees it on that first request.
			CookieManager.getInstance().setCookie(url, "connect_invite_key" + "=" + ikey + "; path=/");
		}

		if (ProjectConfig.hasPushID()) {
			sendPushTouchLog(UrlString.SEND_PUSH_NOTIFICATION_TOUCH);
		}
		// True only when the activity starts while not logged in; it is cleared again on login and
		// on destroy.
		wakeupLoginStatus = !loginStatus;
		// The Google account picker opens only when there is no session and no saved auto-input
		// ID; its result arrives in onActivityResult while the portal page is already loading
		// below it.
		if (ProjectConfig.ENABLE_GOOGLE_ACCOUNT && !ConnectSessionIdManager.getInstance().hasSessionId()
				&& !hasConnectAccount()) {
			startActivityForResult(new Intent(this, AccountActivity.class), REQUEST_CODE_GOOGLE_ACCOUNT);
		}
		loadPage(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wakeupLoginStatus = false;
	}

	/**
	 * URLを表示する（ゲームのスキームなら結果を返して終了、ポイント購入ページなら購入画面への案内）
	 */
	private void loadPage(String url) {
		DebugLog.d("BrowserActivity_loadPage", "url=" + url);
		// Example: with connect app ID 123 the scheme is connectappid123:, so
		// connectappid123:run?stage=2 returns the boot params stage=2, and the same URL without ?
		// returns an empty string.
		String scheme = "connectappid" + getConnectAppId() + ":";
		if (url.startsWith(scheme)) {
			int query = url.indexOf('?');
			finishToAppli(query < 0 ? "" : url.substring(query + 1));
		} else if (url.contains(URL_POINT_PURCHASE)) {
			jumpNo = Uri.parse(url).getQueryParameter("jump_id");
			dialogEx.pagingDialogShow(this, getString(R.string.pointpurchase), "OK", true);
		} else {
			// The footer cookie is set before loadUrl so that the request already carries it.
			footer.setCookie(url);
			webView.loadUrl(url);
		}
	}

	/**
	 * フッターのリンクをconnect_app_id付きで表示する
	 */
	public void loadUrlWithConnectAppId(String url) {
		loadPage(UrlString.addConnectAppId(url, getConnectAppId()));
	}

	/**
	 * セッションIDと起動パラメータを返して終了する
	 */
	private void finishToAppli(String bootParams) {
		Intent data = new Intent();
		// getPortalSessionId re-reads the top page cookie first, so the ID returned is the latest
		// one the WebView received.
		data.putExtra("connectBtoASessionId", getPortalSessionId());
		data.putExtra("connectBtoABootParams", bootParams);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key walks the page history first; only on the first page does it mark
		// isPushBackKey and return empty boot params.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			isPushBackKey = true;
			finishToAppli("");
		}
	}

	/**
	 * ポイント購入画面を起動する（Google Playが課金v3を提供していればv3の画面）
	 */
	public void startPointPurchaseActivity(String connectAppId) {
		DebugLog.d("BrowserActivity_startPointPurchaseActivity", "connectAppId=" + connectAppId);
		// The v3 screen is chosen when any installed service answers the billing v3 bind action;
		// otherwise the older PointPurchaseActivity is used.
		boolean v3 = !getPackageManager().queryIntentServices(
				new Intent("com.android.vending.billing.InAppBillingService.BIND"), 0).isEmpty();
		Intent intent = new Intent(this, v3 ? PointPurchaseActivity2.class : PointPurchaseActivity.class);
		intent.putExtra("connectBtoASessionId", getPortalSessionId());
		intent.putExtra("connectBtoPJumpNo", jumpNo);
		startActivity(intent);
	}

	/**
	 * ポータルのcookieから取り出したセッションID
	 */
	private String getPortalSessionId() {
		// Called only to parse the top page cookie into ConnectSessionIdManager; its boolean
		// result is not used.
		isLoginFinished(UrlString.getUrlConnectTop(getConnectAppId()));
		return ConnectSessionIdManager.getInstance().getSessionId();
	}

	/**
	 * 保存済みのConnectアカウントがあるか（cookie、なければ共通領域）
	 */
	private boolean hasConnectAccount() {
		String cookie = CookieManager.getInstance().getCookie(UrlString.getUrlConnectTop(getConnectAppId()));
		// The cookie is checked first and the shared storage second; an empty string counts as no
		// account.
		String id = ConnectSessionIdManager.getInstance().getCookieValue(cookie, "connect_auto_input");
		if (id == null || id.equals("")) {
			id = SharedDataManager.loadAutoInputId(this);
		}
		return id != null && !id.equals("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data is handled; a cancelled picker leaves the portal as it was
		// loaded.
		if (requestCode == REQUEST_CODE_GOOGLE_ACCOUNT && resultCode == RESULT_OK && data != null) {
			Account account = new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), "com.google");
			// The "ah" token is fetched asynchronously with this activity, so Android may show its
			// own consent screen. The callback stores the token as a cookie on the portal top and
			// POSTs it with the app ID to the Google auth API of the current environment. Any
			// failure, including a cancelled request, is only logged.
			AccountManager.get(this).getAuthToken(account, "ah", null, this, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
						CookieManager.getInstance().setCookie(UrlString.getUrlConnectTop(getConnectAppId()), "token=" + token + "; path=/");
						String postData = UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID + "=" + getConnectAppId()
								+ "&token=" + Uri.encode(token);
						webView.postUrl(UrlString.URL_GOOGLE_AUTH_API[UrlString.urlBase], postData.getBytes());
					} catch (Exception e) {
						DebugLog.e("BrowserActivity_getAuthToken", e.toString());
					}
				}
			}, null);
		}
	}

	/**
	 * アプリ起動ログを送信する（未送信の時のみ）
	 */
	private void sendStartedAppLog() {
		// The flag is static, so a later BrowserActivity in the same process does not send the log
		// again; setStartedAppLog lets other code reset it.
		if (startedAppLog) {
			return;
		}
		startedAppLog = true;
		newConnectTask(this, UrlString.getUrlStartedAppLog()).execute();
	}

	/**
	 * PUSH通知タッチのログを送信する（push_id付き）
	 */
	private void sendPushTouchLog(String[] url) {
		// url holds one entry per environment, indexed by UrlString.urlBase.
		HttpTask task = newConnectTask(this, url[UrlString.urlBase]);
		task.addPostParam("push_id", ProjectConfig.getPushID());
		task.execute();
	}

	/**
	 * connect_app_idとconnect_session_idを付けたPOST（結果はログに出すのみ）
	 */
	static HttpTask newConnectTask(Context context, final String url) {
		HttpTask task = new HttpTask(context, url, new HttpHandler() {
			@Override
			public void onPostCompleted(String response) {
				DebugLog.d("BrowserActivity_newConnectTask", url + " response=" + response);
			}

			@Override
			public void onPostFailed(String response) {
				DebugLog.e("BrowserActivity_newConnectTask", url + " failed=" + response);
			}
		});
		// The app ID is read from the string resource, so a plain Context such as a receiver's is
		// enough. The session ID is taken when the task is built, not when it is sent.
		task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID, context.getString(R.string.connect_app_id));
		task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_SESSION_ID,
				ConnectSessionIdManager.getInstance().getSessionId());
		return task;
	}

	// ********************************************************************
	// ログイン状態
	// ********************************************************************
	/**
	 * URLのcookieからセッションIDを取り出し、ログイン済みかを返す
	 */
	public static boolean isLoginFinished(String url) {
		String cookie = CookieManager.getInstance().getCookie(url);
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		// parseCookie runs on every check, so each call also refreshes the manager's session
		// state; logged in means the cookie for url carries connect_session_id.
		cs.parseCookie(cookie);
		return cs.getCookieValue(cookie, ConnectSessionIdManager.COOKIE_KEY_NAME_CONNECT_SESSION_ID) != null;
	}

	public static void setLoginStatus(boolean status) {
		loginStatus = status;
	}

	public static boolean getWakeupLoginStatus() {
		return wakeupLoginStatus;
	}

	public static void setMaxCharaLevel(int level) {
		maxCharaLevel = level;
	}

	public static int getMaxCharaLevel(String url) {
		return maxCharaLevel;
	}

	public static void setStartedAppLog(boolean sent) {
		startedAppLog = sent;
	}

	// ********************************************************************
	// PUSH通知
	// ********************************************************************
	/**
	 * PUSH通知の登録をGoogleに依頼する（registration_idはGCMReceiverが受け取りサーバへ送る）
	 */
	public static void registGCM(Context context) {
		// Sends the C2DM registration request to the Google services framework package, using the
		// sender string resource as the sender ID.
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", context.getString(R.string.sender));
		context.startService(intent);
	}

	// ********************************************************************
	// 不正端末判定
	// ********************************************************************
	public static void resetTerminalIllegal() {
		terminalIllegalResult = 0;
	}

	public static int getTerminalIllegalResult() {
		return terminalIllegalResult;
	}

	/**
	 * Only the first result is kept: whichever of the check thread and the timeout arrives first
	 * wins, and later calls change nothing until resetTerminalIllegal.
	 */
	private static synchronized void setTerminalIllegalResult(int result) {
		if (terminalIllegalResult == 0) {
			terminalIllegalResult = result;
		}
	}

	/**
	 * 不正端末判定を別スレッドで行う。timeoutMsまでに終わらなければ-2とする。
	 */
	public static void checkTerminalIllegal(final Handler handler, long timeoutMs) {
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				setTerminalIllegalResult(-2);
			}
		};
		// Example: with timeoutMs 3000, a check that takes 5 seconds gives -2 at 3 seconds and its
		// late -1 or 1 is dropped; a check that takes 1 second stores its result and removes the
		// pending timeout.
		handler.postDelayed(timeout, timeoutMs);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The check runs on its own thread so the caller's handler thread is not blocked.
				setTerminalIllegalResult(PointPurchaseActivity2.checkTerminalIllegal() ? -1 : 1);
				handler.removeCallbacks(timeout);
			}
		}).start();
	}
}
