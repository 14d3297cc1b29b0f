/*
 * Handles two push broadcasts. A received message becomes an Intent whose action is the push_id
 * and whose TEXT extra is the message, and is handed straight to AppAlarmReceiver. A registration
 * reply that carries a registration_id is POSTed with the app and session IDs to the push
 * registration URL of the current environment.
 */
package jp.co.bririnix.android.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.eko_main.AppAlarmReceiver;

/**
 * PUSH通知の登録結果を受け取り、registration_idをサーバへ送る
 * （BrowserActivity.registGCMの依頼への応答）。
 * 受信したPUSHメッセージはローカル通知と同じ通知で表示する（タップでpush_id付きでEkoを起動）
 */
public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		DebugLog.d("GCMReceiver", "action=" + intent.getAction() + " registration_id=" + registrationId);
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			new AppAlarmReceiver().onReceive(context,
					new Intent(intent.getStringExtra("push_id")).putExtra("TEXT", intent.getStringExtra("message")));
			return;
		}
		// Other actions, and registration replies without an ID, are ignored.
		if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) || registrationId == null) {
			return;
		}
		HttpTask task = BrowserActivity.newConnectTask(context, UrlString.URL_PUSH_REGIST[UrlString.urlBase]);
		task.addPostParam("registration_id", registrationId);
		task.execute();
	}
}
