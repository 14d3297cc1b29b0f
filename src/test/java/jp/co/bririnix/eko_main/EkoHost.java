/*
 * Helpers shared by the Robolectric tests. launchEko builds Eko through create, start and resume
 * with an intent aimed at the app's package. follow turns the last intent an activity started into
 * the next running activity, and await runs the main looper while other threads work.
 * shopFromBrowser chains these to get the shop intent. The portal server sits in a static field,
 * so all tests in one class loader share it and its recorded requests.
 */
package jp.co.bririnix.eko_main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.eko_tw.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** Test host: launches Eko as Android does, follows the activities it starts, and runs the portal stand-in. */
public final class EkoHost {

	private static PortalServer portal;

	private EkoHost() {
	}

	/** The portal stand-in, started once per class loader. */
	public static PortalServer portal() throws IOException {
		if (portal == null) {
			portal = PortalServer.start();
		}
		return portal;
	}

	/** Eko from the launcher intent, created, started and resumed. */
	public static Eko launchEko() {
		return launchEko(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static Eko launchEko(Intent intent) {
		// The component is forced to Eko in the app's package, so a deep-link or notice intent
		// reaches Eko whatever component it carried.
		intent.setClassName("jp.co.bririnix.eko_tw", Eko.class.getName());
		return Robolectric.buildActivity(Eko.class, intent).setup().get();
	}

	/** Starts the activity that from last asked for, as Android would. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each follow consumes one start;
		// a missing start or a different class fails at once and reports what was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError(from + " started " + next + ", not " + type.getName());
		}
		// The new activity receives the very intent that was started, extras included.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The game opens the shop page (jump 23) with a session, the user taps the browser's OK: the shop intent it starts. */
	public static Intent shopFromBrowser(String session) {
		Eko eko = launchEko();
		eko.saveConnectSessionId(session);
		eko.onBrowser(new int[] { 23 });
		BrowserActivity browser = follow(follow(eko, Appli.class), BrowserActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Any dialog whose message is not the pointpurchase string fails here, so an unrelated
		// dialog cannot be clicked by mistake.
		if (dialog == null || !browser.getString(R.string.pointpurchase).equals(shadowOf(dialog).getMessage().toString())) {
			throw new AssertionError("no shop dialog: " + dialog);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts work to the main looper; idle runs it before the shop intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(browser).getNextStartedActivity();
	}

	/** Runs the main looper until done holds (worker threads answer meanwhile); fails after 10 s. */
	public static void await(BooleanSupplier done) {
		// The deadline is wall-clock time; sleeping 10 ms between idles lets the other threads
		// make progress.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
