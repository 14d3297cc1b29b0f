/*
 * Posts a status-bar notice when a scheduled alarm broadcast arrives, but only while the app's own
 * process is not in the foreground. onReceive first calls isAppActive, which scans running
 * processes for the package name the subclass supplies. Otherwise it reads the alarm id from the
 * intent action and the text and category from the extras, and builds a notice whose tap starts
 * Eko with those values. Subclasses supply the icon and package name through the two abstract
 * methods, and any exception is logged and swallowed.
 */
package jp.co.bririnix.eko_main;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.eko_tw.R;

/**
 * トリガーイベントを受け取るクラス.
 */
public abstract class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * アラーム受信時に呼ばれます.
	 * メイン画面がアクティブな場合は何もせず、
	 * メイン画面非アクティブ時のみ通知を出すようにしている.
	 * 
	 * @param context
	 * @param intent アラーム毎の情報を格納しているIntent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
    	try {
	    	if (isAppActive(context)) {
	    	    //アクティブ時は通知しない
	    	}
	    	else {
	    		// Ticker text and title read the same string resource, so both show the same
	    		// words.
	    		String barMsg = context.getString(R.string.app_alarm_title);
	    		String title  = context.getString(R.string.app_alarm_title);
		    	
		        Bundle bundle = intent.getExtras();
		        // Without extras there is no text or category, so no notice is posted.
		        if (bundle == null) {
		    		DebugLog.e("AlarmReceiver.onReceive", "bundle null!");
		        }
		        else {
		            // The action must be a decimal integer string; anything else throws
		            // NumberFormatException, which the outer catch logs, and no notice is posted.
		            int id = Integer.parseInt(intent.getAction());
		            String text = bundle.getString("TEXT");
			        String categoryId = bundle.getString("CATEGORY");
			        int iconId = getPushInfoIconID();
			        // Keeps only the low 24 bits, e.g. id 16777221 (0x01000005) gives pushId 5.
			        int pushId = id & 0x00ffffff;
			        
			        // A subclass returns -1 when it has no icon, and then nothing is posted.
			        if (iconId == -1) {
			    		DebugLog.e("AlarmReceiver.onReceive", "iconId = -1");
			        }
			        else {
				        DebugLog.d("AlarmReceiver.onReceive", "id=" + id + ":categoryId=" + categoryId + ":iconId=" + iconId + ":text=" + text + ":pushId=" + pushId);
				        NotificationManager notificationManager =
				        		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				        Notification notification = new Notification(iconId, barMsg, System.currentTimeMillis());
		
				        Intent launchIntent = new Intent(context, Eko.class);
				        launchIntent.setAction(Intent.ACTION_MAIN);
				        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						// e.g. category "3" gives APP_ALARM_3; a missing category gives
						// APP_ALARM_null.
						launchIntent.putExtra("START_MODE", "APP_ALARM_" + categoryId);
				        launchIntent.putExtra("ALARM_ID", "" + id);
				        launchIntent.putExtra("ALARM_CATEGORY", "" + categoryId);
						launchIntent.putExtra("push_id", "" + pushId);
				        
				        // Extras are not compared, so the id as the request code keeps one
				        // PendingIntent per notice; a notice set again under the same id carries
				        // its new extras.
				        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				        notification.setLatestEventInfo(context.getApplicationContext(), title, text, pendingIntent);
				        // Posting under the alarm id means an alarm with the same id replaces the
				        // notice already shown instead of adding another.
				        notificationManager.notify(id, notification);
			        }
		        }
	    	}
    	}
    	catch (Exception e) {
    		DebugLog.e("AlarmReceiver.onReceive", e.toString());
    	}
	}

    private boolean isAppActive(Context context) {
    	boolean ret = false;
    	String packageName = getAppPackageName(context);
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	// A null list counts as not active, so the notice is still posted.
    	List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
    	if (runningProcesses != null) {
    		for (ActivityManager.RunningAppProcessInfo appInfo : runningProcesses) {
	    		// Every entry is checked; once a foreground match sets ret, later entries cannot
	    		// clear it.
	    		if (appInfo.processName.equals(packageName)) {
		    		if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		    			ret = true;
		    		}
	    		}
	    	}
    	}
    	DebugLog.d("AlarmReceiver.isAppActive", "isAppActive=" + ret);
    	return ret;
	}
    
    public abstract int getPushInfoIconID();
    public abstract String getAppPackageName(Context context);
}
