/*
 * Robolectric tests of the refused-licence start-up path and ProjectConfig's text parsing.
 * ProjectConfig keeps its switches in statics, plus a private isReadFile flag that stops any later
 * reads. keep saves all of these before each test, and restore puts them back. The flag is reached
 * by reflection.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.lang.reflect.Field;

import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The T-store licence check from Eko through StartActivity, LicenseActivity and the refusing ARM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	private boolean tstore;
	private boolean auSmartPass;
	private boolean google;
	private boolean push;
	private boolean footer;
	private boolean lvl;
	private boolean gree;
	private boolean appDriver;
	private boolean chartboost;
	private boolean read;

	@Before
	public void keep() throws Exception {
		tstore = ProjectConfig.ENABLE_TSTORE_DRM;
		auSmartPass = ProjectConfig.ENABLE_AU_SMART_PASS;
		google = ProjectConfig.ENABLE_GOOGLE_ACCOUNT;
		push = ProjectConfig.ENABLE_PUSH_NOTIFICATION;
		footer = ProjectConfig.ENABLE_APPLICATION_FOOTER;
		lvl = ProjectConfig.ENABLE_LVL_CHECK;
		gree = ProjectConfig.ENABLE_GREE_REWARD;
		appDriver = ProjectConfig.ENABLE_APP_DRIVER;
		chartboost = ProjectConfig.ENABLE_CHARTBOOST;
		// isReadFile is static, so it is read with a null target.
		read = isReadFile().getBoolean(null);
	}

	@After
	public void restore() throws Exception {
		ProjectConfig.ENABLE_TSTORE_DRM = tstore;
		ProjectConfig.ENABLE_AU_SMART_PASS = auSmartPass;
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = google;
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = push;
		ProjectConfig.ENABLE_APPLICATION_FOOTER = footer;
		ProjectConfig.ENABLE_LVL_CHECK = lvl;
		ProjectConfig.ENABLE_GREE_REWARD = gree;
		ProjectConfig.ENABLE_APP_DRIVER = appDriver;
		ProjectConfig.ENABLE_CHARTBOOST = chartboost;
		isReadFile().setBoolean(null, read);
	}

	@Test
	public void refusedLicenceFinishesEko() throws Exception {
		// Marking the file as already read stops launch from rereading it, so the switch set on
		// the next line stays in effect.
		isReadFile().setBoolean(null, true);
		ProjectConfig.ENABLE_TSTORE_DRM = true;
		Eko eko = EkoHost.launchEko();

		StartActivity start = EkoHost.follow(eko, StartActivity.class);
		LicenseActivity license = EkoHost.follow(start, LicenseActivity.class);
		// Running the main looper lets the posted licence work finish LicenseActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(license.isFinishing());

		// LicenseActivity has finished: StartActivity comes back to the front, as Android would resume it
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(start);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(start);
		// The dialog is read only after the resume above, because it is expected to appear at that
		// point.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This application is not licensed"));

		// The positive button must finish StartActivity with RESULT_FIRST_USER. Passing that
		// result to Eko must make Eko finish too.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
		assertEquals(StartActivity.RESULT_FIRST_USER, shadowOf(start).getResultCode());

		shadowOf(eko).receiveResult(start.getIntent(), shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
		assertTrue(eko.isFinishing());
	}

	@Test
	public void configRules() throws Exception {
		// Cleared so the next readFile call actually parses its text.
		isReadFile().setBoolean(null, false);
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = true;
		// Entries are split by =, :, <, >, ;, comma, tab, space, \r and \f, and a key may omit the
		// ENABLE_ prefix. The results pin down the values: "on", "True" and "1" come out false,
		// while "YES", "TRUE", "true" and "ON" come out true.
		ProjectConfig.readFile("GOOGLE_ACCOUNT=on\nAPPLICATION_FOOTER:True\rLVL_CHECK<YES\fAU_SMART_PASS>TRUE;"
				+ "ENABLE_GREE_REWARD,true ENABLE_APP_DRIVER\t1 ENABLE_TSTORE_DRM=ON PUSH_NOTIFICATION");
		assertFalse(ProjectConfig.ENABLE_GOOGLE_ACCOUNT);
		assertFalse(ProjectConfig.ENABLE_APPLICATION_FOOTER);
		assertTrue(ProjectConfig.ENABLE_LVL_CHECK);
		assertTrue(ProjectConfig.ENABLE_AU_SMART_PASS);
		assertTrue(ProjectConfig.ENABLE_GREE_REWARD);
		assertFalse(ProjectConfig.ENABLE_APP_DRIVER);
		assertTrue(ProjectConfig.ENABLE_TSTORE_DRM);
		// a key as the last token keeps what it had
		assertTrue(ProjectConfig.ENABLE_PUSH_NOTIFICATION);

		// read once per process
		ProjectConfig.readFile("ENABLE_TSTORE_DRM=false");
		// The first readFile set isReadFile, so this second call changes nothing.
		assertTrue(ProjectConfig.ENABLE_TSTORE_DRM);
	}

	/**
	 * The field is private, so it must be made accessible before each get or set.
	 */
	private static Field isReadFile() throws Exception {
		Field f = ProjectConfig.class.getDeclaredField("isReadFile");
		f.setAccessible(true);
		return f;
	}
}
