package jp.co.bririnix.android.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.net.HttpHandler;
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
		HttpTask task = new HttpTask(context, UrlString.URL_PUSH_REGIST[UrlString.urlBase], new HttpHandler() {
			@Override
			public void onPostCompleted(String response) {
				DebugLog.d("GCMReceiver", "regist response=" + response);
			}

			@Override
			public void onPostFailed(String response) {
				DebugLog.e("GCMReceiver", "regist failed=" + response);
			}
		});
		task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID, context.getString(R.string.connect_app_id));
		task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_SESSION_ID,
				ConnectSessionIdManager.getInstance().getSessionId());
		task.addPostParam("registration_id", registrationId);
		task.execute();
	}
}
