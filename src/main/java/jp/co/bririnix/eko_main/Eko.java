/*
 * Main Unity-hosted activity that prepares login, cookie and device-identity state at startup,
 * then serves as the Java entry point for opening in-app browser screens, popups, mail and
 * dialogs. onCreate runs a fixed sequence: it clears the shared AppInfo values, starts cookie
 * syncing, restores or generates a terminal UUID, reads the project config, restores Connect login
 * data from WebView cookies or the shared store, loads the app version, handles invite links and
 * optional ad setup, and creates the web dialog. Session, auto-input and Migration cookies are
 * written under both the Connect domain and the app domain. Other code reaches the live activity
 * through the static getInstance, which returns the last created instance.
 */
package jp.co.bririnix.eko_main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.CustomWebDialog;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.StartActivity;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.util.SharedDataManager;
import jp.co.bririnix.eko_tw.R;

//============================================================
/**
 * アプリケーションメイン
 *
 */
public class Eko extends UnityPlayerActivity
{
	/**
	 * Set in onCreate and never cleared in this class, so getInstance returns null until the first
	 * onCreate and afterwards the most recently created activity.
	 */
	static private Eko eko_ = null;
	/**
	 * Request code for StartActivity, launched from onCreate; onActivityResult matches on it to
	 * handle the license result.
	 */
	private static final int REQUEST_CODE_AU_SMART_PASS = 0;
	/**
	 * Stays null unless executeInvite creates it, so every lifecycle forward checks it first.
	 */
	private Chartboost chartboost = null;
	private final String AUTO_LOGIN_SEND_DATA_SID = "connect_session_id";
	/**
	 * Holds the launch intent's data string, recorded by executeInvite; null when the launch
	 * carried no data.
	 */
	public static String intentUri = null;
	/**
	 * Created in onCreate; the popup and WebView methods at the end of the class call it without a
	 * null check, so they must not run before onCreate.
	 */
	public CustomWebDialog mWebDialog = null;

	static public Eko getInstance()
	{
		return eko_;
	}


	// GCMネイティブログイン動作後のトークン送信済フラグ
	private boolean isSendGCMRegist = false;

		
	// ------------------------------------------------------------
	/**
	 * 初期化
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The steps below depend on their order: CookieSyncManager must exist before any later
		// sync or stopSync call, and ProjectConfig must be read before loadLoginInfo,
		// executeInvite and the license check use its flags. The user agent is taken from a
		// throwaway WebView created with this activity.
		super.onCreate(savedInstanceState);
		DebugLog.d("Eko_onCreate", "start");
		eko_ = this;

		// AppInfoクリア
		AppInfo.setConnectSessionId("");
		AppInfo.setConnectAppId("");
		AppInfo.setUserAgent(new WebView(Eko.getInstance()).getSettings().getUserAgentString());
		DebugLog.d("Eko_onCreate", "userAgent=" + AppInfo.getUserAgent());

		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		// Runs before ProjectConfig is read because it uses only the shared store, the Android ID
		// and Wi-Fi info.
		loadTermUUID();

		// プロジェクト設定読み込み
		ProjectConfig.readFile(this);

		// ログイン情報
		loadLoginInfo();

		// アプリバージョン読み込み
		loadAppVersion();
		
		// 招待を実行する。
		executeInvite();
		
		// Extension生成処理を呼び出す
		AppExtension.create(this);

		// When either license mode is enabled, StartActivity runs first and its result decides in
		// onActivityResult whether this activity finishes.
		if (ProjectConfig.ENABLE_AU_SMART_PASS || ProjectConfig.ENABLE_TSTORE_DRM) {
			Intent _intent = new Intent(Eko.this, StartActivity.class);
			startActivityForResult(_intent, REQUEST_CODE_AU_SMART_PASS);
		}

		// CustomWebDialog 初期化
		mWebDialog = new CustomWebDialog(this);
		
		// Start mode defaults to 0 and is replaced only by an alarm ID from the launch extras. For
		// example, START_MODE "APP_ALARM" with ALARM_ID "3" sets start mode 3 and clears
		// notification 3. A non-numeric ALARM_ID throws, is logged by the catch below, and leaves
		// the mode at 0.
		AppInfo.setAppStartMode(0);
		// 起動時にパラメータがあった場合
		try{

			//Notification破棄
			AppAlarm alrm = AppAlarm.getInstance(this);

			//Extra取得
			Bundle extras = getIntent().getExtras();
			if (extras != null){
				//特定のKeyのValueを取得する
				String startMode = extras.getString("START_MODE");
				if (startMode != null){
					if (startMode.startsWith("APP_ALARM")){
						int id = Integer.parseInt(extras.getString("ALARM_ID") );
						AppInfo.setAppStartMode(id);
						alrm.clearLocalNotify(id);
					}
					DebugLog.d("Eko_onCreate", "startMode=" + startMode);
				}
			}
		}catch(Exception e){
			DebugLog.e("Eko_onCreate", e.toString());
		}
	}
	/**
	 * onStart, onStop and onDestroy forward to Chartboost only when executeInvite created it; the
	 * other lifecycle overrides only log.
	 */
	public void onStart()
	{
		super.onStart();		
		DebugLog.d("Eko_onStart", "start");
		if(this.chartboost!=null){
			this.chartboost.onStart(this);
		}
	}

	public void onPause()
	{
		super.onPause();		
		DebugLog.d("Eko_onPause", "start");
	}
	public void onStop()
	{
		super.onStop();		
		DebugLog.d("Eko_onStop", "start");
		if(this.chartboost!=null){
			this.chartboost.onStop(this);
		}
	}
	public void onRestart()
	{
		super.onRestart();		
		DebugLog.d("Eko_onRestart", "start");
	}
	// ------------------------------------------------------------
	/**
	 * アプリ再開時？
	 */
	@Override
	public void onResume()
	{
		// isSendGCMRegist is only ever set to true in this class, so GCM registration runs at most
		// once per activity instance, on the first resume that finds a session ID.
		super.onResume();
		DebugLog.d("Eko_onResume", "start");

		// au スマートパス
		//  PUSH通知許諾のClientNativeLogin処理が完了しても、サービストップやConnectアプリ起動時にも本処理に流れてくるため
		//  PUSH通知許諾のトークン送信処理が完了しているかをisSendGCMRegistで判定することで二重でトークン送信処理されるのを防ぐ
		if (ProjectConfig.ENABLE_PUSH_NOTIFICATION) {
			final ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
			boolean isLoggedIn = cs.hasSessionId();
			if (isLoggedIn ) {
				if( !isSendGCMRegist ) {
					BrowserActivity.registGCM(Eko.getInstance());
				}
	
				isSendGCMRegist = true;
			}
		}
		//起動時にNotification破棄
		AppAlarm.getInstance(this).clearLocalNotify(-1);
		// Extension再開時処理を呼び出す
		AppExtension.resume(this);
	}
	public void onDestroy()
	{
		super.onDestroy();
		DebugLog.d("Eko_onDestroy", "start");
		CookieSyncManager.getInstance().stopSync();
		if(mWebDialog!=null){
			mWebDialog.destroy();
		}
		if(this.chartboost!=null){
			this.chartboost.onDestroy(this);
		}
	}
	
    @Override
    public void onBackPressed() {
    	DebugLog.d("Eko_onBackPressed", "start");
    	// 戻るボタンの処理をChartboostに委譲
    	// Chartboostが処理しなかった場合のみ通常の処理を行う
    	if( this.chartboost==null || !this.chartboost.onBackPressed() )
    	{
    		// 広告表示終了後の処理
    		super.onBackPressed();
    	}
    }

	// ------------------------------------------------------------
	/**
	 * 起動後処理
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the license check's result is handled. A result code of 1 closes the activity, and
		// every other code lets the game continue.
		DebugLog.d("Eko_onActivityResult", "start");

		if (requestCode == REQUEST_CODE_AU_SMART_PASS) {
			if (resultCode == 1) {
				DebugLog.d("Eko_onActivityResult", "au smartPass License NG");
				finish();
			}
		}
	}
	
	
	//--------------------------------------------------------------------
	//tokenをcookieから取得
	//---------------------------------------------------------------------
	public String getGoogleAuthToken(){
		// Reads the "token" value from the cookies stored for the Connect top URL of the current
		// app ID, which loadLoginInfo sets during onCreate. It returns an empty string instead of
		// null when the cookie or value is missing.
		String cookie_send_url = UrlString.getUrlConnectTop(AppInfo.getConnectAppId());
		CookieManager cm = CookieManager.getInstance();
		String connectCookie = cm.getCookie(cookie_send_url);
		
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		
		String ret = cs.getCookieValue(connectCookie,"token");
		if(ret==null){
			ret = "";
		}
		
		return ret;
	}
	


	//---------------------------------------------------------------
	// Android
	//---------------------------------------------------------------

	//---------------------------------------------------------------------
	// Connectログインデータ引継ぎ処理
	//---------------------------------------------------------------------
	public void saveTransferAccountData(String p_encConnectId,String p_encConnectPw){
		// Both encrypted values must be non-empty to take the full transfer path; otherwise only
		// the Migration flag cookie is written (see else branch). The full path first expires the
		// old session cookies, then writes the ID, password and Migration cookies on both domains,
		// clears the in-memory session ID, and flushes with sync before calling
		// finishFirstLoggedIn.
		if(p_encConnectId != null && !p_encConnectId.equals("") 
			&& p_encConnectPw != null && !p_encConnectPw.equals("")){
			
			// 暗号化済みConnectID、Passwordを設定
			AppInfo.setConnectId(p_encConnectId);
			AppInfo.setConnectPw(p_encConnectPw);
			
			//cookieからconnectIDとconnectPwを取得、連携
			CookieManager cm = CookieManager.getInstance();
			String connect_app_id = getString(R.string.connect_app_id);
			String cookie_send_url = UrlString.getUrlConnectTop(connect_app_id);
			String cookie_eko_send_url = "http://" + UrlString.getSendCookieAppDomainName() + "/";
			String connectCookie = cm.getCookie(cookie_send_url);
			DebugLog.d("Eko_saveTransferAccountData", "Cookie set=" + (connectCookie != null));
			String ekoCookie = cm.getCookie(cookie_eko_send_url);
			DebugLog.d("Eko_saveTransferAccountData", "EkoCookie set=" + (ekoCookie != null));
			
			// 新規cookie作成、作成したcookieをセット
			String domain_connect = "domain=" + UrlString.getSendCookieConnectDomainName() + "; path=/";
			String domain_eko = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";
			
			String newCookieConnectId = "connect_auto_input=" + p_encConnectId + "; " + domain_connect;
			String newCookieConnectPw = "connect_auto_input_pw=" + p_encConnectPw + "; " + domain_connect;
			String newCookieEkoId = "connect_auto_input=" + p_encConnectId + "; " + domain_eko;
			String newCookieEkoPw = "connect_auto_input_pw=" + p_encConnectPw + "; " + domain_eko;
			createCookieExpireFormat(-1702967296L);
			String newCookieEkoMigration = "Migration=1; " + domain_eko;
			
			// cookie削除（expiresを過去にしてセッションIDを削除）
			String cookieExpire = createCookieExpireFormat(-86400L);
			String pnControlCookieConnect = "connect_session_id=delete; expires=" + cookieExpire + ";" + domain_connect;
			String pnControlCookieEko = "connect_session_id=delete; expires=" + cookieExpire + ";" + domain_eko;
			
			// The expired session cookies are written before the new credentials, so the next
			// Connect request finds auto-input data and no old session.
			cm.setCookie(cookie_send_url,pnControlCookieConnect);
			cm.setCookie(cookie_eko_send_url,pnControlCookieEko);
			
			// 新規cookieを設定
			// app
			cm.setCookie(cookie_send_url,newCookieConnectId);
			cm.setCookie(cookie_send_url,newCookieConnectPw);
			// eko
			cm.setCookie(cookie_eko_send_url,newCookieEkoId);
			cm.setCookie(cookie_eko_send_url,newCookieEkoPw);
			// Migration=1 is the flag that checkMigration later reads and removes, so
			// checkMigration returns true once after a transfer.
			cm.setCookie(cookie_eko_send_url,newCookieEkoMigration);
			
			connectCookie = cm.getCookie(cookie_send_url);
			DebugLog.d("Eko_saveTransferAccountData", "Cookie set=" + (connectCookie != null));
			ekoCookie = cm.getCookie(cookie_eko_send_url);
			DebugLog.d("Eko_saveTransferAccountData", "EkoCookie set=" + (ekoCookie != null));
			
			// 共通領域へ保存（念のため）
			SharedDataManager.saveAutoInputId(this,p_encConnectId, p_encConnectPw);

			//SESSIONIDを消す
			ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
			cs.setSessionId("");
			// This clears the session cookie again through deleteCookieParam, which builds its
			// Connect URL from AppInfo's app ID, not from the resource string used above.
			deleteCookieParam("connect_session_id");
			
			// Expired cookies are purged and the store is synced so the deletions and new values
			// persist before finishFirstLoggedIn hands control back.
			cm.removeExpiredCookie();
			CookieSyncManager.getInstance().sync();
			
			AccountActivity.finishFirstLoggedIn();
		}else{
			DebugLog.d("Eko_saveTransferAccountData", "p_encConnectId=" + p_encConnectId);
			DebugLog.d("Eko_saveTransferAccountData", "p_encConnectPw set=" + (p_encConnectPw != null && !p_encConnectPw.equals("")));
			
			// Migrationのcookieのみセットする。
			saveMigrationCookie();
		}
	}
	// Migrationのcookieをセットする
	public void saveMigrationCookie(){
		// Writes only the app-domain Migration=1 cookie and syncs it, so the next checkMigration
		// call sees a pending migration even when no credentials were transferred.
		String cookie_eko_send_url = "http://" + UrlString.getSendCookieAppDomainName() + "/";
		String domain_eko = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";
		String newCookieEkoMigration = "Migration=1; " + domain_eko;
		
		CookieManager cm = CookieManager.getInstance();
		
		cm.setCookie(cookie_eko_send_url,newCookieEkoMigration);
		CookieSyncManager.getInstance().sync();
		
		AccountActivity.finishFirstLoggedIn();
	}
	
	// ------------------------------------------------------------------------
	/**
	 * セッションID保存
	 * @param p_connectSessionId
	 */
	public void saveConnectSessionId(String p_connectSessionId,long expireTime){
		// セッションID設定
		AppInfo.setConnectSessionId(p_connectSessionId);
		// AppInfo and ConnectSessionIdManager both receive the same ID, so later reads through
		// either one agree. Both cookies expire expireTime milliseconds from now.
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		cs. setSessionId(p_connectSessionId);
		
		CookieManager cm = CookieManager.getInstance();
		String cookie_send_url = UrlString.getUrlConnectTop(AppInfo.getConnectAppId());
		String cookie_eko_send_url = "http://" + UrlString.getSendCookieAppDomainName() + "/";

		// 期限切れ指定
		String expires = createCookieExpireFormat(expireTime);
		
		// cookie値生成
		String domain_connect = "domain=" + UrlString.getSendCookieConnectDomainName() + "; expires=" + expires + "; path=/";
		String domain_eko = "domain=" + UrlString.getSendCookieAppDomainName() + "; expires=" + expires + "; path=/";
		String newCookieConnect = "connect_session_id=" + p_connectSessionId + "; " + domain_connect;
		String newCookieEko = "connect_session_id=" + p_connectSessionId + "; " + domain_eko;
		
		// cookie設定
		cm.setCookie(cookie_send_url, newCookieConnect);
		cm.setCookie(cookie_eko_send_url, newCookieEko);

		// Cookie同期
		CookieSyncManager.getInstance().sync();
	}
	/**
	 * 7 * 24 * 3600 * 1000 = 604,800,000 ms, which is one week and still fits in an int before
	 * widening to long.
	 */
	public void saveConnectSessionId(String p_connectSessionId)
	{
		// 有効期限は1週間固定
		long LIFETIME_CONNECT_SESSION_ID = 7 * 24 * 3600 * 1000;
		saveConnectSessionId(p_connectSessionId, LIFETIME_CONNECT_SESSION_ID );
	}
	
	// 現在時刻からexpireTime(ミリ秒)後の期限文字列を生成する
	private static String createCookieExpireFormat(long expireTime){		
		// The default locale is switched to US before the formatter is built, so weekday and month
		// abbreviations come out in English whatever the device language, and it is restored
		// afterwards. The output is in GMT, in the form weekday, day-month-year, time, zone.
		// expireTime is added in milliseconds and may be negative to produce a past expiry.
		Locale defaultLocale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		SimpleDateFormat COOKIE_EXPIRES_HEADER_FORMAT = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");
		COOKIE_EXPIRES_HEADER_FORMAT.setTimeZone(new SimpleTimeZone(0, "GMT"));
		
		Date d = new Date();
		d.setTime(d.getTime() + expireTime);
		String expires = COOKIE_EXPIRES_HEADER_FORMAT.format(d);
		Locale.setDefault(defaultLocale);
		
		return expires;
    }

	/**
	 * @param cookie_param クッキーのパラメータ名
	 * パラメータ名のクッキーを削除する
	 */
	private void deleteCookieParam(String cookie_param)
	{
		// Writes the named cookie with the value "delete" and a fixed expiry in the past, on both
		// the Connect and app domains, then syncs. The Connect URL comes from AppInfo's app ID, so
		// that ID must already be set.
		CookieManager cm = CookieManager.getInstance();
		String cookie_send_url = UrlString.getUrlConnectTop(AppInfo.getConnectAppId());
		String cookie_eko_send_url = "http://" + UrlString.getSendCookieAppDomainName() + "/";

		String domain_connect = "domain=" + UrlString.getSendCookieConnectDomainName() + "; path=/";
		String domain_eko = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";

		//すでに切れているクッキーの期限を設定して、クッキーを切る
		String DelCookieConnect = cookie_param + "=delete;" + "expires=Fri, 31-Dec-1999 23:59:59 GMT;" + domain_connect;
		String DelCookieEko = cookie_param + "=delete;" + "expires=Fri, 31-Dec-1999 23:59:59 GMT;" + domain_eko;

		cm.setCookie(cookie_send_url, DelCookieConnect);
		cm.setCookie(cookie_eko_send_url, DelCookieEko);

		CookieSyncManager.getInstance().sync();
	}



	//---------------------------------------------------------------------
	// ConnectログインｍigrationId保存
	//---------------------------------------------------------------------
	public void saveMigrationId(String migrationId){
		// The save and load methods for the two migration IDs keep AppInfo in step with the shared
		// store; loadLoginInfo copies the stored values back into AppInfo at startup.
		AppInfo.setMigrationId(migrationId);

		SharedDataManager.saveMigrationId(this, migrationId);
	}
	//---------------------------------------------------------------------
	// Connectログインsmartphone_migrationId保存
	//---------------------------------------------------------------------
	public void saveSmartphoneMigrationId(String migrationId){
		AppInfo.setSmartphoneMigrationId(migrationId);
		
		SharedDataManager.saveSmartphoneMigrationId(this, migrationId);
	}


	//---------------------------------------------------------------------
	// ConnectログインｍigrationId取得
	//---------------------------------------------------------------------
	public String getMigrationId(){
		DebugLog.d("getMigrationId", "migrationId=" + AppInfo.getMigrationId());
		return AppInfo.getMigrationId();
	}
	//---------------------------------------------------------------------
	// Connectログインsmartphone_migrationId取得
	//---------------------------------------------------------------------
	public String getSmartphoneMigrationId(){
		DebugLog.d("getSmartphoneMigrationId", "migrationId=" + AppInfo.getSmartphoneMigrationId());
		return AppInfo.getSmartphoneMigrationId();
	}
	//---------------------------------------------------------------------
	// 端末登録情報保存
	//---------------------------------------------------------------------
	public void saveTermUUID(String uuid){
		AppInfo.setTermUUID(uuid);
		SharedDataManager.saveTermUUID(this, uuid);
	}
	//---------------------------------------------------------------------
	// 端末登録情報取得
	//---------------------------------------------------------------------
	public String getTermUUID(){
		return AppInfo.getTermUUID();
	}
	//端末登録情報生成
	private String makeTermUUID(){
		// Returns an empty string when no identifier is usable or when any step throws; otherwise
		// it returns the lowercase hex MD5 of the combined identifier string.
		String ret = "";
		try{
           String	android_id = Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// IMEI・IMSIは取得しない
			String	device_id = null;
			// Both flags stay false, so the check below never evaluates device_id.length() or
			// subscriber_id.length() on these nulls, and both values become empty strings in the
			// combined string.
			boolean f_imei = false;
			
	        String	subscriber_id = null;
			boolean f_msi = false;

			String	mac_address = null;
			
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac_address = wifiInfo.getMacAddress();
			
			// The method gives up only when the Android ID and the MAC address are both unusable.
			// A missing or empty value, or an all-zero MAC, counts as unusable.
			if((android_id == null || android_id.length() == 0 || android_id == "ANDROID_ID")
				&& (!f_imei || device_id.length() == 0)
				&& (!f_msi || subscriber_id.length() == 0)
				&& (mac_address == null || mac_address.length() == 0 || mac_address.equals("00:00:00:00:00:00")))
			{
				return ret;
			}
			
			if(android_id == null){android_id = "";}
			if(!f_imei){device_id = "";}
			if(!f_msi){subscriber_id = "";}
			if(mac_address == null){mac_address = "00:00:00:00:00:00";}
			
			// For example, with Android ID "abc" and no MAC the hashed text is
			// "aid:abc_imei:_imsi:_maca:00:00:00:00:00:00".
			String uuid = "aid:" + android_id + "_imei:" + device_id + "_imsi:" + subscriber_id + "_maca:" + mac_address;
			StringBuilder sb = new StringBuilder();
			
			
		        MessageDigest md = MessageDigest.getInstance("MD5");
		
		        md.update(uuid.getBytes());
		        byte[] digest = md.digest();
		        for (int i = 0; i < digest.length; i++) {
		            // Integer.toHexString drops leading zeros, so a "0" is added for bytes below
		            // 0x10. Byte 0x0A becomes "0a", and the 16-byte digest always yields 32
		            // characters.
		            if ((digest[i] & 0xf0) == 0) {
		                sb.append("0");
		            }
		            sb.append(Integer.toHexString(digest[i] & 0xff));
		        }
			ret = sb.toString();
		}catch(Exception e){
			DebugLog.e("makeTermUUID", "e=" + e);
		}
		return ret;
	}
	/**
	 * A stored UUID is preferred over generating one. An empty result is never saved, so a failed
	 * generation leaves AppInfo's value unset and is retried on the next launch.
	 */
	private void loadTermUUID(){
		String uuid = SharedDataManager.loadTermUUID(this);
		if(uuid == null || uuid.length() == 0){
			uuid = makeTermUUID();
		}
		if(uuid != null && uuid.length()>0){
			saveTermUUID(uuid);
		}
	}
	
	

	//---------------------------------------------------------------------
	// ブラウザ起動
	//---------------------------------------------------------------------
	public void onBrowser(int[] a_url)
	{
		// a_url[0] selects the URL index, a_url[1] is an optional play-diary suffix, and a_url[2]
		// is an optional max character level. The T store index opens the system browser with the
		// plain URL. Every other index opens Appli with connect_app_id and jump_id appended using
		// "&".
		if( null==a_url ){
			DebugLog.d("onBrowser", "url data null");
			return;
		}
		
		String url = AppDefine.getUrl(a_url[0],getString(R.string.site_id));
		if( null==url || 0==url.length() ){
			DebugLog.d("AppDefine", "url eroor");
			return;
		}
		// 再生日記（対戦後）のsite_idを追加
		if (a_url[0]== AppDefine.URL_INDEX_PLAY_DIARY_SITE_FROM_GAME_END && a_url.length > 1){
			url += a_url[1];
		}else if(a_url[0] == AppDefine.URL_INDEX_TEAM_EVENT){
			url += AppInfo.getEventPageUrl();
		}
		
		Intent intent = new Intent(this, Appli.class);
		if(a_url[0]==AppDefine.URL_INDEX_TSTORE){
			DebugLog.d("EKO_onBrowser", "TSTORE url=" + url);
			// T storeのみ、外部ブラウザを起動させる。
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(url));
			startActivity(viewIntent);
		}else {
			url += ("&" + "connect_app_id" + "=" + getString(R.string.connect_app_id));
			url += "&jump_id=" + a_url[0];
			
			// maxCharaLevelを引数で受け取った場合はセットする
			// 引数なしの場合は、前回の値をそのまま引き継ぐ
			if( 2 < a_url.length ) {
				DebugLog.d("Eko_onBrowser", "maxCharaLevel = " + a_url[2]);
				BrowserActivity.setMaxCharaLevel(a_url[2]);
			}
			
			intent.putExtra("EKO_URL", url);
			// 起動時の画面オリエンテーション
			intent.putExtra("SCREEN_ORIENTATION", AppInfo.getScreenOrientation());
			startActivity(intent);
			DebugLog.d("onBrowser", "start");
		}
	}
	
	/**
	 * ブラウザでURL指定を開く
	 * @param url
	 * @param jumpId
	 * @param maxCharaLevel
	 */
	public void startBrowserURL(String url, int jumpId, int maxCharaLevel) {
		// A URL is accepted only if "http" appears anywhere in it. Unlike onBrowser, it always
		// sets the max level, and a jumpId of -1 leaves out the jump_id parameter.
		if (null == url || 0 > url.indexOf("http")) {
			return;
		}
		// maxCharaLevelをセットする
		BrowserActivity.setMaxCharaLevel(maxCharaLevel);
		// Appli起動
		Intent intent = new Intent(this, Appli.class);

		DebugLog.d("startBrowserURL", "url = " + url + ":jumpId = " + jumpId + ":maxlevel = " + maxCharaLevel);

		url += ( "&" + "connect_app_id" + "=" + getString(R.string.connect_app_id));
		if( -1 != jumpId ) {
			url += ( "&" + "jump_id" + "=" + jumpId );
		}
		intent.putExtra("EKO_URL", url);
		// 起動時の画面オリエンテーション
		intent.putExtra("SCREEN_ORIENTATION", AppInfo.getScreenOrientation());
		startActivity(intent);
	}


	//---------------------------------------------------------------------
	// Appli起動
	//---------------------------------------------------------------------
	/**
	 * アクティビティ起動
	 */
	public void startActivityAppli()
	{
		// The login flag is reset to false before Appli starts. A failure to start is only logged,
		// so callers get no error.
		DebugLog.d("Eko", "startActivityAppli() start");
		try {
			// ログインフラグをfalseに戻す
			BrowserActivity.setLoginStatus(false);
			Intent intent = new Intent(this, Appli.class);
			// 起動時の画面オリエンテーション
			intent.putExtra("SCREEN_ORIENTATION", AppInfo.getScreenOrientation());
			startActivity(intent);
		} catch (Exception e) {
			DebugLog.e("Eko", "startActivityAppli() error=" + e.toString());
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * ログイン情報読み込み
	 */
	private void loadLoginInfo()
	{
		// The app ID is stored in AppInfo first because the cookie URL helpers elsewhere read it
		// from there. With au Smart Pass enabled, a missing push-notification consent cookie keeps
		// the stored session from being restored.
		String connect_app_id = getString(R.string.connect_app_id);
		String cookie_send_url = UrlString.getUrlConnectTop(connect_app_id);

		// ConnectアプリIDを保存
		AppInfo.setConnectAppId(connect_app_id);
		
		//cookieからSESSIONIDを取得
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		CookieManager cm = CookieManager.getInstance();
		String connectCookie = cm.getCookie(cookie_send_url);
		boolean isFinishedPushNotificationSetting = true;

		// ローカルPUSH通知許諾時処理
		if (ProjectConfig.ENABLE_AU_SMART_PASS) {
			String cookie_value = cs.getCookieValue(connectCookie, "connect_push_notification_conf");

			if (cookie_value == null) {
				isFinishedPushNotificationSetting = false;
				DebugLog.d("Eko", "loadLoginInfo() need push notification setting.");
			}
		}

		// 起動時セッションIDロード
		if (BrowserActivity.isLoginFinished(cookie_send_url) && isFinishedPushNotificationSetting) {
			AppInfo.setConnectSessionId(cs.getSessionId());
			BrowserActivity.setLoginStatus(true);
			DebugLog.d("Eko_loadLoginInfo", "found sessionID");
		}

		// Saved auto-input credentials count as logged in even when no session ID was restored
		// above.
		if (loadEncodedConnectAccount()) {
			BrowserActivity.setLoginStatus(true);
		}
		String migrationId = SharedDataManager.loadMigrationId(this);
		String smartphoneMigrationId = SharedDataManager.loadSmartphoneMigrationId(this);

		AppInfo.setMigrationId(migrationId);
		AppInfo.setSmartphoneMigrationId(smartphoneMigrationId);
	}
	
	//---------------------------------------------------------------------
	// ConnectアカウントデータロードAndroid
	//---------------------------------------------------------------------
	public boolean loadEncodedConnectAccount(){
		
    	// ログインIDパスワードを取得
    	String connect_app_id = getString(R.string.connect_app_id);
    	// Credentials come from the Connect cookies, and when the cookie ID is missing or empty
    	// both ID and password are taken from the shared store instead. The chosen pair is written
    	// back to the store even when empty, and the method returns true only for a non-empty ID.
    	String cookie_send_url = UrlString.getUrlConnectTop(connect_app_id);

		String encConnectId = null;
		String encConnectPw = null;
		//cookieからconnectIDとconnectPwを取得
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		CookieManager cm = CookieManager.getInstance();
		String connectCookie = cm.getCookie(cookie_send_url);
		encConnectId = cs.getCookieValue(connectCookie,"connect_auto_input");
		encConnectPw = cs.getCookieValue(connectCookie, "connect_auto_input_pw");
		
		if(encConnectId == null || encConnectId.equals("")){
			// cookieに無ければ、共通領域から復元
			encConnectId = SharedDataManager.loadAutoInputId(this);
			encConnectPw = SharedDataManager.loadAutoInputPw(this);
		}
		
		// 暗号化済みConnectID、Passwordを保持
		AppInfo.setConnectId(encConnectId);
		AppInfo.setConnectPw(encConnectPw);

		// 共通領域へ保存（IDあり、IDなし関わらず）
		SharedDataManager.saveAutoInputId(this,encConnectId, encConnectPw);

		DebugLog.d("Eko_loadEncodedConnectAccount", "encode connectID = " + encConnectId);
		DebugLog.d("Eko_loadEncodedConnectAccount", "encode connectPW set = " + (encConnectPw != null && !encConnectPw.equals("")));
		
		return (encConnectId != null && !encConnectId.equals("") ? true : false);
	}

	// ------------------------------------------------------------------------
	/**
	 * アプリバージョン読み込み
	 */
	private void loadAppVersion()
	{
		// The whole asset is read into a buffer sized by available(), decoded with the platform
		// charset, and stripped of CR and LF, so "1.2.3\r\n" is stored as "1.2.3". Any failure is
		// logged and leaves the version unset.
		try {		
			// アプリのバージョン読み込み
			InputStream inFile = getResources().getAssets().open("ver_info.txt");
			
			byte[] TempBuf = new byte[inFile.available()]; 
		    inFile.read(TempBuf);
		    inFile.close();
		    
		    String appVersion = new String(TempBuf);
		    
		    // ファイルの改行を削除
		    appVersion = appVersion.replace("\n", "");
		    appVersion = appVersion.replace("\r", "");

		    // アプリバージョン保存
		    AppInfo.setAppVersion(appVersion);
		    
		}
		catch (Exception e) {
			DebugLog.e("Eko", "loadAppVersion error:" + e.toString());
		}
	}



	// ------------------------------------------------------------------------
	/**
	 * 招待実行（未ログインからの招待用）
	 */
	private void executeInvite()
	{
		// 招待インセンティブ（SC-02B以外）
		if (!android.os.Build.DEVICE.equals("SC-02B")) {
			// アプリ招待関連処理用のクッキー削除
			Appli.clearInviteParam();
			// セットアップインテント取得
			ProjectConfig.setIntentParam(this.getIntent());
			// インテントURIを取得
			intentUri = getIntent().getDataString();
			// Invite handling is skipped entirely on the SC-02B device. Otherwise a launch URI
			// containing the FirstView marker has its invite key stored as a cookie on the home
			// URL. GREE reward runs on a background thread, and Chartboost is created only for the
			// real server base with a non-empty ID and signature.
			if (intentUri != null && intentUri.indexOf("branchId=General&leafId=FirstView") != -1) {
				// 招待IDを抽出してクッキーにセット
				String inviteKeyValue = Appli.setUpInviteCookie(intentUri);
				
				// 招待キーをクッキーに設定
				String inviteUrl = AppDefine.getUrl(AppDefine.URL_INDEX_HOME_GLOBAL, getString(R.string.site_id));
				String newCookie = "connect_invite_key" + "=" + inviteKeyValue + "; path=/";
				DebugLog.d("Eko_onCreate", "executeInvite:added newCookie:" + newCookie);
				
				CookieManager cm = CookieManager.getInstance();
				cm.setCookie(inviteUrl, newCookie);
			}
		}
		// GREE招待報酬スレッド処理
		if (ProjectConfig.ENABLE_GREE_REWARD) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread and reaches the activity through getInstance, which
					// onCreate set before calling executeInvite.
					Appli.setGreeReward(Eko.getInstance());
				}
			}).start();
		}

		// Chartboost（本番サーバのみ）
		if(ProjectConfig.ENABLE_CHARTBOOST != false){
			if(UrlString.urlBase == UrlString.URL_BASE_REAL){
				String id = getString(R.string.chartboost_id);
				String sig = getString(R.string.chartboost_sig);
				if(id!=null && id.length()!=0 && sig!=null && sig.length()!=0){
					this.chartboost = Chartboost.sharedChartboost();
					if(this.chartboost!=null){
						this.chartboost.onCreate(this, id, sig, null);
						DebugLog.d("Eko", "chartboost.onCreate start!!");
					}
				}
			}
		}
	}
	
	// ------------------------------------------------------------------
	/**
	 * サイトトップが引き継ぎか判断
	 * @param site_id
	 */
	public static boolean checkMigration(String site_id){
		// Static, and it consumes the flag: if either the site cookie or the app-domain cookie
		// holds Migration=1, both are overwritten with an expired value and synced, so only the
		// first call after saveMigrationCookie or saveTransferAccountData returns true.
		boolean ret = false;
		
		CookieManager cm = CookieManager.getInstance();
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();

		String cookie_url = "";
		String cookie_eko_send_url = "";
		String siteCookie;
		String ekoCookie;
		String migration = "Migration";
		String migrationS;
		String migrationE;
		
		cookie_url = AppDefine.getUrl(6,site_id);
		cookie_eko_send_url = "http://" + UrlString.getSendCookieAppDomainName() + "/";
		
		// サイトからの判断
		siteCookie = cm.getCookie(cookie_url);
		ekoCookie = cm.getCookie(cookie_eko_send_url);
		DebugLog.d("checkMigration", "siteCookie set = " + (siteCookie != null));
		DebugLog.d("checkMigration", "appCookie set = " + (ekoCookie != null));
		
		migrationS = cs.getCookieValue(siteCookie, migration);
		migrationE = cs.getCookieValue(ekoCookie, migration);

		// The values are parsed as integers and compared with 1; an absent cookie on either side
		// does not count.
		if((migrationS!= null && Integer.parseInt(migrationS) == 1) 
				|| (migrationE != null && Integer.parseInt(migrationE) == 1)
		){
			String domain_eko = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";
			String cookieExpire = createCookieExpireFormat(-86400);
			String pnControlCookieEko = migration + "=delete; expires=" + cookieExpire + ";" + domain_eko;
			
			cm.setCookie(cookie_url,pnControlCookieEko);
			cm.setCookie(cookie_eko_send_url,pnControlCookieEko);
			CookieSyncManager.getInstance().sync();
			ret=true;
		}
		
		DebugLog.d("checkMigration", "migration ret =" + ret);
		
		return ret;
	}
	
	/**
	 * アプリからメールを開く
	 * @param mailTitle
	 * @param mailBody
	 */
	public void startMail(String mailTitle, String mailBody)
	{
		// The message/rfc822 type limits the chooser to apps that handle email, with the subject
		// and body prefilled.
		Intent intentMail = new Intent();
		
		intentMail.setAction(Intent.ACTION_SEND);
		intentMail.setType("message/rfc822");
		intentMail.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
		intentMail.putExtra(Intent.EXTRA_TEXT, mailBody);
		
		startActivity(intentMail);
	}

	// Connectゲーム開始可否
	public boolean isFinishedLoginDataSettings() {

		// True only when the app ID and the app version are non-empty and at least one of the
		// encrypted ID or password is non-empty. For example, ID "" with password "x" passes,
		// while both empty fails.
		boolean isConnectAppIdAvailable = true;

		if (AppInfo.getConnectAppId() == null || AppInfo.getConnectAppId().equals("")) isConnectAppIdAvailable = false;

		boolean isAppVersionAvailable = true;

		if (AppInfo.getAppVersion() == null || AppInfo.getAppVersion().equals("")) isAppVersionAvailable = false;

		boolean isConnectIdPassAvailable = true;

		if ((AppInfo.getConnectId() == null || AppInfo.getConnectId().equals("")) &&
				(AppInfo.getConnectPw() == null || AppInfo.getConnectPw().equals("")))  {
			isConnectIdPassAvailable = false;
		}
		return (isConnectAppIdAvailable && isAppVersionAvailable && isConnectIdPassAvailable);
	}
	// ネイティブログインフェーズ終了？
	public boolean isFinishedNativeLoginPhase(){
		// The native login phase counts as finished whenever BrowserActivity's wake-up login
		// status is false.
		return !BrowserActivity.getWakeupLoginStatus();
	}
	
	// 規約等の情報ダイアログを表示する
	public void openInfomationDialog(final int messageType) {
		// The dialog is built on the UI thread through the static instance. Types 0, 1 and 2
		// choose the terms, privacy and commercial transaction texts; any other type shows a
		// dialog with no title or message. Close only dismisses it.
		eko_.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String title = null;
				String message = null;
		
				switch(messageType) {
				case 0:
					title = getString(R.string.utilization_agreement_title);
					message = getString(R.string.utilization_agreement_message);
					break;
				case 1:
					title = getString(R.string.personal_information_protection_policy_title);
					message = getString(R.string.personal_information_protection_policy_message);
					break;
				case 2:
					title = getString(R.string.specified_commercial_transactions_title);
					message = getString(R.string.specified_commercial_transactions_message);
					break;
				default:
					break;
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(eko_);
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
		
		
				alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
				});
				alertDialogBuilder.setCancelable(true);
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
	
	// 本番サーバ時はreal、それ以外はdevのサイトIDを返す
	public int getAppDriverSiteId(){
		// Returns -1 when App Driver is disabled or when the site ID string for the current server
		// fails to parse; the real server uses the real ID and every other base uses the dev ID.
		int siteId = -1;
		
		if(ProjectConfig.ENABLE_APP_DRIVER){
			try{
				if(UrlString.urlBase == UrlString.URL_BASE_REAL)
					siteId = Integer.parseInt(getString(R.string.appdriver_siteId_real));
				else
					siteId = Integer.parseInt(getString(R.string.appdriver_siteId_dev));
			}catch(Exception e){
				siteId = -1;
				DebugLog.e("getAppDriverSiteId", "error:" + e.toString());
			}
		}
		
		return siteId;
	}
	
	/**
	 * Matches getAppDriverSiteId: an empty key is returned when the feature is disabled or the
	 * resource lookup fails.
	 */
	public String getAppDriverSiteKey(){
		String siteKey = "";
		
		if(ProjectConfig.ENABLE_APP_DRIVER){
			try{
				if(UrlString.urlBase == UrlString.URL_BASE_REAL)
					siteKey = getString(R.string.appdriver_siteKey_real);
				else
					siteKey = getString(R.string.appdriver_siteKey_dev);
			}catch(Exception e){
				siteKey = "";
				DebugLog.e("getAppDriverSiteKey", "error:" + e.toString());
			}		
		}
		
		return siteKey;
	}

	/**
	 * WebDialogを開く
	 * 
	 * @param loadUrl
	 */
	public void loadPopupUrl(String loadUrl) {
		// This method and those below only forward to mWebDialog, so they need onCreate to have
		// run.
		mWebDialog.loadPopupUrl(loadUrl);
	}

	/**
	 * 指定したURLをポップアップ表示する
	 * 
	 * @param url
	 * @param appVer
	 */
	public void startPopup(String url, String appVer) {
		mWebDialog.startPopup(url, appVer);
	}
	/**
	 * WebDialogの開閉ステータスを返す
	 * 
	 * @return
	 */
	public int getStatusPopup() {
		return mWebDialog.getStatusPopup();
	}
	
	/**
	 * WebDialogを閉じる
	 */
	public void closeWebDialog() {
		mWebDialog.closeWebDialog();
	}
	
	/**
	 * URLを取得する
	 * 
	 * @return
	 */
	public String getPopUpUrl() {
		return mWebDialog.getPopUpUrl();
	}

	/**
	 * WebView状態の更新、描画を行う
	 * 
	 * @param lastRequestedUrl
	 * @param loadRequest
	 * @param visibility
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 */
	public void updateWebView(String lastRequestedUrl, boolean loadRequest, boolean visibility,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		mWebDialog.updateWebView(lastRequestedUrl, loadRequest, visibility, leftMargin, topMargin, rightMargin, bottomMargin);
	}

	/**
	 * WebViewのシグナルを取り出す
	 * 
	 * @return
	 */
	public String pollWebViewMessage() {
		return mWebDialog.pollWebViewMessage();
	}
	
}
