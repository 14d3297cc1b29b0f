/*
 * Concrete receiver that passes each alarm to the shared AlarmReceiver logic, supplying this app's
 * notice icon and a package name read from string resources.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.eko_tw.R;

public class AppAlarmReceiver extends AlarmReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public int getPushInfoIconID() {
		return R.drawable.pushinfo;
	}

	@Override
	public String getAppPackageName(Context context) {
		return context.getString(R.string.package_name);
	}
}
