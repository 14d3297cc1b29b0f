/*
 * Schedules and cancels the alarms that AppAlarmReceiver turns into notices. setLocalNotify packs
 * id, category and text into a broadcast intent and registers it with AlarmManager to fire sec
 * seconds from now. clearLocalNotify removes posted notices, and its String form also cancels the
 * pending alarm for that id. The context sits in a static field shared by all instances;
 * getInstance keeps one instance, but each direct constructor call overwrites the shared context.
 */
package jp.co.bririnix.eko_main;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * NotificationManager/AlarmManager で使用するクラス.
 */
public class AppAlarm {
	private static AppAlarm m_instance = null;
	private static Context m_appContext = null;
	
	public static AppAlarm getInstance(Context con) {
		if (m_instance == null) {
			m_instance = new AppAlarm(con);
		}
		return m_instance;
	}
	
	public AppAlarm(Context con) {
		m_appContext = con;
	}
	
	/**
	 * 設定時間後にアラームを受け取るためのリスナを設定.
	 * 
	 * @param id Alarm毎につける識別ID
	 * @param cat アラームカテゴリID
	 * @param sec アラームを発動させる時間（秒）
	 * @param text アラーム受信時にステータスバーに表示されるテキスト
	 * @return 成否
	 */
	public boolean setLocalNotify(String id, int cat, int sec, String text) {
		boolean ret = false;
		
		// A negative sec returns false without scheduling anything.
		if (sec < 0) {//sec=0で、登録直後に実行となる
			DebugLog.w("Eko_setLocalNotify","time zero!");
		}
		else {
			Intent intent = new Intent(m_appContext.getApplicationContext(), AppAlarmReceiver.class);
			// The receiver parses this action as an int, so id must be a decimal integer string.
			intent.setAction(id); //アラーム毎の識別ID
			intent.putExtra("CATEGORY",  "" + cat);
			intent.putExtra("TEXT",      text);
			
			// Every alarm uses request code 0, so the action alone keeps ids apart: a new id adds
			// an alarm, while a repeated id reuses the same PendingIntent with the new extras and
			// replaces its earlier alarm.
			PendingIntent sender = PendingIntent.getBroadcast(m_appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// アラームを発動させる時間を「現在時間＋指定時間」に設定.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// e.g. sec 90 sets the trigger 90 seconds after the current time.
			calendar.add(Calendar.SECOND, sec);
			
			// アラームを設定されたときに渡されたIntentが、アラーム発動時に受け取れます.
			AlarmManager am = (AlarmManager)m_appContext.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 通知の削除.
	 * 
	 * @param id 通知ID（-1ですべて）
	 */
	public void clearLocalNotify(int id) {
		NotificationManager notificationManager = (NotificationManager)m_appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
	        // -1 is the code for removing every notice this app has posted.
	        if (id == -1) {
	        	notificationManager.cancelAll();//アプリから送られた通知をすべて消す
	        }
	        else {
	        	notificationManager.cancel(id);
	        }
        }
	}

	public void clearLocalNotify(String id) {
        DebugLog.d("clearLocalNotify","id=" + id);
		NotificationManager notificationManager = (NotificationManager)m_appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
        	// This form clears every posted notice whatever the id, then cancels only the alarm
        	// that matches id.
        	notificationManager.cancelAll();//アプリから送られた通知をすべて消す
        }
		
		Intent intent = new Intent(m_appContext.getApplicationContext(), AppAlarmReceiver.class);
		intent.setAction(id);
		// Rebuilds an intent with the same component and action so it matches the one that was
		// registered; extras play no part in the match.
		PendingIntent sender = PendingIntent.getBroadcast(m_appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)m_appContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// Cancels the PendingIntent as well, so it is not reused for this id.
		sender.cancel();
	}
}
