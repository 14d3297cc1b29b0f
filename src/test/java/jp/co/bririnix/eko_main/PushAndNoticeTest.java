/*
 * Tests push and local notices through Robolectric. Eko launched with a session starts a
 * registration service, and a REGISTRATION broadcast makes the app report its id to the portal.
 * AppAlarm alarms post notices only while the faked game process is not in the foreground. A
 * RECEIVE broadcast posts a notice; its tap reports the push id when the browser opens and again
 * after login. setUp resets the session, AppAlarm's static context and the stored push id before
 * each test.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.eko_tw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import portal.PortalServer;

/** Push registration (Eko, BrowserActivity.registGCM, GCMReceiver) and the game's local notices (AppAlarm, AlarmReceiver). */
@RunWith(RobolectricTestRunner.class)
public class PushAndNoticeTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ConnectSessionIdManager.getInstance().initSessionId();
		// AppAlarm keeps its context statically: point it at this test's application
		new AppAlarm(app);
		ProjectConfig.clearPushID();
	}

	@Test
	public void resumedWithSessionRegistersForPushAndSendsTheId() throws Exception {
		PortalServer portal = EkoHost.portal();
		CookieManager.getInstance().setCookie(UrlString.getUrlConnectTop("1001"), "connect_session_id=S7; path=/");
		EkoHost.launchEko();

		// The register request is a service intent to the Google services package, carrying the
		// sender string from resources and an app extra.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(app.getString(R.string.sender), register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		// the push service answers with its REGISTRATION broadcast
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(app.getPackageName()).putExtra("registration_id", "REG-1");
		// This checks that a receiver matches the action and the package category before the
		// broadcast is sent, so a missing receiver fails here and not in a timeout.
		assertTrue(shadowOf(app).hasReceiverForIntent(registration));
		app.sendBroadcast(registration);
		// The portal gets the report from another thread, so the main looper is run until a
		// PushRegister request is recorded.
		EkoHost.await(() -> portal.last("PushRegister") != null);
		PortalServer.Request r = portal.last("PushRegister");
		assertEquals("REG-1", r.params.get("registration_id"));
		assertEquals("1001", r.params.get("connect_app_id"));
		assertEquals("S7", r.params.get("connect_session_id"));
	}

	@Test
	public void localNoticeIsScheduledPostedOutsideTheGameOpensEkoAndIsCleared() throws Exception {
		AppAlarm alarm = AppAlarm.getInstance(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// A negative delay is refused and schedules nothing, while the two valid ids give two
		// alarms.
		assertFalse(alarm.setLocalNotify("124", 2, -1, "Never"));
		assertTrue(alarm.setLocalNotify("101", 1, 60, "First"));
		assertTrue(alarm.setLocalNotify("202", 2, 60, "Come back"));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());

		// the game in the foreground: the alarm passes silently
		setGameProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// operation.send fires the alarm's PendingIntent directly, and idle runs the receiver it
		// reaches.
		scheduled.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notices).size());

		// in the background: each notice is posted under the alarm title
		setGameProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		for (ShadowAlarmManager.ScheduledAlarm each : scheduled) {
			each.operation.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(notices).size());
		// The notice id is the number in the alarm id string, so "202" gives 202. The title comes
		// from resources, and the text is the alarm's message.
		Notification notice = shadowOf(notices).getNotification(202);
		assertEquals(R.drawable.pushinfo, notice.icon);
		assertEquals(app.getString(R.string.app_alarm_title), shadowOf(notice).getContentTitle());
		assertEquals("Come back", shadowOf(notice).getContentText());

		// a tap on the second starts Eko, which takes that notice's id as its start mode and clears the notices
		EkoHost.launchEko(shadowOf(notice.contentIntent).getSavedIntent());
		assertEquals(202, AppInfo.getAppStartMode());
		assertEquals(0, shadowOf(notices).size());

		// Clearing both ids cancels both alarms, so none is left scheduled.
		alarm.clearLocalNotify("101");
		alarm.clearLocalNotify("202");
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void pushedMessageShowsANoticeWhoseTapReachesThePortalsTouchLogs() throws Exception {
		PortalServer portal = EkoHost.portal();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		setGameProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);

		// Google's push service delivers the portal's message
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "New event").putExtra("push_id", "4711");
		assertTrue(shadowOf(app).hasReceiverForIntent(message));
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		// As with alarms, the push_id string 4711 becomes the notice id.
		Notification notice = shadowOf(notices).getNotification(4711);
		assertEquals(app.getString(R.string.app_alarm_title), shadowOf(notice).getContentTitle());
		assertEquals("New event", shadowOf(notice).getContentText());

		// its tap starts Eko; the browser opens, then the user logs in
		int pushes = portal.count("Push");
		int logins = portal.count("PushLogin");
		Eko eko = EkoHost.launchEko(shadowOf(notice.contentIntent).getSavedIntent());
		eko.startActivityAppli();
		BrowserActivity browser = EkoHost.follow(EkoHost.follow(eko, Appli.class), BrowserActivity.class);
		// Opening the browser after the tap reports the push id once, with the app id.
		EkoHost.await(() -> portal.count("Push") == pushes + 1);
		assertEquals("4711", portal.last("Push").params.get("push_id"));
		assertEquals("1001", portal.last("Push").params.get("connect_app_id"));

		eko.saveConnectSessionId("S20");
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		// The second page-finished call adds no Push report, and the login is reported with the
		// new session and the same push id.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, UrlString.getUrlConnectTop("1001"));
		shadowOf(webView).getWebViewClient().onPageFinished(webView, UrlString.getUrlConnectTop("1001"));
		EkoHost.await(() -> portal.count("PushLogin") == logins + 1);
		assertEquals("4711", portal.last("PushLogin").params.get("push_id"));
		assertEquals("S20", portal.last("PushLogin").params.get("connect_session_id"));
		assertEquals(pushes + 1, portal.count("Push"));
		// After the login report the stored push id is gone.
		assertFalse(ProjectConfig.hasPushID());
	}

	private void setGameProcess(int importance) {
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
		game.processName = app.getString(R.string.package_name);
		game.importance = importance;
		// Only this one process is listed, named by the package_name string, so the app sees the
		// game at exactly the given importance.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
	}
}
