package jp.co.bririnix.android.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.net.HttpTask;

/**
 * PUSH通知の登録結果を受け取り、registration_idをサーバへ送る
 * （BrowserActivity.registGCMの依頼への応答）
 */
public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		DebugLog.d("GCMReceiver", "action=" + intent.getAction() + " registration_id=" + registrationId);
		if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) || registrationId == null) {
			return;
		}
		HttpTask task = BrowserActivity.newConnectTask(context, UrlString.URL_PUSH_REGIST[UrlString.urlBase]);
		task.addPostParam("registration_id", registrationId);
		task.execute();
	}
}
