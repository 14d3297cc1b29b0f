/*
 * Starts the game's browser screen and records its result: on creation it stores itself as the
 * static instance, sets the game top URL picked by UrlString.urlBase, and opens a browser activity
 * at the page chosen by update(). Lifecycle callbacks keep m_startFlag true while started or
 * resumed and false once paused, stopped or destroyed, and StartView polls that flag before
 * calling update. When the launched activity returns, onActivityResult hands the session id and
 * boot parameters to Eko and AppInfo, then finishes. setGreeReward separately sends an install
 * action.
 */
package jp.co.bririnix.eko_main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.eko_tw.R;

import net.gree.reward.sdk.GreeRewardAction;
import net.gree.reward.sdk.GreeRewardFactory;

/**
 * アプリ共通処理
 */
public class Appli
extends AppliActivity {
	/**
	 * mypageURL定義 (UrlString.urlBase で選択)
	 */
	private final static String[] GAME_TOP_URL = { "http://game.example/rpgk/index.php?branchId=Profile&leafId=MyPage", "",
													"http://game-dev.example/rpgk/index.php?bid=Profile&lid=MyPage" };

	/**
	 * インスタンス
	 */
	private static Appli m_instance = null;

	/**
	 * Read from StartView's polling thread through getActivity().
	 */
	public boolean m_startFlag = false;

	/**
	 * コンストラクタ
	 */
	public Appli() {
		super();
		// Each new instance overwrites the static reference, so getActivity returns the most
		// recently constructed Appli.
		m_instance = this;
	}

	/**
	 * イベント
	 */
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		DebugLog.d("Appli", "onCreate() start");
		m_startFlag = true;
		try {
			BrowserActivity.setStartedAppLog(false);
			// The index comes from UrlString.urlBase; an out-of-range value throws, is caught
			// below, and skips update().
			setUrlGameTop(GAME_TOP_URL[UrlString.urlBase]);
			update();
		} catch (Exception e) {
			DebugLog.d("Appli", "onCreate() error=" + e.toString());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		DebugLog.d("Appli", "onStart() start");
		m_startFlag = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.d("Appli", "onPause() start");
		m_startFlag = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugLog.d("Appli", "onStop() start");
		m_startFlag = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		DebugLog.d("Appli", "onRestart() start");
		m_startFlag = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.d("Appli", "onResume() start");
		m_startFlag = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.d("Appli", "onDestroy() start");
		m_startFlag = false;
	}

	/**
	 * Returns null until an Appli has been constructed.
	 */
	public static Appli getActivity() {
		return m_instance;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.d("Appli_onKeyDown", "start");
		boolean ret = true;
		switch (keyCode) {
		// Back finishes the Eko activity if one exists and returns false without calling super.
		case KeyEvent.KEYCODE_BACK:
			if (Eko.getInstance() != null) {
				Eko.getInstance().finish();
			}
			ret = false;
			break;
		
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Starts empty, so a null intent or missing extras leaves it empty and reaches the log
        // below.
        String connectSessionId = "";
        if (data != null) {
	        Bundle dataExtras = data.getExtras();
	        if (dataExtras != null) {
	            String bootParam = dataExtras.getString("connectBtoABootParams");
	            DebugLog.d("onActivityResult", "bootParam: " + bootParam);
	            // Runs only after bootParam has been read from the returned extras.
	            clearBootParams();
	
	            connectSessionId = dataExtras.getString("connectBtoASessionId");
	            DebugLog.d("onActivityResult", "connectSessionId=" + connectSessionId);
	            if (Eko.getInstance() != null) {
	                DebugLog.d("onActivityResult", "Eko.getInstatns()=" + Eko.getInstance());
	                // The AppInfo values are set only when an Eko instance exists; otherwise they
	                // keep whatever they held before.
	                Eko.getInstance().loadEncodedConnectAccount();
	                AppInfo.setConnectSessionId(connectSessionId);
	                AppInfo.setConnectAppId(getConnectAppId());
	                AppInfo.setEventPageUrl(bootParam);
	            } else {
	                Log.e("onActivityResult", "Eko.getInstatns()=" + Eko.getInstance());
	            }
	        }
        }
        if (connectSessionId == null || connectSessionId.length() == 0) {
            DebugLog.d("onActivityResult", "connectSessionId is empty");
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Finishes after every result, whatever the requestCode or resultCode.
        finish();
    }

	public void update() {
		try {
			String url = "";
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			// With no extras the connect top URL for getConnectAppId() is opened; with any extras
			// the EKO_URL value is used, and getString yields null if that key is absent.
			if (extras == null) {
				/* TOPページ */
				url = UrlString.getUrlConnectTop(getConnectAppId());
			} else {
				/* 指定ページ */
				url = extras.getString("EKO_URL");
			}
			startBrowserActivity(url);
		} catch (ActivityNotFoundException e) {
			DebugLog.d("Appli_update", e.toString());
		}
	}

	/**
	 * 何かIntentで指定したいならこれを使用。
	 * @return Intentにextrasがあればtrue
	 */
	public boolean isExtra() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		return (extras != null);
	}
	
	/**
	 * Greeリワード処理
	 * @param context リソース取得に使うコンテキスト
	 */
	public static void setGreeReward(Context context) {
		// Does nothing unless the real URL base is selected and ProjectConfig.ENABLE_GREE_REWARD
		// is set.
		if (UrlString.urlBase == UrlString.URL_BASE_REAL &&
			ProjectConfig.ENABLE_GREE_REWARD) {
			String greeCampaignId = null;
			try {
				GreeRewardAction greeRewardAction = GreeRewardFactory.getActionInstance(context);
				if(UrlString.urlBase == UrlString.URL_BASE_REAL){
					greeCampaignId = context.getString(R.string.gree_campaignId_real);
				}else{
					greeCampaignId = context.getString(R.string.gree_campaignId_dev);
				}
			    // If connect_app_id were "123", the scheme would be "connectappid123:".
			    String scheme = "connectappid" + context.getString(R.string.connect_app_id) + ":";
			    // A non-numeric campaign id makes parseInt throw, and the catch below logs that
			    // id.
			    greeRewardAction.sendAction(Integer.parseInt(greeCampaignId), "install", 0, scheme);
			    DebugLog.d("GreeReward", "Success! campaignId=" + greeCampaignId + ":scheme=" + scheme);
			} catch (Exception e) {
				DebugLog.e("GreeReward", "error:" + e.toString());
				DebugLog.e("GreeReward", "greeCampaignId=" + greeCampaignId);
			}
		}
	}
}
