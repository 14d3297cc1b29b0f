/*
 * Robolectric tests of the browser round trip: the game activity Eko starts Appli, which starts
 * BrowserActivity, and EkoHost launches and follows each started activity. Results are passed back
 * by hand with receiveResult. Every test begins with cookies cleared, the session ID reset and
 * ENABLE_GOOGLE_ACCOUNT off. The switch is a static shared across tests, so it is saved here and
 * restored after each test.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import jp.co.bririnix.eko_main.AppInfo;
import jp.co.bririnix.eko_main.Appli;
import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import portal.PortalServer;

/** The portal browser: the round trip from the game and back. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	private Eko eko;
	private boolean google;

	@Before
	public void setUp() throws Exception {
		EkoHost.portal();
		google = ProjectConfig.ENABLE_GOOGLE_ACCOUNT;
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
		// Cookies and the session ID live in process-wide singletons, so they are reset before
		// each test.
		CookieManager.getInstance().removeAllCookie();
		ConnectSessionIdManager.getInstance().initSessionId();
		eko = EkoHost.launchEko();
	}

	@After
	public void restoreSwitch() {
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = google;
	}

	private static WebView webView(Activity browser) {
		return (WebView) browser.findViewById(R.id.webview);
	}

	@Test
	public void onBrowserOpensTheGachaPageWithTheInviteKey() {
		// The ikey value K1 must reach the cookie, and jump ID 27 from onBrowser must reach the
		// loaded URL.
		AppliActivity.setUpInviteCookie("connectappid1001:?branchId=General&leafId=FirstView&ikey=K1");
		eko.onBrowser(new int[] { 27 });
		Appli appli = EkoHost.follow(eko, Appli.class);
		BrowserActivity browser = EkoHost.follow(appli, BrowserActivity.class);
		// Cleared before the assertions, so a failed assertion does not leave the invite set for
		// other tests.
		AppliActivity.clearInviteParam();
		String url = shadowOf(webView(browser)).getLastLoadedUrl();
		assertTrue(url, url.contains("leafId=ToAvatar&page=ekogacha&siteId=201&connect_app_id=1001&jump_id=27"));
		assertTrue(CookieManager.getInstance().getCookie(url).contains("connect_invite_key=K1"));
	}

	@Test
	public void thePageHandsBackToTheGameWithTheSessionAndItsQuery() {
		// The browser reads this session cookie for app 1001 when it hands control back.
		CookieManager.getInstance().setCookie(UrlString.getUrlConnectTop("1001"), "connect_session_id=S7; path=/");
		eko.startActivityAppli();
		Appli appli = EkoHost.follow(eko, Appli.class);
		// The intent Appli started for a result is peeked so the browser's result can be delivered
		// against that same request.
		Intent asked = shadowOf(appli).peekNextStartedActivityForResult().intent;
		BrowserActivity browser = EkoHost.follow(appli, BrowserActivity.class);
		WebView webView = webView(browser);
		// A link with the connectappid1001 scheme is intercepted. The browser must finish with
		// RESULT_OK, and Appli must then hold session S7 and query "a=1&b=2" and finish too.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "connectappid1001://event?a=1&b=2");

		assertTrue(browser.isFinishing());
		ShadowActivity shadowBrowser = shadowOf(browser);
		assertEquals(Activity.RESULT_OK, shadowBrowser.getResultCode());
		shadowOf(appli).receiveResult(asked, shadowBrowser.getResultCode(), shadowBrowser.getResultIntent());
		assertEquals("S7", AppInfo.getConnectSessionId());
		assertEquals("a=1&b=2", AppInfo.getEventPageUrl());
		assertTrue(appli.isFinishing());
	}

	@Test
	public void backWithNoHistoryReturnsTheSession() {
		CookieManager.getInstance().setCookie(UrlString.getUrlConnectTop("1001"), "connect_session_id=S8; path=/");
		eko.startActivityAppli();
		BrowserActivity browser = EkoHost.follow(EkoHost.follow(eko, Appli.class), BrowserActivity.class);
		// With no page history, back must finish the browser with RESULT_OK, set the back-key
		// flag, and carry session S8 in the "connectBtoASessionId" extra.
		browser.onBackPressed();

		assertTrue(AppliActivity.getBrowsePushBackKey());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals("S8", shadowOf(browser).getResultIntent().getStringExtra("connectBtoASessionId"));
	}

	@Test
	public void aLoadedLoginPageSendsTheStartedAppLogOnce() throws Exception {
		PortalServer portal = EkoHost.portal();
		// The server is shared across tests, so log requests are counted relative to this starting
		// value.
		int before = portal.count("RecordLoginLog");
		eko.startActivityAppli();
		BrowserActivity browser = EkoHost.follow(EkoHost.follow(eko, Appli.class), BrowserActivity.class);
		assertTrue(BrowserActivity.getWakeupLoginStatus());
		String top = UrlString.getUrlConnectTop("1001");
		CookieManager.getInstance().setCookie(top, "connect_session_id=S9; path=/");
		WebView webView = webView(browser);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, top);
		// The second page finish checks that the flag, already cleared by the first, prevents a
		// second log request.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, top);

		EkoHost.await(() -> portal.count("RecordLoginLog") > before);
		assertEquals(false, BrowserActivity.getWakeupLoginStatus());
		PortalServer.Request log = portal.last("RecordLoginLog");
		assertEquals("1001", log.params.get("connect_app_id"));
		assertEquals("S9", log.params.get("connect_session_id"));
		// Both page finishes trigger a footer request. Waiting for two of them makes sure both
		// finishes were handled before asserting that exactly one log was sent.
		EkoHost.await(() -> portal.count("GetCommonFooterData") >= 2);
		assertEquals(before + 1, portal.count("RecordLoginLog"));
	}

	@Test
	public void aMistakeFromTheGameOpensNothing() {
		eko.onBrowser(null);
		eko.startBrowserURL("portal.example/index.php", 1, 10);
		eko.onBrowser(new int[] { 30 });
		// None of the three calls above may start an activity; the queue is checked once after all
		// of them.
		assertNull(shadowOf(eko).getNextStartedActivity());
	}
}
