/*
 * Holds the connect session id for the whole process and pulls values out of raw Cookie header
 * strings. The id is a static field, so the single instance returned by getInstance only gives
 * access to it. parseCookie stores the connect_session_id found in a cookie string, while
 * getCookieValue returns a named value without storing it.
 */
package jp.co.bririnix.android.connect;

public class ConnectSessionIdManager {
	
	public static final String COOKIE_KEY_NAME_CONNECT_SESSION_ID = "connect_session_id";

	// インスタンス
	private static ConnectSessionIdManager mInstance;
	
	// セッションID
	private static String mConnectSessionId = "";

	private ConnectSessionIdManager() {}
	
	public static ConnectSessionIdManager getInstance() {
		if( mInstance == null) {
			mInstance = new ConnectSessionIdManager();
		}
		return mInstance;
	}
	
	public void initSessionId() {
		mConnectSessionId = "";
	}
	
	public boolean hasSessionId() {
		// An empty string, the initial value, counts as no session.
		return mConnectSessionId != null && !mConnectSessionId.equals("");
	}
	
	public String getSessionId() {
		return mConnectSessionId;
	}
	
	public void setSessionId(String sessionID) {
		mConnectSessionId = sessionID;
	}
	
	public void parseCookie(String cookie) {
		if( cookie != null) {
			String[] s = cookie.split(";");
			if( s != null) {
				for (int i = 0; i < s.length; i++) {
					s[i] = s[i].trim();
					DebugLog.d("parseCookie", "i="+i);
					// A pair such as a=b=c splits into three parts and is skipped, as is a name
					// with no value.
					String[] str = s[i].split("=");
					
					if( str != null && str.length == 2) {
						if( str[0].equals(COOKIE_KEY_NAME_CONNECT_SESSION_ID)) {
							// Only the first connect_session_id pair is stored; a cookie without
							// one leaves the id unchanged.
							mConnectSessionId = str[1];
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the value of the first pair whose name equals key, or null when the cookie is null
	 * or has no such pair.
	 */
	public String getCookieValue(String cookie, String key) {
		String s = null;
		if( cookie != null) {
			String[] str = cookie.split(";");
			if( str != null) {
				for (int i = 0; i < str.length; i++) {
					str[i] = str[i].trim();
					String[] temp = str[i].split("=");
					String name = "";
					if( temp != null) {
						if( temp.length >= 1) {
							name = temp[0];
						}
						DebugLog.d("parseCookie", "name=" + name);

						if( temp != null && temp.length == 2) {
							if( temp[0].equals(key)) {
								s = temp[1];
								break;
							}
						}
					}
					
				}
			}
		}
		return s;
	}
	
}
