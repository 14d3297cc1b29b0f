/*
 * Stand-in for the Chartboost ad SDK (com.chartboost.sdk.Chartboost, not on Maven Central).
 * It shows no ads; it records each call in calls so that a test can read what the app asked.
 */
package com.chartboost.sdk;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

public class Chartboost {

	/** Calls in order: "onCreate:appId:appSignature", "onStart", "onStop", "onDestroy", "onBackPressed". */
	public static final List<String> calls = new ArrayList<String>();

	private static Chartboost sInstance;

	public static synchronized Chartboost sharedChartboost() {
		if (sInstance == null) {
			sInstance = new Chartboost();
		}
		return sInstance;
	}

	/** The app passes null as delegate. */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		calls.add("onCreate:" + appId + ":" + appSignature);
	}

	public void onStart(Activity activity) {
		calls.add("onStart");
	}

	public void onStop(Activity activity) {
		calls.add("onStop");
	}

	public void onDestroy(Activity activity) {
		calls.add("onDestroy");
	}

	/** @return false: no ad is on screen, so the back key is not taken */
	public boolean onBackPressed() {
		calls.add("onBackPressed");
		return false;
	}
}
