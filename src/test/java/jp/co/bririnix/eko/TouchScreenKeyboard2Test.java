/*
 * Launches Eko as the launcher does, hands it to TouchScreenKeyboard2.init, then calls open, which
 * takes no activity and so relies on the one given to init.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TouchScreenKeyboard2: the game opens the soft keyboard through it. */
@RunWith(RobolectricTestRunner.class)
public class TouchScreenKeyboard2Test {

	@Test
	public void opensSoftKeyboard() {
		Eko eko = EkoHost.launchEko();
		TouchScreenKeyboard2.init(eko);
		TouchScreenKeyboard2.open();
		// Robolectric's InputMethodManager shadow records show and hide requests, so this checks
		// that the request reached the system service.
		assertTrue(shadowOf((InputMethodManager) eko.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
