/*
 * Process-wide static store for values shared across the app: connection credentials and ids, app
 * version, event page URL, user agent, migration ids, terminal id, start mode and screen
 * orientation. Every String getter returns an empty string in place of null, while setters store
 * what they receive, null included, so clearing a value and never setting it read the same.
 * Nothing here is saved, so values last only as long as the process. The orientation setter turns
 * a small code into an ActivityInfo constant before storing it.
 */
package jp.co.bririnix.eko_main;

import android.content.pm.ActivityInfo;

import jp.co.bririnix.android.connect.UrlString;

/**
 * 共有で使うデータを管理するクラス（基本的にはgetterとsetter）.
 */
public class AppInfo {
	/**
	 * 0 until setAppStartMode is called.
	 */
	private static int m_appStartMode = 0;
	
	private static String m_connectId = null;
	private static String m_connectPw = null;
	private static String m_connectSessionId = null;
	private static String m_connectAppId = null;
	private static String m_appVersion = null;
	private static String m_eventPageUrl = null;
	private static String m_userAgent = null;
	private static String m_migrationId = null;
	private static String m_smartphoneMigrationId = null;
	
	/**
	 * Holds an ActivityInfo constant, not the code passed to the setter.
	 */
	private static int m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	
	private static String m_termUUID = null;
	
	/**
	 * Returns the same urlBase that AppDefine.getUrl checks to choose its URL table.
	 */
	public static int getConnectionEnvironmentID() {
		return UrlString.urlBase;
	}

	public static boolean getDebugLogFlag() {
		// Always false; no field backs this flag.
		return false;
	}
	
	public static int getAppStartMode() {
		return m_appStartMode;
	}
	
	public static void setAppStartMode(int appStartMode) {
		m_appStartMode = appStartMode;
	}
	
	public static String getConnectId() {
		return (m_connectId == null ? "" : m_connectId);
	}
	
	public static void setConnectId(String connectId) {
		m_connectId = connectId;
	}

	public static String getConnectPw() {
		return (m_connectPw == null ? "" : m_connectPw);
	}
	
	public static void setConnectPw(String connectPw) {
		m_connectPw = connectPw;
	}

	public static String getConnectSessionId() {
		return (m_connectSessionId == null ? "" : m_connectSessionId);
	}
	
	public static void setConnectSessionId(String connectSessionId) {
		m_connectSessionId = connectSessionId;
	}
	
	public static String getConnectAppId() {
		return (m_connectAppId == null ? "" : m_connectAppId);
	}

	/**
	 * Unlike the other setters, this one returns the value it was given.
	 */
	public static String setConnectAppId(String connectAppId) {
		m_connectAppId = connectAppId;
		return connectAppId;
	}
	
	public static String getAppVersion() {
		return (m_appVersion == null ? "" : m_appVersion);
	}
	public static void setAppVersion(String appVersion) {
		m_appVersion = appVersion;
	}
	
	public static String getEventPageUrl() {
		return (m_eventPageUrl == null ? "" : m_eventPageUrl);
	}

	public static void setEventPageUrl(String eventPageUrl) {
		m_eventPageUrl = eventPageUrl;
	}

	public static String getUserAgent() {
		return (m_userAgent == null ? "" : m_userAgent);
	}

	public static void setUserAgent(String userAgent) {
		m_userAgent = userAgent;
	}

	public static String getMigrationId() {
		return (m_migrationId == null ? "" : m_migrationId);
	}

	public static void setMigrationId(String migrationId) {
		m_migrationId = migrationId;
	}
	
	public static String getSmartphoneMigrationId() {
		return (m_smartphoneMigrationId == null ? "" : m_smartphoneMigrationId);
	}

	public static void setSmartphoneMigrationId(String smartphoneMigrationId) {
		m_smartphoneMigrationId = smartphoneMigrationId;
	}
	
	public static String getTermUUID() {
		return (m_termUUID == null ? "" : m_termUUID);
	}
	
	public static void setTermUUID(String termUUID) {
		m_termUUID = termUUID;
	}

	public static int getScreenOrientation() {
		return m_screenOrientation;
	}
	
	//0からandroid.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
	//1からandroid.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
	//その他からandroid.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
	//に変換する記述.
	public static void setScreenOrientation(int orientation) {
		// e.g. code 1 stores SCREEN_ORIENTATION_LANDSCAPE, while 2 or -1 fall to the default and
		// store SCREEN_ORIENTATION_SENSOR.
		switch (orientation) {
		case 0:
			m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
		case 1:
			m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
		default:
			m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            break;
		}
	}
}
