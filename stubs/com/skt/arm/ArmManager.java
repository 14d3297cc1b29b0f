/*
 * Stand-in for the T-store ARM licence server client (com.skt.arm.ArmManager, not on Maven
 * Central). The licence server cannot be had here, so it always refuses: ARM_Plugin_ExecuteARM
 * sets nNetState to 3 (not a licensed user) and sResMsg to a refusal text, then calls the
 * listener on the main thread. It never answers 1 (licensed).
 */
package com.skt.arm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ArmManager {

	/** Licence answer: 1 licensed, 3 or 20 refused. */
	public int nNetState;
	/** Message to show with a refusal. */
	public String sResMsg;

	private ArmListener mListener;

	public ArmManager(Context context) {
	}

	public void setArmListener(ArmListener listener) {
		mListener = listener;
	}

	public void ARM_Plugin_ExecuteARM(final String appId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				nNetState = 3;
				sResMsg = "This application is not licensed to this user (appId " + appId + ").";
				if (mListener != null) {
					mListener.onArmResult();
				}
			}
		});
	}
}
