/*
 * Holds app-wide feature flags and a push notification ID as static fields. readFile parses a
 * config string once per process; the Activity overload takes it from R.string.connectsdkcfg. It
 * splits the text into tokens, looks for known key names, and sets the matching flag from the
 * token that follows. LicenseManager reads ENABLE_TSTORE_DRM from here, so readFile must run
 * before the flags are used.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;

import java.util.StringTokenizer;

public class ProjectConfig {
	/**
	 * Each default stays in force unless readFile meets its key; keys missing from the config
	 * leave the flag unchanged.
	 */
	public static boolean ENABLE_GOOGLE_ACCOUNT = true;
	public static boolean ENABLE_PUSH_NOTIFICATION = true;
	public static boolean ENABLE_APPLICATION_FOOTER = true;
	public static boolean ENABLE_LVL_CHECK = false;
	public static boolean ENABLE_AU_SMART_PASS = false;
	public static boolean ENABLE_GREE_REWARD = false;
	public static boolean ENABLE_APP_DRIVER = false;
	public static boolean ENABLE_TSTORE_DRM = false;
	public static boolean ENABLE_CHARTBOOST = false;

	/*
	 * read connectsdk config (R.string.connectsdkcfg)
	 */
	private static boolean isReadFile = false;
	public static void readFile(Activity activity){
		readFile(activity.getString(R.string.connectsdkcfg));
	}
	public static void readFile(String strConnectsdkcfg){
		if(!isReadFile){
			try {
				final String fr = strConnectsdkcfg;
				// Separators are dropped, so "ENABLE_TSTORE_DRM=true" or "LVL_CHECK: ON" each give
				// a key token followed by a value token.
				StringTokenizer st = new StringTokenizer(fr, " \t\n\r\f,:;<=>", false);

				DebugLog.d("■■■■■config", fr);
				// An empty string skips parsing but still sets isReadFile below.
				if(fr.length()>0){
					while(st.hasMoreTokens()){
						String token = st.nextToken();
						// The first five keys are matched without the ENABLE_ prefix and the last
						// four with it, so the config must spell each key as written here. Unknown
						// tokens are skipped.
						if(token.equals("GOOGLE_ACCOUNT")){
							ENABLE_GOOGLE_ACCOUNT = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_GOOGLE_ACCOUNT] "+ENABLE_GOOGLE_ACCOUNT);
						}
						else if(token.equals("PUSH_NOTIFICATION")){
							ENABLE_PUSH_NOTIFICATION = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_PUSH_NOTIFICATION] "+ENABLE_PUSH_NOTIFICATION);
						}
						else if(token.equals("APPLICATION_FOOTER")){
							ENABLE_APPLICATION_FOOTER = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_APPLICATION_FOOTER] "+ENABLE_APPLICATION_FOOTER);
						}
						else if(token.equals("LVL_CHECK")){
							ENABLE_LVL_CHECK = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_LVL_CHECK] "+ENABLE_LVL_CHECK);
						}
						else if(token.equals("AU_SMART_PASS")){
							ENABLE_AU_SMART_PASS = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_AU_SMART_PASS] "+ENABLE_AU_SMART_PASS);
						}else if(token.equals("ENABLE_GREE_REWARD")){
							ENABLE_GREE_REWARD = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_GREE_REWARD] "+ENABLE_GREE_REWARD);
						}else if(token.equals("ENABLE_APP_DRIVER")){
							ENABLE_APP_DRIVER = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_APP_DRIVER] "+ENABLE_APP_DRIVER);
						}else if(token.equals("ENABLE_TSTORE_DRM")){
							ENABLE_TSTORE_DRM = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_TSTORE_DRM] "+ENABLE_TSTORE_DRM);
						}else if(token.equals("ENABLE_CHARTBOOST")){
							ENABLE_CHARTBOOST = toBoolean(st.nextToken());
							DebugLog.d("■■■■■config","[ENABLE_CHARTBOOST] "+ENABLE_CHARTBOOST);
						}
					}
				}
			} catch (Exception e) {
				DebugLog.d("■■■■■config","error");
			}
			// Set even after an exception, so a failed parse is never retried in this process.
			isReadFile = true;
		}
	}
	/**
	 * Returns true only for the exact strings "true", "TRUE", "ON" and "YES"; "True" or "on" give
	 * false.
	 */
	private static boolean toBoolean(String str){
		boolean ret =false;
		if(str.equals("true")){
			ret = true;
		}
		if(str.equals("TRUE")){
			ret = true;
		}
		if(str.equals("ON")){
			ret = true;
		}
		if(str.equals("YES")){
			ret = true;
		}
		return ret;
	}
	/*
	 * Push notification
	 */
	private static String pushID = null;
	public static void setPushID(String id){
		// Concatenating with an empty string stores a null argument as the text "null", so
		// hasPushID would then return true.
		pushID = "" + id;
	}
	public static String getPushID(){
		return pushID;
	}
	public static void clearPushID(){
		pushID = null;
	}
	public static boolean hasPushID(){
		boolean ret = false;
		if(pushID!=null){
			ret = true;
		}
		return ret;
	}
	/**
	 * Reads the "push_id" extra; when it is absent, any ID stored earlier stays in place.
	 */
	public static void setIntentParam(Intent intent){
		String id = intent.getStringExtra("push_id");
		if(id!=null){
			setPushID(id);
		}
	}
}
