/*
 * Shows a black view while a background thread polls every 50 ms until Appli's start flag is set
 * and the license is confirmed, then calls Appli.update once.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import jp.co.bririnix.android.connect.LicenseManager;

public class StartView
extends View
implements Runnable {
	private Thread thread;

	public StartView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		
		thread = new Thread(this);
		thread.start();
	}
	
	protected void ooDraw(Canvas canvas) {
	}

	public void destroy() {
		thread = null;
	}

	/* 起動可能かつライセンス確認済みになるまでポーリング */
	public void run() {
		while (thread != null) {
			LicenseManager lm = LicenseManager.getInstance();
			if (Appli.getActivity().m_startFlag && lm.isLicensed()) {
				// Clearing the thread first makes the loop exit after this pass.
				destroy();
				Appli.getActivity().update();
			}
			
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
		
	}
}
