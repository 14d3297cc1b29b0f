package jp.co.bririnix.android.connect.pointpurchase_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;

import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.eko_main.EkoHost;
import jp.co.bririnix.eko_main.ImplicitServiceBind;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** The billing v3 point shop as Android starts it, against Play's billing stand-in and the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceBind.class)
public class PointPurchaseActivity2Test {

	private Application app;
	private PortalServer portal;
	private InAppBillingServiceStandIn billing;
	private String session;
	private ActivityController<PointPurchaseActivity2> shop;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		portal = EkoHost.portal();
		// Distinct for each test, so the portal's points and records for this session belong to
		// this test alone.
		session = "ppv3-" + System.nanoTime();
		portal.points.put(session, 300);
		billing = new InAppBillingServiceStandIn(app);
		// Play's billing v3 service, as the device's Play Store declares and serves it
		String bind = "com.android.vending.billing.InAppBillingService.BIND";
		ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
		shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind), play, billing);
	}

	@After
	public void tearDown() {
		// Null when a test failed before startAndAgree.
		if (shop != null) {
			shop.pause().stop().destroy();
		}
	}

	@Test
	public void buysPointsThroughPlay() {
		// Counted before the start, so the next assert proves that the start adds exactly one
		// AccessStamp.
		int stamps = portal.count("AccessStamp");
		PointPurchaseActivity2 act = startAndAgree(fromBrowser());
		assertEquals(stamps + 1, portal.count("AccessStamp"));
		assertEquals("23", portal.last("AccessStamp").params.get("jump_no"));
		assertEquals(session, portal.last("AccessStamp").params.get("connectSessionId"));
		Spinner spinner = (Spinner) act.findViewById(R.id.item_choices);
		assertEquals(2, spinner.getCount());
		assertEquals("100ポイント", spinner.getItemAtPosition(0));
		assertEquals("500ポイント", spinner.getItemAtPosition(1));
		assertEquals("300", points(act));

		// unpaid: Play's buy screen ends cancelled, the list comes back with the points unchanged
		int posts = portal.count("InAppBillingForGoogleVer3");
		buy(act);
		assertTrue(act.findViewById(R.id.buy_button).isEnabled());
		assertEquals("300", points(act));
		assertEquals(posts, portal.count("InAppBillingForGoogleVer3"));

		// paid: the purchase data goes to the portal in Base64, is consumed, the points rise
		billing.setPay(true);
		// The purchase data Play returned, compared below with what the portal received.
		String data = buy(act).getStringExtra("INAPP_PURCHASE_DATA");
		// The end dialog's message is the resource text followed by the item name.
		clickOk(app.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg01) + "100ポイント");
		EkoHost.await(() -> "400".equals(points(act)));
		// The portal receives the data Base64-encoded; flags 0 is Base64.DEFAULT.
		assertEquals(data, new String(Base64.decode(portal.last("InAppBillingForGoogleVer3").params.get("data"), 0)));
		assertTrue(billing.getPurchases(3, app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		assertTrue(((TextView) act.findViewById(R.id.purchase_history)).getText().toString().contains("100ポイント"));
	}

	@Test
	public void restoresPurchaseLeftByEarlierRun() {
		// an earlier run: paid on Play, closed before the result came back
		portal.points.put(session, 50);
		PointPurchaseActivity2 act = startAndAgree(byIntent());
		billing.setPay(true);
		openPlay(act);
		billing.takeBuyResult();
		shop.pause().stop().destroy();

		// The new run shows the recovery dialog after the agreement, and its OK is needed before
		// the list appears.
		PointPurchaseActivity2 again = startAndAgree(byIntent(), app.getString(R.string.PointPurchase_recovery_success_v3));
		assertEquals("150", points(again));
		assertTrue(billing.getPurchases(3, app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void forgedPurchaseAddsNoPoints() {
		PointPurchaseActivity2 act = startAndAgree(byIntent());
		billing.setPay(true);
		openPlay(act);
		// Play's answer with data that its signature was not made for
		Intent forged = billing.takeBuyResult();
		// Adding a space changes the data while the signature extra stays as Play made it.
		forged.putExtra("INAPP_PURCHASE_DATA", forged.getStringExtra("INAPP_PURCHASE_DATA").replace("{", "{ "));
		shadowOf(act).callOnActivityResult(1001, Activity.RESULT_OK, forged);
		// The shop answers with the pointpurchaseTimeOut message, and the points stay at 300.
		EkoHost.await(() -> dialogShown() && app.getString(R.string.pointpurchaseTimeOut)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(300, (int) portal.points.get(session));
		assertEquals("300", points(act));
	}

	/** The browser's shop link and the dialog's OK, with a session: the browser asks for the v3 shop. */
	private Intent fromBrowser() {
		Intent next = EkoHost.shopFromBrowser(session);
		// The v3 shop is chosen because setUp registered the v3 service.
		assertEquals(PointPurchaseActivity2.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private Intent byIntent() {
		// Starts the shop by class name with jump number "jump7", skipping the browser.
		return new Intent().setClassName(app, PointPurchaseActivity2.class.getName())
				.putExtra("connectBtoASessionId", session).putExtra("connectBtoPJumpNo", "jump7");
	}

	/** Starts the shop, agrees, and waits for the list (after the given dialogs' OK). */
	private PointPurchaseActivity2 startAndAgree(Intent intent, String... then) {
		shop = Robolectric.buildActivity(PointPurchaseActivity2.class, intent).setup();
		// The agreement message has "%app_name" replaced by "Eko".
		clickOk(app.getString(R.string.PointPurchase_dialog_agreement_for_use).replace("%app_name", "Eko"));
		for (String message : then) {
			clickOk(message);
		}
		PointPurchaseActivity2 act = shop.get();
		// An enabled Buy button is the sign that the list is ready.
		EkoHost.await(() -> act.findViewById(R.id.buy_button).isEnabled());
		return act;
	}

	/** Taps Buy on the first item, lets Play's buy screen close, and returns its result. */
	private Intent buy(PointPurchaseActivity2 act) {
		openPlay(act);
		int code = billing.buyResultCode();
		Intent result = billing.takeBuyResult();
		// 1001 is the request code that openPlay asserts the shop used.
		shadowOf(act).callOnActivityResult(1001, code, result);
		// A cancelled buy re-enables Buy, while a paid one shows a dialog first, so either ends
		// the wait.
		EkoHost.await(() -> act.findViewById(R.id.buy_button).isEnabled() || dialogShown());
		return result;
	}

	/** Taps Buy and waits for Play's buy screen (request code 1001). */
	private static void openPlay(PointPurchaseActivity2 act) {
		// Compared by identity, so only a new request ends the wait.
		Object before = shadowOf(act).getLastIntentSenderRequest();
		act.findViewById(R.id.buy_button).performClick();
		EkoHost.await(() -> shadowOf(act).getLastIntentSenderRequest() != before);
		assertEquals(1001, shadowOf(act).getLastIntentSenderRequest().requestCode);
	}

	private static boolean dialogShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing();
	}

	private static void clickOk(String message) {
		// Requires the exact message rather than contains, so a dialog with other text does not
		// match.
		EkoHost.await(() -> dialogShown() && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String points(PointPurchaseActivity2 act) {
		return ((TextView) act.findViewById(R.id.points)).getText().toString();
	}
}
