/*
 * Tests the calls the game makes on Eko and the helpers they reach: session and transfer data
 * written to cookies on two domains and to preferences, the device hash, invite links, web and
 * text popups called from a non-UI thread, info dialogs, mail, ad and reward hooks, and URL
 * tables. ProjectConfig switches and UrlString.urlBase are static and some tests change them, so
 * each test saves them first and restores them afterwards. Every test starts at urlBase 0 with the
 * session manager and login flag reset, so no test sees state left by another.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.CustomMessageDialog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.util.SharedDataManager;
import jp.co.bririnix.eko_tw.R;

import net.gree.reward.sdk.GreeRewardAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the Unity game asks of Eko: session and account data, popups, dialogs, mail, ad hooks; and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class EkoGameCallsTest {

	/**
	 * The connect top URL for app id 1001 is one cookie domain and APP is the other; 1001 is the
	 * connect app id that EkoStartTest expects Eko to load.
	 */
	private static final String TOP = UrlString.getUrlConnectTop("1001");
	private static final String APP = "http://app.portal.example/";

	/**
	 * keepSwitches takes these copies and restoreSwitches puts them back, because the tests flip
	 * the static switches.
	 */
	private boolean greeReward, chartboost, appDriver;
	private int urlBase;

	@Before
	public void keepSwitches() {
		greeReward = ProjectConfig.ENABLE_GREE_REWARD;
		chartboost = ProjectConfig.ENABLE_CHARTBOOST;
		appDriver = ProjectConfig.ENABLE_APP_DRIVER;
		urlBase = UrlString.urlBase;
		UrlString.urlBase = 0;
		// The session manager and the browser login flag are both static, so an earlier test's
		// session or login would otherwise carry over.
		ConnectSessionIdManager.getInstance().initSessionId();
		BrowserActivity.setLoginStatus(false);
	}

	@After
	public void restoreSwitches() {
		ProjectConfig.ENABLE_GREE_REWARD = greeReward;
		ProjectConfig.ENABLE_CHARTBOOST = chartboost;
		ProjectConfig.ENABLE_APP_DRIVER = appDriver;
		UrlString.urlBase = urlBase;
	}

	/**
	 * Parses key out of the whole cookie header that CookieManager holds for url, using the app's
	 * own getCookieValue; the tests expect null when the key is absent.
	 */
	private static String cookie(String url, String key) {
		return ConnectSessionIdManager.getInstance().getCookieValue(CookieManager.getInstance().getCookie(url), key);
	}

	@Test
	public void sessionIdGoesToBothDomainsAndEndsTheNativeLogin() throws Exception {
		EkoHost.portal();
		Eko eko = EkoHost.launchEko();
		assertEquals("", eko.getGoogleAuthToken());
		eko.startActivityAppli();
		BrowserActivity browser = EkoHost.follow(EkoHost.follow(eko, Appli.class), BrowserActivity.class);
		// The native login phase stays open after the browser starts until a session exists and a
		// page has finished loading.
		assertFalse(eko.isFinishedNativeLoginPhase());

		// One call places the session in AppInfo and in the session manager, and sets it as a
		// cookie on both domains.
		eko.saveConnectSessionId("S61");
		assertEquals("S61", AppInfo.getConnectSessionId());
		assertEquals("S61", ConnectSessionIdManager.getInstance().getSessionId());
		assertEquals("S61", cookie(TOP, "connect_session_id"));
		assertEquals("S61", cookie(APP, "connect_session_id"));
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		// The phase is reported done only after this page-finished callback, which comes after the
		// session was saved.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, TOP);
		assertTrue(eko.isFinishedNativeLoginPhase());
	}

	@Test
	public void transferredAccountReplacesTheSessionAndMigrationIsSeenOnce() {
		Eko eko = EkoHost.launchEko();
		eko.saveConnectSessionId("S62");
		assertFalse(eko.isFinishedLoginDataSettings());

		// With an empty id no auto-input cookie is written, but the Migration flag is, and
		// checkMigration then reports it once.
		eko.saveTransferAccountData("", "PW62");
		assertNull(cookie(APP, "connect_auto_input"));
		assertEquals("1", cookie(APP, "Migration"));
		assertTrue(Eko.checkMigration("201"));
		// expired: a WebView drops it; Robolectric's CookieManager keeps "Migration=delete", which a second call cannot parse
		assertNotEquals("1", cookie(APP, "Migration"));

		// With an id given, both auto-input cookies go onto both domains, and the id and password
		// are kept in preferences. The session is also cleared, both in its cookie and in the
		// manager; only after all this does isFinishedLoginDataSettings turn true.
		eko.saveTransferAccountData("ID62", "PW62");
		assertEquals("ID62", cookie(TOP, "connect_auto_input"));
		assertEquals("PW62", cookie(TOP, "connect_auto_input_pw"));
		assertEquals("ID62", cookie(APP, "connect_auto_input"));
		assertEquals("PW62", cookie(APP, "connect_auto_input_pw"));
		assertEquals("1", cookie(APP, "Migration"));
		// assertNotEquals is used because the cookie may be either absent or blank after the
		// clear.
		assertNotEquals("S62", cookie(APP, "connect_session_id"));
		assertEquals("", ConnectSessionIdManager.getInstance().getSessionId());
		assertEquals("ID62", SharedDataManager.loadAutoInputId(eko));
		assertEquals("PW62", SharedDataManager.loadAutoInputPw(eko));
		assertTrue(eko.isFinishedLoginDataSettings());
	}

	@Test
	public void migrationIdsAndTermUuidOutliveARestart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a63");
		String mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		// The term UUID is the MD5 of android id, empty IMEI and IMSI, and the Wi-Fi MAC; %032x
		// keeps the leading zeros that BigInteger's hex form would drop.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("aid:a63_imei:_imsi:_maca:" + mac).getBytes());
		Eko eko = EkoHost.launchEko();
		assertEquals(String.format("%032x", new BigInteger(1, md5)), eko.getTermUUID());
		eko.saveMigrationId("M63");
		eko.saveSmartphoneMigrationId("SM63");

		// a new process: statics gone, the device id changed, prefs kept
		AppInfo.setMigrationId(null);
		AppInfo.setSmartphoneMigrationId(null);
		AppInfo.setTermUUID(null);
		// A new android id would give a different hash, so an equal UUID after the restart proves
		// it was read back from preferences and not computed again.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "b63");
		Eko again = EkoHost.launchEko();
		assertEquals("M63", again.getMigrationId());
		assertEquals("SM63", again.getSmartphoneMigrationId());
		assertEquals(eko.getTermUUID(), again.getTermUUID());
	}

	@Test
	public void sharedPreferencesAreReadBackThroughThePackageList() throws Exception {
		Eko eko = EkoHost.launchEko();
		SharedDataManager shared = new SharedDataManager(eko);
		// Nothing has been written yet, so the read gives null. readPreferenceData reads this
		// package's store, and readPreferencesData goes through the package list.
		assertNull(shared.readPreferencesData("share64"));
		assertTrue(shared.writePreferencesData("v64", "share64"));
		assertEquals("v64", shared.readPreferenceData("share64"));
		assertEquals("v64", shared.readPreferencesData("share64"));

		// a listed package that isn't installed is passed over
		Field list = SharedDataManager.class.getDeclaredField("mPackageNameList");
		list.setAccessible(true);
		list.set(shared, new String[] { "jp.co.bririnix.absent", eko.getPackageName() });
		assertEquals("v64", shared.readPreferencesData("share64"));
	}

	@Test
	public void inviteKeyBecomesAHomeCookieAndTheAckPageCountsOnce() {
		// The launch URI carries ikey, and Eko stores its value as connect_invite_key on the home
		// URL for site 201.
		Eko eko = EkoHost.launchEko(new Intent(Intent.ACTION_VIEW,
				Uri.parse("connectappid1001://start?branchId=General&leafId=FirstView&ikey=K65")));
		assertEquals("K65", cookie(AppDefine.getUrl(AppDefine.URL_INDEX_HOME_GLOBAL, "201"), "connect_invite_key"));

		assertTrue(AppliActivity.isFirstOfInvite(eko));
		// The ack page opens as an ACTION_VIEW to the affiliate URL, with SiteID 301 and the
		// URL-encoded first-view page; after that, isFirstOfInvite stays false.
		AppliActivity.startInviteAckPage(eko);
		Intent view = shadowOf(eko).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith(UrlString.URL_CONNECT_AFFILIATE[0]
				+ "&SiteID=301&url=http%3A%2F%2Fportal.example%2Findex.php%3FbranchId%3DGeneral%26leafId%3DFirstView%26connect_app_id%3D1001"));
		assertFalse(AppliActivity.isFirstOfInvite(eko));
	}

	@Test
	public void webPopupLoadsPassesPageMessagesAndClosesOnALinkTap() throws Exception {
		Eko eko = EkoHost.launchEko();
		// The second startPopup arrives while the first is still queued on the main looper;
		// afterwards the latest dialog must be showing with status 2.
		twiceFromTheGameThread(() -> eko.startPopup("http://app.portal.example/n66", "1.0.0"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(2, eko.getStatusPopup());
		WebView web = (WebView) dialog.findViewById(2); // CustomWebDialog's viewID.WEBVIEW
		assertEquals("http://app.portal.example/n66", shadowOf(web).getLastLoadedUrl());
		// loadPopupUrl and updateWebView both reload the same WebView instead of opening another
		// dialog.
		eko.loadPopupUrl("http://app.portal.example/p66");
		assertEquals("http://app.portal.example/p66", shadowOf(web).getLastLoadedUrl());
		eko.updateWebView("http://app.portal.example/u66", true, true, 0, 0, 0, 0);
		assertEquals("http://app.portal.example/u66", shadowOf(web).getLastLoadedUrl());

		// the page's script calls UnityInterface.pushMessage on the WebView's JS thread
		final Object js = shadowOf(web).getJavascriptInterface("UnityInterface");
		final Method push = js.getClass().getMethod("pushMessage", String.class);
		// The interface object's class may not be public, so reflection needs access before
		// invoking it.
		push.setAccessible(true);
		// pushMessage runs on its own thread, as the page's script would, so the message has to
		// pass to the thread that polls it. The thread is a daemon so that a hung call cannot keep
		// the JVM alive.
		Thread page = new Thread() {
			@Override
			public void run() {
				try {
					push.invoke(js, "m66");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		};
		page.setDaemon(true);
		page.start();
		final String[] polled = new String[1];
		// await runs the main looper until a poll gives a message; the one-element array holds it
		// because a lambda cannot assign a local variable.
		EkoHost.await(() -> (polled[0] = eko.pollWebViewMessage()) != null);
		assertEquals("m66", polled[0]);

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Before onPageFinished a tapped link is let through (false). After it the link is taken
		// over (true), the status becomes 4, and getPopUpUrl gives the link's URL.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://l66/"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://l66/"));
		client.onPageFinished(web, "http://app.portal.example/u66");
		assertTrue(client.shouldOverrideUrlLoading(web, "http://l66/"));
		assertEquals(4, eko.getStatusPopup());
		assertEquals("http://l66/", eko.getPopUpUrl());
		// Closing hides the dialog and brings the status back to 0, so the popup statuses here are
		// 0 for closed, 2 for shown and 4 for a tapped link.
		eko.closeWebDialog();
		assertFalse(dialog.isShowing());
		assertEquals(0, eko.getStatusPopup());
	}

	@Test
	public void textPopupShowsTheTextAndPollsNothing() throws Exception {
		CustomMessageDialog popup = new CustomMessageDialog(EkoHost.launchEko());
		twiceFromTheGameThread(() -> popup.startPopup("t67"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("t67", ((TextView) dialog.findViewById(4)).getText().toString()); // viewID.TEXTVIEW
		assertEquals(2, popup.getStatusPopup());
		// A text popup has no page script, so there is never a message to poll.
		assertNull(popup.pollWebViewMessage());
		popup.closeWebDialog();
		assertFalse(dialog.isShowing());
		assertEquals(0, popup.getStatusPopup());
	}

	/** The game calls from its own thread, here twice before the UI thread runs what the first call posted. */
	private static void twiceFromTheGameThread(Runnable call) throws InterruptedException {
		// Both calls finish on a thread other than the main one before anything they posted runs;
		// join waits for them, and idle then runs the posted work in order.
		Thread game = new Thread(() -> {
			call.run();
			call.run();
		});
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void infoDialogsShowTheirTextsAndMailIsASendIntent() {
		Eko eko = EkoHost.launchEko();
		// Each row gives a title id and a message id, in the order of openInfomationDialog's index
		// 0, 1, 2.
		int[][] texts = {
			{ R.string.utilization_agreement_title, R.string.utilization_agreement_message },
			{ R.string.personal_information_protection_policy_title, R.string.personal_information_protection_policy_message },
			{ R.string.specified_commercial_transactions_title, R.string.specified_commercial_transactions_message } };
		for (int i = 0; i < texts.length; i++) {
			eko.openInfomationDialog(i);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(eko.getString(texts[i][0]), shadowOf(dialog).getTitle().toString());
			assertEquals(eko.getString(texts[i][1]), shadowOf(dialog).getMessage().toString());
		}

		// startMail starts an ACTION_SEND of type message/rfc822, with the subject and body given
		// as extras.
		eko.startMail("t68", "b68");
		Intent mail = shadowOf(eko).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("t68", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("b68", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void adAndRewardHooksRunAndClosingEkoReleasesThem() {
		EkoHost.launchEko(); // ProjectConfig reads its config once, at the first start
		// The switches are set after that first launch, so the one-time config read cannot
		// overwrite them.
		ProjectConfig.ENABLE_GREE_REWARD = true;
		ProjectConfig.ENABLE_CHARTBOOST = true;
		ProjectConfig.ENABLE_APP_DRIVER = true;
		// Both call logs are static and collect calls from every test, so they are cleared before
		// this launch.
		GreeRewardAction.calls.clear();
		Chartboost.calls.clear();
		Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName("jp.co.bririnix.eko_tw", Eko.class.getName());
		// The controller is kept so the activity can be paused, stopped and destroyed later;
		// launchEko does not return it.
		ActivityController<Eko> run = Robolectric.buildActivity(Eko.class, launcher).setup();
		Eko eko = run.get();
		// The reward report is awaited rather than checked at once, and it must then be the only
		// entry.
		EkoHost.await(() -> !GreeRewardAction.calls.isEmpty());
		assertEquals(Arrays.asList("4001:install:0:connectappid1001:"), GreeRewardAction.calls);

		// The site id and key follow urlBase, giving 5001 at base 0 and 5002 at base 1; with the
		// app driver switched off they give -1 and an empty key.
		assertEquals(5001, eko.getAppDriverSiteId());
		assertEquals("eko5001key", eko.getAppDriverSiteKey());
		UrlString.urlBase = 1;
		assertEquals(5002, eko.getAppDriverSiteId());
		assertEquals("eko5002key", eko.getAppDriverSiteKey());
		ProjectConfig.ENABLE_APP_DRIVER = false;
		assertEquals(-1, eko.getAppDriverSiteId());
		assertEquals("", eko.getAppDriverSiteKey());
		UrlString.urlBase = 0;

		// A popup is opened first so the test can see that destroying Eko destroys its WebView.
		eko.startPopup("http://app.portal.example/n69", "1.0.0");
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(2);
		eko.onBackPressed(); // no ad on screen: the back key closes Eko
		assertTrue(eko.isFinishing());
		run.pause().stop().destroy();
		// Chartboost's log shows each lifecycle step passed on: create with the id and signature,
		// start, back, stop and destroy. Pause adds no entry.
		assertEquals(Arrays.asList("onCreate:eko0000chartboost0id:eko0000chartboost0sig", "onStart", "onBackPressed", "onStop",
				"onDestroy"), Chartboost.calls);
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void appDefineUrlsTakeTheSiteIdFromTheListOfTheServer() {
		// Index 27 appends the site id to the location URL, 43 leaves the site id out, and 44
		// gives an empty string; at base 1, index 4 comes from the other host.
		assertEquals("http://sp.game-portal.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekogacha&siteId=s70",
				AppDefine.getUrl(27, "s70"));
		assertEquals("http://sp.game-portal.example/rpgk/index.php?branchId=News&lid=PadRecommend", AppDefine.getUrl(43, "s70"));
		assertEquals("", AppDefine.getUrl(44, "s70"));
		UrlString.urlBase = 1;
		assertEquals("http://dev-common.studio.example/avatar/index_avatar.php?siteId=s70&bid=General&lid=Index",
				AppDefine.getUrl(4, "s70"));
	}

	@Test
	public void screenOrientationCodesMapToActivityInfo() {
		// Codes 0 and 1 map to portrait and landscape, and 5 maps to sensor.
		AppInfo.setScreenOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AppInfo.getScreenOrientation());
		AppInfo.setScreenOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppInfo.getScreenOrientation());
		AppInfo.setScreenOrientation(5);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppInfo.getScreenOrientation());
	}
}
