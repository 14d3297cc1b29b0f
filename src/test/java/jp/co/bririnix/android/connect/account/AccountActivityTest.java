/*
 * Drives the account chooser with Robolectric, with WebView's postUrl recorded by a shadow. The
 * first test follows the whole path: eko starts Appli, Appli starts BrowserActivity, and
 * BrowserActivity starts AccountActivity for a result. The chosen account's result is handed back
 * to the browser, which must post that account's token to the Google auth URL and leave it in eko.
 * The second test opens the chooser alone and checks that No keeps it open while
 * saveMigrationCookie finishes it. setUp resets the process-wide cookie and session state before
 * each launch.
 */
package jp.co.bririnix.android.connect.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.eko_main.Appli;
import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The Google account chooser of the first login, opened by the browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountActivityTest.PostingWebView.class)
public class AccountActivityTest {

	/** Records WebView.postUrl, which Robolectric's WebView leaves out. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Only the latest call's arguments are kept; postedData decodes the bytes with the
		 * platform default charset so endsWith can check the token.
		 */
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = new String(postData);
		}
	}

	private Eko eko;

	@Before
	public void setUp() {
		// A static flag, set before launchEko so that the chooser path is switched on.
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = true;
		// CookieManager and the session id manager are process-wide, so login state left by an
		// earlier test is cleared here.
		CookieManager.getInstance().removeAllCookie();
		ConnectSessionIdManager.getInstance().initSessionId();
		eko = EkoHost.launchEko();
	}

	private void addAccounts(String... names) {
		for (String name : names) {
			// Accounts of type "com.google" are the ones the chooser lists: adding two gives a
			// list of two.
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
	}

	private static ListView list(Activity chooser) {
		// Views are found by the ordinal of the layout's ID enum, not by an R id.
		return (ListView) chooser.findViewById(AccountActivityLayout.ID.ACCOUNT_LIST.ordinal());
	}

	private static void tap(ListView list, int position) {
		// getView with a null convertView builds a fresh row to pass as the clicked view; the
		// position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void theChosenAccountsTokenIsPostedToTheRelay() {
		addAccounts("first@example.com", "second@example.com");
		Account first = new Account("first@example.com", "com.google");
		// This is the token the first account yields; the test expects it at the end of the posted
		// body and in eko.
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(first, "ah", "TOKEN1");
		eko.startActivityAppli();
		BrowserActivity browser = EkoHost.follow(EkoHost.follow(eko, Appli.class), BrowserActivity.class);
		// The request is peeked before follow so that the same request intent can be handed back
		// in receiveResult below.
		Intent asked = shadowOf(browser).peekNextStartedActivityForResult().intent;
		AccountActivity chooser = EkoHost.follow(browser, AccountActivity.class);

		ListView list = list(chooser);
		assertEquals(2, list.getAdapter().getCount());
		tap(list, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping row 0 opens a confirm dialog, and only its positive button finishes the chooser
		// with RESULT_OK.
		dialog.findViewById(DialogInnerLayout.ID.BUTTON_POSITIVE.ordinal()).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		shadowOf(browser).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Runs the work the browser posted to the main looper, so postUrl has been called before
		// the shadow is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Shadow.extract returns a PostingWebView because @Config installs that shadow for every
		// WebView.
		PostingWebView webView = Shadow.extract(browser.findViewById(jp.co.bririnix.eko_tw.R.id.webview));
		assertEquals(UrlString.URL_GOOGLE_AUTH_API[UrlString.urlBase], webView.postedUrl);
		// The posted data is the failure message, so a mismatch shows the whole body.
		assertTrue(webView.postedData, webView.postedData.endsWith("token=TOKEN1"));
		assertEquals("TOKEN1", eko.getGoogleAuthToken());
	}

	@Test
	public void noLeavesTheChooserOpenAndALoginClosesIt() {
		addAccounts("first@example.com");
		// Built directly, without the browser, since this test only needs the dialog and the
		// finish.
		AccountActivity chooser = Robolectric.buildActivity(AccountActivity.class).setup().get();
		tap(list(chooser), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(DialogInnerLayout.ID.BUTTON_NEGATIVE.ordinal()).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(chooser.isFinishing());

		// A completed login, not the dialog, is what closes the chooser.
		eko.saveMigrationCookie();
		assertTrue(chooser.isFinishing());
	}
}
