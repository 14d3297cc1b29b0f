/*
 * Holds the endpoint URLs and cookie domains for each environment in parallel arrays indexed by
 * urlBase, and builds request strings from them. Every getter reads the shared static urlBase at
 * call time, so changing it switches all later lookups at once. The addConnect helpers append the
 * app id to a URL query, or the session id to a POST body, only when the parameter name is not
 * already present. The entry-route builder nests one encoded URL inside another.
 */
package jp.co.bririnix.android.connect;

import java.net.URLEncoder;

/**
 * URL、クッキー用ドメインを保持。
 * 連携するurlがconnectかconnect_apiかは確認しながら管理してください。
 */
public class UrlString {

	/**
	 * Index into every environment array below. It must stay within 0 to 2 (the URL_BASE_*
	 * values), or each getter throws ArrayIndexOutOfBoundsException. It is public and non-final,
	 * so any caller can switch the environment for all later calls.
	 */
	public static int urlBase = 0;
	public static final int URL_BASE_REAL = 0;
	public static final int URL_BASE_STG = 1;
	public static final int URL_BASE_DEV = 2;

	/** Connect体験版用LoginTopのURL 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_CONNECT_LOGINTOP = {
		"https://portal.example/index.php?branchId=Login&leafId=LoginTop",	//0=本番環境用
		"",																	//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect/"
		+ "index.php?branchId=Login&leafId=LoginTop"						//2=開発環境用
	};

	/** アプリ連携の広告経路(connect側)用のURL 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_CONNECT_AFFILIATE = {
		"http://aff.vendor.example/aff_front/"
		+ "index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8",		//0=本番環境用
		"",																	//1=評価環境用。今のところなし
		"http://dev.vendor.example/aff_front/"
		+ "index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8"			//2=開発環境用
	};

	/** connect_app_idのパラメータ名 */
	public static final String URL_REQUEST_PARAM_CONNECT_APP_ID = "connect_app_id";

	/**
	 * connect_app_id CMS管理の連携状態が着地（アプリのチェック画面）する時のURL 0=本番環境、1=評価環境、2=開発環境
	 */
	public static final String[] URL_CONNECT_INVITE = {
		"http://portal.example/index.php?branchId=General&leafId=FirstView",	//0=本番環境用
		"",																			//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect/"
		+ "index.php?branchId=General&leafId=FirstView"							//2=開発環境用
	};

	/**
	 * セッションID用のパラメータ名
	 */
	public static final String URL_REQUEST_PARAM_CONNECT_SESSION_ID = "connect_session_id";

	/** アプリ使用ログ記録用API URL 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_USE_APPLI_LOG_API = {
		"http://api1.portal.example/index_api.php?branchId=ApplicationApi&leafId=AddApp",					//0=本番環境用
		"",																									//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=AddApp"	//2=開発環境用
	};

	/** アプリ起動履歴用API URL 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_STARTED_LOG_API = {
		"http://api1.portal.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",				//0=本番環境用
		"",																									//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect_api/"
		+ "index_api.php?branchId=ConnectApi&leafId=RecordLoginLog"											//2=開発環境用
	};

	/** アドレスを直接入力してアプリで入ってくる場合に流れてくるURL 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_INVITE_FROM_ADDRESS = {
		"https://portal.example/ja/index.php?branchId=Invite&leafId=InviteFriendInput",			//0=本番環境用
		"",																							//1=評価環境用。今のところなし
		"http://dev.vendor.example/php-5.3.5/connect/ja/index.php?branchId=Invite&leafId=InviteFriendInput"//2=開発環境用
	};

	/** 自動ログイン用URLポスト先 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_AUTO_LOGIN_SEND_POST_DATA = {
		"https://portal.example/ja/index.php?branchId=Relay&leafId=Auth",							//0=本番環境用
		"",																							//1=評価環境用。今のところなし
		"http://dev.vendor.example/php-5.3.5/connect/ja/index.php?branchId=Relay&leafId=Auth"											//2=開発環境用
	};

	/** Google認証アプリからConnect側の成功URLポスト先 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_GOOGLE_AUTH_API = {
		"https://portal.example/ja/index.php?branchId=Relay&leafId=GoogleAuth",						//0=本番環境用
		"",																							//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect/ja/index.php?branchId=Relay&leafId=GoogleAuth"	//2=開発環境用
	};

	/** プッシュ用のregistration_idを登録する 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_PUSH_REGIST = {
		"http://api1.portal.example/index_api.php?branchId=ApplicationApi&leafId=PushRegister",				//0=本番環境用
		"",																										//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=PushRegister"	//2=開発環境用
	};

	/** カスタムメニューのデータ取得用API 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] URL_FOOTER_REGIST = {
		"http://app.portal.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData",	//0=本番環境用
		"",																											//1=評価環境用。今のところなし
		"http://app-dev.vendor.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData"	//2=開発環境用
	};

	/** 送信用cookieのドメインアドレス 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] SEND_COOKIE_CONNECT_DOMAIN_NAME = {
		"portal.example",		//0=本番環境用
		"",						//1=評価環境用。今のところなし
		"dev.vendor.example"	//2=開発環境用
	};

	/** 送信用cookieのドメインアドレス 0=本番環境、1=評価環境、2=開発環境 */
	public static final String[] SEND_COOKIE_APP_DOMAIN_NAME = {
		"app.portal.example",		//0=本番環境用
		"",							//1=評価環境用。今のところなし
		"app-dev.vendor.example"	//2=開発環境用
	};

	/**
	 * プッシュの起動通知（ユーザーアクション）を送るAPI 0=本番環境、1=評価環境、2=開発環境
	 */
	public static final String[] SEND_PUSH_NOTIFICATION_TOUCH = {
		"http://api1.portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=Push",	//0=本番環境用
		"",																					//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=Push"	//2=開発環境用
	};

	/**
	 * プッシュの起動通知（ユーザーアクション）を送るAPI 0=本番環境、1=評価環境、2=開発環境
	 * メッセージ受信後のログイン後タッチ。
	 */
	public static final String[] SEND_PUSH_NOTIFICATION_TOUCH_LOGIN = {
		"http://api1.portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin",	//0=本番環境用
		"",																					//1=評価環境用。今のところなし
		"http://dev.vendor.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin"	//2=開発環境用
	};

	/**
	 * Looks up the login-top URL for the current urlBase and logs it before returning it as
	 * stored.
	 */
	public static String getUrlConnectTop(String inConnectAppId) {
		String url = URL_CONNECT_LOGINTOP[urlBase];
		DebugLog.d("UrlString_getUrlConnectTop", "url=" + url);
		return url;
	}

	/**
	 * Builds the affiliate entry route. The invite landing URL, with connect_app_id appended, is
	 * percent-encoded as a whole so its ?, & and = do not split the outer query. It is then added
	 * as the url parameter after SiteID. For app id A1 and site S9, the result is the affiliate
	 * URL followed by &SiteID=S9&url= and the encoded invite URL ending in %26connect_app_id%3DA1.
	 * Only the nested URL is encoded; inSiteId is appended as given.
	 */
	public static String getUrlConnectFirstViewOfEntryRoute(String inConnectAppId, String inSiteId) {
		// The single-argument URLEncoder.encode encodes with the platform default charset.
		String encodedUrl = URLEncoder.encode(URL_CONNECT_INVITE[urlBase]
								+ "&" + UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID	//("connect_app_id")
								+ "=" + inConnectAppId);
		//広告経路URLにSiteIDとエンコード済みの着地URLを付ける
		String url = URL_CONNECT_AFFILIATE[urlBase]
								+ "&" + "SiteID"
								+ "=" + inSiteId
								+ "&" + "url"
								+ "=" + encodedUrl;

		DebugLog.d("getUrlConnectFirstViewOfEntryRoute", "url=" + url);
		return url;
	}

	/**
	 * Returns the launch-history log API URL for the current urlBase, logging it first.
	 */
	public static String getUrlStartedAppLog() {
		String url = URL_STARTED_LOG_API[urlBase];
		DebugLog.d("getUrlStartedAppLog", "url=" + url);
		return url;
	}

	public static String getUrlInviteFromAddress() {
		return URL_INVITE_FROM_ADDRESS[urlBase];
	}

	public static String getUrlAutoLoginSendPostData() {
	    return URL_AUTO_LOGIN_SEND_POST_DATA[urlBase];
	}

	/**
	 * The two cookie-domain getters return bare host names, not URLs, for the connect side and the
	 * app side.
	 */
	public static String getSendCookieConnectDomainName() {
		return SEND_COOKIE_CONNECT_DOMAIN_NAME[urlBase];
	}

	public static String getSendCookieAppDomainName() {
		return SEND_COOKIE_APP_DOMAIN_NAME[urlBase];
	}

	/**
	 * Appends connect_app_id=inConnectAppId, choosing ? when the URL has no query yet and &
	 * otherwise. A URL ending in /top becomes /top?connect_app_id=X, and one ending in ?a=1
	 * becomes ?a=1&connect_app_id=X. inUrl must not be null, and the id is appended unencoded.
	 */
	public static String addConnectAppId(String inUrl, String inConnectAppId) {
		DebugLog.d("UrlString_addConnectAppId", "before url=" + inUrl);
		String url = inUrl;
		// This is a plain substring match anywhere in the URL. If the parameter name already
		// appears, even inside another value, the URL is returned unchanged, so the parameter is
		// never added twice.
		if(!url.contains(URL_REQUEST_PARAM_CONNECT_APP_ID)) {
			if(url.contains("?")) {
				url += "&";
				DebugLog.d("UrlString_addConnectAppId", "パラメータが2つ以上");
			}else {
				url += "?";
				DebugLog.d("UrlString_addConnectAppId", "パラメータが1つ");
			}
			url += URL_REQUEST_PARAM_CONNECT_APP_ID
					+ "=" + inConnectAppId;
		}
		DebugLog.d("UrlString_addConnectAppId", "after url=" + url);
		return url;
	}

	/**
	 * Adds connect_session_id to a form-style POST body and returns it as bytes. A null or empty
	 * body becomes just connect_session_id=S, and a body a=1 becomes a=1&connect_session_id=S. The
	 * session id is read from ConnectSessionIdManager on every call.
	 */
	public static byte[] addConnectSessionId(String inPostData) {
		String sessionId = ConnectSessionIdManager.getInstance().getSessionId();
		String postData = inPostData!=null?inPostData:"";
		DebugLog.d("UrlString_addConnectSessionId", "before postData=" + postData);
		// Same substring rule as addConnectAppId: a body that already names the parameter is
		// returned unchanged.
		if(!postData.contains(URL_REQUEST_PARAM_CONNECT_SESSION_ID)) {
			if(postData.length()<=0) {
				postData = URL_REQUEST_PARAM_CONNECT_SESSION_ID
						+ "=" + sessionId;
			}else {
				postData += "&" + URL_REQUEST_PARAM_CONNECT_SESSION_ID
						+ "=" + sessionId;
			}
		}
		DebugLog.d("UrlString_addConnectSessionId", "after postData=" + postData);
		// getBytes() with no argument encodes with the platform default charset.
		return postData.getBytes();
	}
}
