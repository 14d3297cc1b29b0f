/*
 * Robolectric tests of the browser footer with ENABLE_APPLICATION_FOOTER on. Each finished page
 * makes the browser fetch footer data from PortalServer and fill six IconLinkButtons and their
 * badge views from it. setUp gives the server canned JSON. The tests open the browser as the game
 * would and report a page finish through the shadow WebViewClient. Because the request and the UI
 * update are asynchronous, they then wait with EkoHost.await.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.eko_main.Appli;
import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/** The browser's footer: the portal's footer data asked for on each page, shown as six link buttons. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFooterTest {

	private static final String FOOTER = "GetCommonFooterData";
	/**
	 * A digit is appended per button, so "url1" is LINK + "1" and "def" is LINK + "0".
	 */
	private static final String LINK = "http://sp.game-portal.example/rpgk/index.php?branchId=Footer&leafId=Link";

	private PortalServer portal;
	private boolean footer;

	@Before
	public void setUp() throws Exception {
		portal = EkoHost.portal();
		footer = ProjectConfig.ENABLE_APPLICATION_FOOTER;
		ProjectConfig.ENABLE_APPLICATION_FOOTER = true;
		CookieManager.getInstance().removeAllCookie();
		ConnectSessionIdManager.getInstance().initSessionId();
		// the portal's login cookie on the page the game opens
		CookieManager.getInstance().setCookie("http://sp.game-portal.example/", "connect_session_id=FS1; path=/");
		JSONObject data = new JSONObject().put("def", LINK + "0");
		// These are the marks for buttons 1 to 6; the badges table in the first test shows how
		// each one must be drawn.
		String[] marks = { "0", "7", "2a", "8000", "8001", "3" };
		for (int i = 1; i <= 6; i++) {
			// Buttons 1 to 5 get real links, while button 6 gets the string "null" and must show
			// the lock image and stay disabled. Image codes run from 101 to 106.
			data.put("url" + i, i < 6 ? LINK + i : "null").put("img" + i, 100 + i).put("mark" + i, marks[i - 1]);
		}
		portal.footerData = data;
	}

	@After
	public void tearDown() {
		portal.footerData = null;
		ProjectConfig.ENABLE_APPLICATION_FOOTER = footer;
	}

	/** The game opens the gacha page with its character level 42, as Eko.onBrowser does. */
	private static BrowserActivity openBrowser() {
		Eko eko = EkoHost.launchEko();
		// The third value, 42, must reach the footer request as max_character_level.
		eko.onBrowser(new int[] { 27, 0, 42 });
		return EkoHost.follow(EkoHost.follow(eko, Appli.class), BrowserActivity.class);
	}

	/** The page the browser was last told to load finishes, as the WebView would report it. */
	private static String showPage(BrowserActivity browser) {
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		return url;
	}

	private static View view(Activity activity, String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** The drawable a view shows, or 0 when it is not shown. */
	private static int shown(View view) {
		ImageView image = (ImageView) view;
		// getCreatedFromResId gives the resource the drawable came from. A hidden view counts as
		// 0, so one assertion covers both the image and its visibility.
		return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void aShownPageAsksForTheFooterAndShowsItsButtonsAndMarks() {
		BrowserActivity browser = openBrowser();
		final IconLinkButton button1 = (IconLinkButton) view(browser, "footerButton1");
		String page = showPage(browser);
		// A button is enabled only once the footer response has been applied, so this wait ends
		// after the UI update.
		EkoHost.await(() -> button1.isEnable);

		PortalServer.Request request = portal.last(FOOTER);
		assertEquals("FS1", request.params.get("connect_session_id"));
		assertEquals("42", request.params.get("max_character_level"));
		// With no login_count cookie set, the request sends 1, both as a parameter and as a
		// cookie.
		assertEquals("1", request.params.get("login_count"));
		assertEquals("login_count=1", request.cookie);
		assertEquals("1001", request.params.get("connect_app_id"));
		assertEquals(page, request.params.get("url"));

		assertEquals(View.VISIBLE, browser.findViewById(R.id.layout_iconlink_base).getVisibility());
		int[] images = { R.drawable.button_game, R.drawable.button_mypage, R.drawable.button_shop,
				R.drawable.button_gacha, R.drawable.button_collection, R.drawable.subiconlink_106_lock };
		// per button: base, ones digit, tens digit (marks 0, 7, 42, "!", NEW, and none on the locked one)
		int[][] badges = { { 0, 0, 0 }, { R.drawable.icon_base01, R.drawable.icon_7, 0 },
				{ R.drawable.icon_base02, R.drawable.icon_2, R.drawable.icon_4 }, { R.drawable.icon_alert, 0, 0 },
				{ R.drawable.icon_new, 0, 0 }, { 0, 0, 0 } };
		for (int i = 1; i <= 6; i++) {
			IconLinkButton button = (IconLinkButton) view(browser, "footerButton" + i);
			assertEquals("button " + i, i < 6, button.isEnable);
			assertEquals("button " + i, images[i - 1], shown(button));
			for (int k = 1; k <= 3; k++) {
				assertEquals("badge " + i + "_" + k, badges[i - 1][k - 1], shown(view(browser, "footerBadge" + i + "_" + k)));
			}
		}

		// with the portal's login_count cookie, the next page sends its value
		CookieManager.getInstance().setCookie("http://" + UrlString.getSendCookieConnectDomainName(), "login_count=3; path=/");
		// Counted before the next page so the wait below ends only on a new request, not the
		// earlier one.
		final int asked = portal.count(FOOTER);
		showPage(browser);
		EkoHost.await(() -> portal.count(FOOTER) > asked);
		request = portal.last(FOOTER);
		assertEquals("3", request.params.get("login_count"));
		assertEquals("login_count=3", request.cookie);
	}

	@Test
	public void aTapOnAnEnabledButtonLoadsItsLinkWithTheAppId() {
		BrowserActivity browser = openBrowser();
		final IconLinkButton button1 = (IconLinkButton) view(browser, "footerButton1");
		String page = showPage(browser);
		EkoHost.await(() -> button1.isEnable);
		WebView webView = (WebView) browser.findViewById(R.id.webview);

		view(browser, "footerButton6").performClick();
		// The sixth button is disabled, so a tap must leave the last loaded URL unchanged.
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());

		button1.performClick();
		// The link already has a query, so connect_app_id is joined with "&".
		assertEquals(LINK + "1&connect_app_id=1001", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void withThePortalDownTheRequestIsTriedOnceMoreThenGivenUp() throws Exception {
		// a portal that hangs up on every request; counts the footer requests it gets
		final ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger tries = new AtomicInteger();
		Thread hangUp = new Thread(() -> {
			while (true) {
				// Each connection's first request line is read, then the socket is closed by
				// try-with-resources, so the client sees the connection dropped.
				try (Socket s = down.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					if (line != null && line.contains(FOOTER)) {
						tries.incrementAndGet();
					}
				} catch (IOException e) {
					// accept throws once down is closed in the finally block, which ends this
					// thread. Marking it as a daemon keeps it from holding the JVM open.
					return;
				}
			}
		});
		hangUp.setDaemon(true);
		hangUp.start();
		String portalPort = System.getProperty("http.proxyPort");
		// Pointing http.proxyPort at the hanging socket routes the app's HTTP requests there. The
		// old value is restored in finally.
		System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
		try {
			BrowserActivity browser = openBrowser();
			final View footer = browser.findViewById(R.id.layout_iconlink_base);
			showPage(browser);
			// shown (with nothing loaded) only once it gives up
			EkoHost.await(() -> footer.getVisibility() == View.VISIBLE);
			// Two tries means the first request plus exactly one retry. After that the footer is
			// shown anyway, with its buttons left disabled.
			assertEquals(2, tries.get());
			assertFalse(((IconLinkButton) view(browser, "footerButton1")).isEnable);

			// the next page gets its own retry
			footer.setVisibility(View.GONE);
			showPage(browser);
			EkoHost.await(() -> footer.getVisibility() == View.VISIBLE);
			assertEquals(4, tries.get());
		} finally {
			System.setProperty("http.proxyPort", portalPort);
			down.close();
		}
	}
}
