/*
 * Checks PhoneInfo's static state as the game reads it, against Robolectric's shadows for memory,
 * Android id, connectivity, battery broadcasts and locale. getPhoneInfo packs device state into
 * one int. Flags sit in the top byte (4 is charging), battery scale and level in the middle two
 * bytes, and signal bars or 0xff in the low byte. Some tests set PhoneInfo's static fields
 * directly after init to pin each part, and setUp makes WIFI the active network.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Locale;

import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** PhoneInfo as the game calls it: the device state word, signal bars and the locale. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {

	private Eko eko;
	/**
	 * Captured when the instance is built, before languageByLocale changes the JVM-wide default;
	 * tearDown puts it back.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		eko = EkoHost.launchEko();
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void batteryShowsInPhoneInfo() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Shadow values that getFreeMemory and getAndroidId must report.
		memory.availMem = 12345678;
		shadowOf((ActivityManager) eko.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		Settings.Secure.putString(eko.getContentResolver(), Settings.Secure.ANDROID_ID, "eko-device");

		PhoneInfo.init(eko, 0);
		PhoneInfo.start();
		// The broadcast updates the battery part only while started. After stop below, the second
		// broadcast leaves 0x6450 (scale 100 = 0x64, level 80 = 0x50).
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		int info = PhoneInfo.getPhoneInfo();
		// Bit 2 of the top byte is set for charging.
		assertEquals(4, (info >>> 24) & 4);
		assertEquals(0x6450, (info >>> 8) & 0xffff);
		assertEquals(12345678, PhoneInfo.getFreeMemory());
		assertEquals("eko-device", PhoneInfo.getAndroidId());

		PhoneInfo.stop();
		battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(0x6450, (PhoneInfo.getPhoneInfo() >>> 8) & 0xffff);
		PhoneInfo.release();
	}

	@Test
	public void asuTodBm() {
		// Fits 2 × asu − 113: 2 × 98 − 113 = 83.
		assertEquals(83, PhoneInfo.getAsuTodBm(98));
		assertEquals(-999, PhoneInfo.getAsuTodBm(99));
	}

	@Test
	public void signalBarTables() {
		PhoneInfo.init(eko, 0);
		// GSM { -106, -102, -96, -88 }
		assertEquals(2, bar(true, false, false, -97));
		// CDMA { -100, -95, -85, -75 }
		assertEquals(3, bar(false, true, false, -85));
		// EVDO { -105, -90, -75, -65 }
		assertEquals(4, bar(false, false, true, -65));
		// With no network kind flagged, no table applies and the result is -1.
		assertEquals(-1, bar(false, false, false, -50));
	}

	@Test
	public void phoneInfoBitLayout() {
		PhoneInfo.init(eko, 0);
		PhoneInfo.m_bat_charging = true;
		PhoneInfo.m_bat_level = 80;
		PhoneInfo.m_mobiledBm = -90;
		// wifi + charging, scale 100, level 80, mobile (GSM) 3 bars; the wifi bars (bits 4-7) are Android's
		assertEquals(0x05645003, PhoneInfo.getPhoneInfo() & ~0xf0);

		network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		PhoneInfo.m_isGsm = false;
		// no network kind known: the low byte is 0xff
		assertEquals(0x066450ff, PhoneInfo.getPhoneInfo());

		// mode 67: no network flags, no bars
		PhoneInfo.init(eko, 67);
		// Mode 67 also clears the flags, and the level byte reads 0x64, so the 80 set above does
		// not survive this init.
		assertEquals(0x00646400, PhoneInfo.getPhoneInfo());
	}

	@Test
	public void languageByLocale() {
		int[] expected = { PhoneInfo.LANGUAGE_JAPANESE, PhoneInfo.LANGUAGE_TAIWAN, PhoneInfo.LANGUAGE_CHINESE,
				PhoneInfo.LANGUAGE_KOREAN, PhoneInfo.LANGUAGE_ENGLISH };
		Locale[] locales = { Locale.JAPAN, Locale.TAIWAN, Locale.CHINA, Locale.KOREA, Locale.US };
		for (int i = 0; i < locales.length; i++) {
			// The default locale is global, which is why tearDown restores it.
			Locale.setDefault(locales[i]);
			assertEquals(locales[i].toString(), expected[i], PhoneInfo.getLanguage());
		}
	}

	private static int bar(boolean gsm, boolean cdma, boolean evdo, int dBm) {
		PhoneInfo.m_isGsm = gsm;
		PhoneInfo.m_isCdma = cdma;
		PhoneInfo.m_isCdmaEvdo = evdo;
		PhoneInfo.m_mobiledBm = dBm;
		return PhoneInfo.getSignalBar();
	}

	/** The active network as Android reports it, type name included. */
	private void network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		// newInstance takes no type name, so the name is written into NetworkInfo's mTypeName
		// field by reflection.
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf((ConnectivityManager) eko.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private void battery(int level, int status) {
		eko.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
		// Delivers the broadcast to registered receivers before the test reads PhoneInfo.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
