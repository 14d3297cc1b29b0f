package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingServiceStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowSystemClock;

import portal.PortalServer;

/** The billing v2 point shop against the portal stand-in and Play's billing v2 stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceBind.class)
public class PointPurchaseActivityTest {

	/**
	 * nanoTime makes the key distinct for each test instance, so the portal's points and records
	 * for this session belong to this test alone.
	 */
	private final String session = "ppa-" + System.nanoTime();
	private PortalServer portal;
	private MarketBillingServiceStandIn play;
	private ActivityController<PointPurchaseActivity> controller;

	@Before
	public void setUp() throws Exception {
		portal = EkoHost.portal();
		// Every test starts from 300 points, which the list shows as "300".
		portal.points.put(session, 300);
		Application app = RuntimeEnvironment.getApplication();
		play = new MarketBillingServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION),
				new ComponentName("com.android.vending", "MarketBillingService"), play);
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test failed before start, in which case there is no activity to tear down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Thread.sleep(3 * PointPurchaseActivity.FPS_WAIT); // the scene thread ends its last pass
	}

	@Test
	public void fromBrowserToItemListAndUnpaidBuy() {
		// no billing v3 service on this device: the v2 shop
		Intent next = EkoHost.shopFromBrowser(session);
		assertEquals(PointPurchaseActivity.class.getName(), next.getComponent().getClassName());
		PointPurchaseActivity ppa = start(next);
		toItemList(ppa);
		// The portal's last AccessStamp carries the jump number and session the shop was started
		// with.
		assertEquals("23", portal.last("AccessStamp").params.get("jump_no"));
		assertEquals(session, portal.last("AccessStamp").params.get("connectSessionId"));
		Spinner items = (Spinner) ppa.findViewById(R.id.item_choices);
		assertEquals(2, items.getCount());
		assertEquals("100ポイント", items.getItemAtPosition(0));
		assertEquals("500ポイント", items.getItemAtPosition(1));
		assertEquals("300", points(ppa));

		buy(ppa);
		awaitList(ppa);
		// An unpaid checkout leaves the last payment at status "1" and the points unchanged.
		assertEquals("1", portal.payments.get(portal.payments.size() - 1).statusId);
		assertEquals(300, (int) portal.points.get(session));
		assertEquals("300", points(ppa));
	}

	@Test
	public void paidBuyAddsPoints() {
		PointPurchaseActivity ppa = start(null);
		toItemList(ppa);
		// Set before buy so that the checkout closes as paid.
		play.setPay(true);
		buy(ppa);
		// Confirms the dialog that mentions the new total: 300 + 100 = 400.
		click("400", DialogInterface.BUTTON_POSITIVE);
		await(() -> "400".equals(points(ppa)));
		PortalServer.Payment payment = portal.payments.get(portal.payments.size() - 1);
		assertEquals(payment.paymentId, portal.last("SetOrderId").params.get("paymentId"));
		assertEquals(payment.orderId, portal.last("SetOrderId").params.get("orderId"));
		// A paid buy goes through SetOrderId, then status 5 via ChangeBuyHistory, then
		// AddPointsWithValidate, and ends at status 8.
		assertEquals("5", portal.last("ChangeBuyHistory").params.get("statusId"));
		assertEquals(payment.paymentId, portal.last("AddPointsWithValidate").params.get("paymentId"));
		assertEquals("8", payment.statusId);
		assertEquals(400, (int) portal.points.get(session));
	}

	@Test
	public void portalDownOffersRetryAtItemList() throws Exception {
		// Saved because starting a PortalServer changes http.proxyPort. start().stop() leaves the
		// property pointing at a server that is no longer running, so the shop's first request
		// fails.
		String port = System.getProperty("http.proxyPort");
		PortalServer.start().stop();
		PointPurchaseActivity ppa = start(null);
		AlertDialog retry;
		try {
			click("利用規約", DialogInterface.BUTTON_POSITIVE);
			retry = dialog(ppa.getString(R.string.PointPurchase_dialog_netError_CommonMessage));
		} finally {
			// Restored before the retry, so the retry reaches the running portal.
			System.setProperty("http.proxyPort", port);
		}
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList(ppa);
		assertEquals("300", points(ppa));
	}

	private PointPurchaseActivity start(Intent intent) {
		if (intent == null) {
			// These are the extras the browser would pass: the session and jump number "23".
			intent = new Intent(RuntimeEnvironment.getApplication(), PointPurchaseActivity.class)
					.putExtra("connectBtoASessionId", session).putExtra("connectBtoPJumpNo", "23");
		}
		// Kept in controller so tearDown can destroy it.
		controller = Robolectric.buildActivity(PointPurchaseActivity.class, intent).setup();
		return controller.get();
	}

	/** Accepts the agreement and waits for the item list. */
	private static void toItemList(PointPurchaseActivity ppa) {
		click("利用規約", DialogInterface.BUTTON_POSITIVE);
		awaitList(ppa);
	}

	private static void awaitList(PointPurchaseActivity ppa) {
		// Both conditions are needed: the scene says the list is up, and the enabled button says
		// it accepts taps.
		await(() -> ppa.getScene() == PointPurchaseActivity.SCENE_STATUS.PURCHASE_PUSH_ON_BUYBUTTON
				&& ppa.findViewById(R.id.buy_button).isEnabled());
	}

	/** Taps Buy and, once Play's checkout is open, closes it. */
	private void buy(PointPurchaseActivity ppa) {
		ppa.findViewById(R.id.buy_button).performClick();
		await(() -> ppa.getScene() == PointPurchaseActivity.SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE);
		play.closeCheckout();
		// Delivers the checkout's result on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String points(PointPurchaseActivity ppa) {
		return ((TextView) ppa.findViewById(R.id.points)).getText().toString();
	}

	/** Waits for the dialog whose message holds text and taps its button. */
	private static void click(String text, int button) {
		dialog(text).getButton(button).performClick();
	}

	/**
	 * EkoHost.await, with the main looper's clock following the real time that passes: the scene thread
	 * paces its passes by SystemClock.uptimeMillis(), which the paused looper otherwise holds still.
	 */
	private static void await(BooleanSupplier done) {
		// An array because the lambda can only capture an effectively final local. Each poll
		// advances the clock by the real time elapsed since the previous poll.
		long[] last = { System.nanoTime() };
		EkoHost.await(() -> {
			long now = System.nanoTime();
			ShadowSystemClock.advanceBy(Duration.ofNanos(now - last[0]));
			last[0] = now;
			return done.getAsBoolean();
		});
	}

	private static AlertDialog dialog(String text) {
		await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matches with contains, so a message can be found by a word within it.
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text);
		});
		// Reads the latest dialog again, which is the one the wait just matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
