/*
 * Keeps a static snapshot of device status (mobile signal, network connection, Wi-Fi level and
 * battery) and packs it into one int for callers. init must run first: it fetches system services,
 * builds the telephony listener and battery receiver, and sets defaults. start registers both so
 * their callbacks refresh the shared static fields, stop unregisters them, and release drops the
 * references. getPhoneInfo reads those fields plus live ConnectivityManager and WifiManager
 * queries, turning signal levels into bar counts. The class also answers locale, free memory and
 * device ID queries.
 */
package jp.co.bririnix.eko;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneInfo {

	public static final int LANGUAGE_ENGLISH = 0;
	public static final int LANGUAGE_JAPANESE = 1;
	public static final int LANGUAGE_TAIWAN = 2;
	public static final int LANGUAGE_CHINESE = 3;
	public static final int LANGUAGE_KOREAN = 4;

	private static Context m_context = null;
	private static ConnectivityManager m_conmng = null;
	private static TelephonyManager m_telmng = null;
	private static WifiManager m_wifimng = null;
	private static SignalStrengthListener m_signallistener = null;
	private static BroadcastReceiver m_battery = null;

	public static int m_wifidBm;
	public static int m_mobiledBm;
	public static SignalStrength m_signalStrength;
	public static boolean m_isGsm;
	public static boolean m_isCdma;
	public static boolean m_isCdmaEvdo;
	public static int m_networkType;
	public static int m_dataState;

	public static int m_bat_scale;
	public static int m_bat_level;
	public static boolean m_bat_charging;

	static public boolean m_is_show;
	static public boolean m_dispSignalFlag;

	static public void init(Context c, int mode) {
		// Mode 67 turns off all signal work: no TelephonyManager or listener is set up, start and
		// stop skip the telephony calls, and getPhoneInfo leaves its network flags and both bar
		// fields at zero.
		m_dispSignalFlag = (mode != 67);

		// SignalStrengthListener is a non-static inner class, so this instance is needed only as
		// its enclosing object.
		PhoneInfo info = new PhoneInfo();
		m_context = c;
		m_conmng = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if( m_dispSignalFlag ){
			m_telmng = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
		} else {
			m_telmng = null;
		}
		m_wifimng = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);

		if( m_dispSignalFlag ){
			// A failed construction is swallowed, leaving m_signallistener with its earlier value,
			// which is null on a first init.
			try {
				m_signallistener = info.new SignalStrengthListener();
			}
			catch (RuntimeException e) {
			}
		}
		m_battery = PhoneInfo.newBroadcastReceiver();

		m_signalStrength = null;
		m_isGsm = true;
		m_isCdma = false;
		m_isCdmaEvdo = false;
		// -999 is the no-reading value, shared with getAsuTodBm and the listener.
		m_mobiledBm = -999;
		m_networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		m_dataState = TelephonyManager.DATA_DISCONNECTED;
		// Seeding network type and data state lets the first signal callback choose between CDMA
		// and EVDO before any data connection callback arrives.
		if( m_telmng != null ) {
			m_networkType = m_telmng.getNetworkType();
			m_dataState = m_telmng.getDataState();
		}
		// Until the battery receiver fires, battery reads as full (level 100 of 100) and not
		// charging.
		m_bat_scale = 100;
		m_bat_level = 100;
		m_bat_charging = false;

		m_is_show = true;
	}

	/**
	* 表示をオンにする
	*/
	static public void show(){
		m_is_show = true;
	}

	/**
	* 表示をオフにする
	*/
	static public void hide(){
		m_is_show = false;
	}

	/**
	 * Must follow init. ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
	 * current battery state at once and the battery fields refresh soon after start.
	 */
	static public void start() {
		if( m_telmng != null ) {
			m_telmng.listen(m_signallistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}

		if( m_context != null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			m_context.registerReceiver(m_battery, filter);
		}
	}

	/**
	 * Call only after start, because unregistering a receiver that was never registered makes
	 * Context throw IllegalArgumentException.
	 */
	static public void stop() {
		if( m_context != null ) {
			m_context.unregisterReceiver(m_battery);
		}

		if( m_telmng != null ) {
			m_telmng.listen(m_signallistener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * After release, start and stop do nothing and the connection checks return false, while
	 * getFreeMemory and getAndroidId would hit a null context, so init must run again first.
	 */
	static public void release() {
		m_context = null;
		m_conmng = null;
		m_telmng = null;
		m_signallistener = null;
		m_battery = null;
	}

	static public BroadcastReceiver newBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){
				// Missing extras fall back to 0. Only STATUS_CHARGING counts as charging, so a
				// full battery still on power reads as not charging.
				if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

					m_bat_charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
					m_bat_scale = scale;
					m_bat_level = level;
				}
			}
		};
	}

	/**
	 * Callbacks arrive independently of getPhoneInfo and overwrite the shared static signal
	 * fields, so the newest callback wins.
	 */
	class SignalStrengthListener extends PhoneStateListener {

		@Override
		public void onSignalStrengthChanged(int asu) {
			super.onSignalStrengthChanged(asu);
			m_mobiledBm = getAsuTodBm( asu );
		}

		@Override
		public void onSignalStrengthsChanged (SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			m_signalStrength = signalStrength;
			// GSM readings come as ASU and go through getAsuTodBm, while CDMA and EVDO readings
			// are already in dBm.
			m_isGsm = m_signalStrength.isGsm();
			if( m_isGsm ) {
				m_mobiledBm = getAsuTodBm( m_signalStrength.getGsmSignalStrength() );
				m_isCdma = false;
				m_isCdmaEvdo = false;
			}
			else {
				// The non-GSM kind comes from the last known network type. CDMA picks the CDMA
				// reading, any other known type is treated as EVDO, and an unknown type gives
				// -999, for which getSignalBar returns -1.
				if( m_networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN ) {
					m_isCdma = (m_networkType == TelephonyManager.NETWORK_TYPE_CDMA);
					m_isCdmaEvdo = !m_isCdma;
				}
				else {
					m_isCdma = false;
					m_isCdmaEvdo = false;
				}
				if    ( m_isCdma     ) { m_mobiledBm = m_signalStrength.getCdmaDbm(); }
				else if( m_isCdmaEvdo) { m_mobiledBm = m_signalStrength.getEvdoDbm(); }
				else                   { m_mobiledBm = -999;                          }
			}
		}

		@Override
		public void onDataConnectionStateChanged (int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			// The stored networkType feeds the CDMA/EVDO choice in the next
			// onSignalStrengthsChanged.
			m_dataState = state;
			m_networkType = networkType;
		}

	}

	/**
	 * Maps ASU 0..98 linearly to dBm; for example, 15 gives 15*2-113 = -83. 99, which GSM uses for
	 * an unknown reading, and negative values both give -999.
	 */
	public static int getAsuTodBm( int asu ) {
		if (( 0 <= asu ) && ( asu < 99)) {
			return asu * 2 - 113;
		}
		return -999;
	}

	public static int getSignalBar(){
		int signal_bar;
		// Each table lists rising dBm thresholds, and indices 2 and 3 set the cut-offs used below.
		int bar_strength[] = { -106, -102, -96, -88 };
		int bar_cdma[] = { -100, -95, -85, -75 };
		int bar_evdo[] = { -105, -90, -75, -65 };
		int dBm = m_mobiledBm;
		int[] dBmtable = bar_strength;

		// GSM keeps the default table, and with no radio type flagged the method returns -1.
		if( m_isGsm ) {
		}
		else if( m_isCdma ) {
			dBmtable = bar_cdma;
		}
		else if( m_isCdmaEvdo ) {
			dBmtable = bar_evdo;
		}
		else {
			return -1;
		}


		if( ( dBmtable[0] > dBm ) || ( dBmtable[1] <= dBm ) ) {
		}
		// Below table[2] gives 1, below table[3] gives 2, otherwise 3, and adding 1 makes the
		// result 2..4. GSM example: -100 gives 2, -90 gives 3 (below -88) and -80 gives 4. The
		// -999 no-reading value falls in the lowest band and returns 2.
		if( dBmtable[2] > dBm ) { signal_bar = 1; }
		else if( dBmtable[3] > dBm ) { signal_bar = 2; }
		else                         { signal_bar = 3; }

		return signal_bar + 1;
	}

	public static int getWifiSignalBar(){
		int signal_bar = 0;
		if( m_wifimng != null ) {
			try {
				WifiInfo w_info = m_wifimng.getConnectionInfo();
				if (w_info != null) {
					int rssi = w_info.getRssi();
					// calculateSignalLevel with 5 levels yields 0..4. With no Wi-Fi manager, no
					// connection info or any exception, the result stays 0.
					signal_bar = WifiManager.calculateSignalLevel(rssi, 5);
				}
			}
			catch (Exception e) {
			}
		}

		return signal_bar;
	}

	/**
	 * With no manager or no active network, the result is false.
	 */
	static public boolean isConnected() {
		boolean flag = false;

		if( m_conmng != null ) {
			NetworkInfo info = m_conmng.getActiveNetworkInfo();
			if( info != null ) {
				flag = (info.isAvailable() && info.isConnected());
			}
		}

		return flag;
	}

	static public boolean isMobile()
	{
		boolean flag = false;
		if( m_conmng != null ) {
			NetworkInfo info = m_conmng.getActiveNetworkInfo();
			if( info != null ) {
				flag = (info.isAvailable() && info.isConnected());
				if( flag ) {
					// The type name is accepted in upper or lower case, while isWifi below accepts
					// only upper-case "WIFI".
					flag &= ( (info.getTypeName().equals("MOBILE"))
							||(info.getTypeName().equals("mobile")));
				}
			}
		}
		return flag;
	}

	static public boolean isWifi()
	{
		boolean flag = false;
		if( m_conmng != null ) {
			NetworkInfo info = m_conmng.getActiveNetworkInfo();
			if( info != null ) {
				flag = (info.isAvailable() && info.isConnected());
				if( flag ) {
					flag &= (info.getTypeName().equals("WIFI"));
				}
			}
		}
		 
		return flag;
	}

	/**
	 * phone情報を返す
	 * 32ビット目（MSB）から
	 * ________
	 * wifi -> 1, mobile -> 2, charging -> 4, reserve -> 8,
	 * 
	 * level-max
	 * level-now
	 * wifi level
	 * mobile level
	 */
	public static int getPhoneInfo() {
		// Wi-Fi adds 1 and mobile adds 2, and both are skipped entirely when signal display is
		// off.
		int flags = 0;

		if( m_dispSignalFlag ) {
			if( isWifi() ){
				flags = 1;
			}
			if( isMobile() ){
				flags += 2;
			}
		}
		if( m_bat_charging ) {
			flags += 4;
		}

		// Bit layout: flags in 24..31, battery scale in 16..23, level in 8..15, Wi-Fi bar in 4..7
		// and mobile bar in 0..3. Example: Wi-Fi up and charging (flags 5), scale 100, level 80,
		// Wi-Fi bar 3 and mobile bar 4 give 0x05645034.
		int ret = (flags << 24);
		ret |= (m_bat_scale << 16);
		ret |= (m_bat_level << 8);

		if( m_dispSignalFlag ) {
			int signalBar = getWifiSignalBar();
			ret |= (signalBar << 4);

			signalBar = getSignalBar();
			if( signalBar == -1 ){
				// A -1 from getSignalBar becomes 0xff, which fills the whole low byte, including
				// the Wi-Fi bar bits.
				signalBar = 0xff;
			}
			ret |= signalBar;
		}

		return ret;
	}

	public String getActivityCacheDir()
	{
		return "examplesoft JNI test";
	}

	/**
	 * Get current language.
	 */
	public static int getLanguage()
	{
		// Any unmatched language gives LANGUAGE_ENGLISH.
		int rc = LANGUAGE_ENGLISH;

		// Order matters: the zh+TW test comes before plain zh, otherwise Taiwan would fall into
		// LANGUAGE_CHINESE.
		String languageString = Locale.getDefault().getLanguage();
		if(languageString.equals("ja")) {
			rc = LANGUAGE_JAPANESE;
		}
		else if(languageString.equals("zh") && Locale.getDefault().getCountry().equals("TW"))
		{
			rc = LANGUAGE_TAIWAN;
		}
		else if(languageString.equals("zh"))
		{
			rc = LANGUAGE_CHINESE;
		}
		else if (languageString.equals("ko"))
		{
			rc = LANGUAGE_KOREAN;
		}

		return rc;
	}

	/**
	 * Get current language.
	 */
	public static String getNativeLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getNativeCountry() {
		return Locale.getDefault().getCountry();
	}

	public static long getFreeMemory() {
		// Needs init first. The result is system-wide available memory in bytes, read from
		// ActivityManager.MemoryInfo.
		ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	public static String getAndroidId() {
		// Needs a non-null context from init.
		return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	//数字
	private static final int IDX_NUM_0 = 20;
	private static final int IDX_NUM_1 = 21;
	private static final int IDX_NUM_2 = 22;
	private static final int IDX_NUM_3 = 23;
	private static final int IDX_NUM_4 = 24;
	private static final int IDX_NUM_5 = 25;
	private static final int IDX_NUM_6 = 26;
	private static final int IDX_NUM_7 = 27;
	private static final int IDX_NUM_8 = 28;
	private static final int IDX_NUM_9 = 29;
	private static final int IDX_NUM_COLON = 30;

	//3Gのバー
	private static final int IDX_MOBILE_LEVEL_0 = 0;
	private static final int IDX_MOBILE_LEVEL_1 = 1;
	private static final int IDX_MOBILE_LEVEL_2 = 2;
	private static final int IDX_MOBILE_LEVEL_3 = 3;
	private static final int IDX_MOBILE_LEVEL_4 = 4;
	//WIFIのバー
	private static final int IDX_WIFI_LEVEL_0 = 5;
	private static final int IDX_WIFI_LEVEL_1 = 6;
	private static final int IDX_WIFI_LEVEL_2 = 7;
	private static final int IDX_WIFI_LEVEL_3 = 8;
	private static final int IDX_WIFI_LEVEL_4 = 9;
	//バッテリのバー
	private static final int IDX_BATTERY_LEVEL_0 = 10;
	private static final int IDX_BATTERY_LEVEL_1 = 11;
	private static final int IDX_BATTERY_LEVEL_2 = 12;
	private static final int IDX_BATTERY_LEVEL_3 = 13;
	private static final int IDX_BATTERY2_LEVEL_0 = 14;
	private static final int IDX_BATTERY2_LEVEL_1 = 15;
	private static final int IDX_BATTERY2_LEVEL_2 = 16;
	private static final int IDX_BATTERY2_LEVEL_3 = 17;
	//3Gのマーク
	private static final int IDX_MARK_3G = 18;
	//WIFIのマーク
	private static final int IDX_MARK_WIFI = 19;

	/**
	 * 31 rows of four ints, indexed by the IDX_ constants: 0..4 mobile bars, 5..9 Wi-Fi bars,
	 * 10..17 two battery sets, 18 and 19 the marks, and 20..30 the digits and colon.
	 */
	static final int[][] uvTable = {
		{367,  1, 22, 20},          {267,  1, 22, 20},          {292,  1, 22, 20},          {317,  1, 22, 20},          {342,  1, 22, 20},
		{290, 27, 24, 20},          {182, 27, 24, 20},          {209, 27, 24, 20},          {236, 27, 24, 20},          {263, 27, 24, 20},
		 {49,  4, 28, 15},          { 80,  4, 28, 15},          {111,  4, 28, 15},          {142,  4, 28, 15},          { 49,  4, 28, 15},
		{174,  4, 28, 15},          {205,  4, 28, 15},          {236,  4, 28, 15},               {3,  7, 20, 11},          { 24,  0, 24, 26},
		  {4, 30, 14, 15},          { 20, 30, 14, 15},          { 36, 30, 14, 15},          { 53, 30, 14, 15},          { 68, 30, 14, 15},
		 { 84, 30, 14, 15},          {100, 30, 14, 15},          {116, 30, 14, 15},          {132, 30, 14, 15},          {148, 30, 14, 15},
		{170, 32,  2, 11},
	};
	static public int WIDTH = 480;
	static public int HEIGHT = 24;
	static public int HEIGHT_LAYOUT = 27;
}
