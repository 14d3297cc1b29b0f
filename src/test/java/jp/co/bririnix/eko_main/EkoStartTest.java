/*
 * Sets a session cookie on the connect top URL and resets the session manager so that it reads
 * that cookie. It then launches Eko, checks the version, app id and session Eko loaded, and checks
 * that the browser, reached through Appli, loads the top URL.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.eko_tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Eko reads its config, version and login state, and the browser opens on the portal top. */
@RunWith(RobolectricTestRunner.class)
public class EkoStartTest {

	@Test
	public void ekoStartsAndOpensThePortalTop() throws Exception {
		String top = UrlString.getUrlConnectTop("1001");
		CookieManager.getInstance().setCookie(top, "connect_session_id=S42; path=/");
		// Without the reset, a session cached by an earlier test could hide the cookie.
		ConnectSessionIdManager.getInstance().initSessionId();

		Eko eko = EkoHost.launchEko();
		assertEquals("1.0.0", AppInfo.getAppVersion());
		assertEquals("1001", AppInfo.getConnectAppId());
		assertEquals("S42", AppInfo.getConnectSessionId());

		eko.startActivityAppli();
		Appli appli = EkoHost.follow(eko, Appli.class);
		BrowserActivity browser = EkoHost.follow(appli, BrowserActivity.class);
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		assertEquals(top, shadowOf(webView).getLastLoadedUrl());
	}
}
