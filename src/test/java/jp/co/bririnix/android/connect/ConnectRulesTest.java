/*
 * Checks ConnectSessionIdManager's cookie parsing and UrlString.addConnectAppId. The session ID is
 * a shared singleton, so it is reset after each test.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cookie and URL rules the connect helpers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {

	@After
	public void clearSession() {
		ConnectSessionIdManager.getInstance().initSessionId();
	}

	@Test
	public void cookieValuesFirstMatchWinsAndOddPairsAreSkipped() {
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		// Trace: "connect_session_id=" with an empty value and "connect_session_id=x=y" with two
		// '=' are skipped. S71 is the first well-formed match, so it wins over S72.
		String cookie = "a=1; connect_session_id=; connect_session_id=x=y; connect_session_id=S71; connect_session_id=S72";
		assertEquals("S71", cs.getCookieValue(cookie, "connect_session_id"));
		assertNull(cs.getCookieValue(cookie, "b"));
		assertNull(cs.getCookieValue(null, "a"));

		cs.setSessionId("old");
		// A null cookie must leave the session ID already set, here "old", in place.
		cs.parseCookie(null);
		assertEquals("old", cs.getSessionId());
		cs.parseCookie(cookie);
		assertEquals("S71", cs.getSessionId());
	}

	@Test
	public void urlParamsAreAddedOnceWithTheRightSeparator() {
		// With no query, "?" is used; with an existing query, "&" is used. If connect_app_id is
		// already present, it is kept and the new value 7 is ignored.
		assertEquals("http://h/p?connect_app_id=7", UrlString.addConnectAppId("http://h/p", "7"));
		assertEquals("http://h/p?a=1&connect_app_id=7", UrlString.addConnectAppId("http://h/p?a=1", "7"));
		assertEquals("http://h/p?connect_app_id=5", UrlString.addConnectAppId("http://h/p?connect_app_id=5", "7"));
	}
}
