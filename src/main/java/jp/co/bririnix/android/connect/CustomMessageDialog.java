/*
 * Builds a framed popup that shows a scrollable text message over the activity, with a close
 * button on a footer strip. The constructor assembles one FrameLayout. startPopup creates a Dialog
 * around that layout on the UI thread the first time, then sets the text and shows it, and
 * closeWebDialog dismisses it. When the layout first gains window focus, it sizes the close button
 * and the scroll view insets from the footer's measured size, and finishedViewResize keeps this to
 * one pass. mPopUpStatus tracks the popup state for getStatusPopup, and pollWebViewMessage reads
 * the internal handoff queue without blocking.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.SynchronousQueue;

/**
 * テキストメッセージを表示するダイアログの実装
 */
public class CustomMessageDialog {
	/**
	 * Fraction of the display's shorter side used for the dialog window and the frame images; for
	 * example, a 1080 px short side gives 972 px.
	 */
	private final float POPUP_SIZE_RATIO = 0.9f;

	// ポップアップステータス定数
	private final int POPUP_STATE_NULL = 0;
	/**
	 * Set at the end of createMessageView, so getStatusPopup returns this right after
	 * construction.
	 */
	private final int POPUP_STATE_START = 1;
	/**
	 * Set once the dialog has been shown, and reset to POPUP_STATE_NULL by closeWebDialog.
	 */
	private final int POPUP_STATE_VIEW = 2;

	private Activity mActivity = null;
	private Dialog mTextDialog;
	private String m_linkUrl = null;
	private int mPopUpStatus = POPUP_STATE_NULL;
	private FrameLayout dialogInnerLayout;
	/**
	 * Guards the focus-driven resize so it runs once, even though focus can change many times.
	 */
	private boolean finishedViewResize = false;
	private TextView mTextView;


	// 閉じるボタンの大きさは下部部材の高さに対する比率で拡縮する
	private final float BUTTON_SIZE_RATIO = 0.75f;
	/**
	 * Ordinals serve as view IDs (BUTTON 0, FOOTER 1, WEBVIEW 2, SCROLLVIEW 3, TEXTVIEW 4), so
	 * findViewById depends on this order and on each ordinal being distinct.
	 */
	private enum viewID{

		BUTTON,
		FOOTER,
		WEBVIEW,
        SCROLLVIEW,
		TEXTVIEW,
	}

	private JSInterface mJSInterface = new JSInterface();


	public CustomMessageDialog(Activity activity) {
		mActivity = activity;
		createMessageView();
	}

	//表示すべき矩形を構成する関数。単一の表示部分(View)を組み込んでいく
	private void createMessageView() {

		// Resizes in the focus callback because child widths and heights are only measured after
		// layout, so getHeight would return 0 earlier.
		dialogInnerLayout = new FrameLayout(mActivity) {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				if (!finishedViewResize) {
					// 下部部材の大きさの取得
					ImageView webFrameBottom = (ImageView) dialogInnerLayout.findViewById(viewID.FOOTER.ordinal());
					int webFrameBottomHeight = webFrameBottom.getHeight();
                    int webFrameBottomWidth = webFrameBottom.getWidth();
                    // Frame thicknesses are fixed fractions of the footer width; a 972 px footer
                    // gives 12 px sides and 14 px bottom.
                    int webFrameThickness = (int)(webFrameBottomWidth * 0.0125f);
                    int webFrameBottomThickness = (int)(webFrameBottomWidth * 0.015f);
					Button webFrameBottomButton = (Button) dialogInnerLayout.findViewById(viewID.BUTTON.ordinal());

					int webFrameBottomButtonHeight = webFrameBottomButton.getHeight();
					int webFrameBottomButtonWidth = webFrameBottomButton.getWidth();
					// 下部部材の高さを基準にボタンのサイズを拡縮
					float webFrameBottomButtonScale = webFrameBottomHeight * BUTTON_SIZE_RATIO / webFrameBottomButtonHeight;
					// Scales the button so its height becomes 75% of the footer; for example,
					// footer 141 and button 100x100 give scale 1.0575 and a 105x105 button.
					webFrameBottomButtonHeight = (int) (webFrameBottomButtonHeight * webFrameBottomButtonScale);
					webFrameBottomButtonWidth = (int) (webFrameBottomButtonWidth * webFrameBottomButtonScale);

					// ボタンにマージンをとって大きさの設定
					FrameLayout.LayoutParams webFrameBottomButtonParams = (FrameLayout.LayoutParams) webFrameBottomButton.getLayoutParams();
					// Centers the button in the footer space above the bottom edge thickness: (141
					// - 14 - 105) / 2 + 14 = 25.
					int bottomMargin = (webFrameBottomHeight - webFrameBottomThickness - webFrameBottomButtonHeight) / 2 + webFrameBottomThickness;
					// Clamps to 0 when the scaled button is taller than the footer minus its edge.
					if(bottomMargin < 0){ bottomMargin = 0;}
					// 下部部材とボタンの大きさを使って一番下から設定
					webFrameBottomButtonParams.bottomMargin = bottomMargin;
					webFrameBottomButtonParams.height = webFrameBottomButtonHeight;
					webFrameBottomButtonParams.width = webFrameBottomButtonWidth;
					webFrameBottomButton.setLayoutParams(webFrameBottomButtonParams);

                    ScrollView scrollView = (ScrollView)dialogInnerLayout.findViewById(viewID.SCROLLVIEW.ordinal());
                    FrameLayout.LayoutParams scrollLayout = (FrameLayout.LayoutParams)scrollView.getLayoutParams();
                    // Replaces the placeholder 10/11/5 margins from createMessageView with the
                    // computed frame thickness on every side.
                    scrollLayout.leftMargin = webFrameThickness;
                    scrollLayout.topMargin = webFrameThickness;
                    scrollLayout.rightMargin = webFrameThickness;
                    scrollLayout.bottomMargin = webFrameThickness;

                    scrollView.setLayoutParams(scrollLayout);
					finishedViewResize = true;
				}
			}
		};

		// ダイアログのメインビュー
		ImageView webFrameTop = new ImageView(mActivity);
		webFrameTop.setBackgroundResource(R.drawable.popup_main);

		// ダイアログの下部部材
		ImageView webFrameBottom = new ImageView(mActivity);
		webFrameBottom.setId(viewID.FOOTER.ordinal());
		webFrameBottom.setBackgroundResource(R.drawable.popup_footer);



        // スクロールビューを追加(テキスト用)
        ScrollView scrollView = new ScrollView(mActivity);

        mTextView = new TextView(mActivity);

        // startPopup finds the text view again by this ID before setting the message.
        mTextView.setId(viewID.TEXTVIEW.ordinal());
        scrollView.addView(mTextView);
        scrollView.setId(viewID.SCROLLVIEW.ordinal());
		// 閉じるボタンの追加
		Button closeButton = new Button(mActivity);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWebDialog();
			}
		});
		closeButton.setBackgroundResource(R.drawable.popup_button_close);
		closeButton.setId(viewID.BUTTON.ordinal());

		// 画面下部クリック処理。無効化用
		Button allButton = new Button(mActivity);
		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.d("Eko", "dummy Button Clicked.");
			}
		});
		// Resource 0 clears the background, so the button is invisible.
		allButton.setBackgroundResource(0);

		// スクロールビューのレイアウトパラメータ設定
		int margin = 5;
		int topMargin = 11;
		// Initial margins only; the first focus change overwrites them.
		FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
		scrollViewParams.bottomMargin = margin;
		scrollViewParams.leftMargin = 10;
		scrollViewParams.rightMargin = 10;
		scrollViewParams.topMargin = topMargin;

		// ダイアログ全体のサイズ設定(正方形になるようにしたい)
		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayShortSideLength = Math.min(display.getWidth(), display.getHeight());

		// メイン部材のImageViewの大きさを計算
		int webFrameTopWidth = (int) (displayShortSideLength * POPUP_SIZE_RATIO);
		// The 0.855 and 0.145 factors, each rounded with +0.5, add up to roughly the width, so the
		// frame is square; 972 gives a top of 831 and a footer of 141.
		int webFrameTopHeight = (int) (webFrameTopWidth * 0.855f + 0.5f);
		// 下部部材のImageViewの大きさを画像に沿って計算
		int webFrameBottomWidth = (int) (displayShortSideLength * POPUP_SIZE_RATIO);
		int webFrameBottomHeight = (int) (webFrameTopWidth * 0.145f + 0.5f);

		// 各ViewをダイアログViewに追加
		dialogInnerLayout.addView(scrollView, scrollViewParams);
		dialogInnerLayout.addView(webFrameTop, new FrameLayout.LayoutParams(webFrameTopWidth, webFrameTopHeight, Gravity.TOP | Gravity.LEFT));
		// 枠を作成
		dialogInnerLayout.addView(webFrameBottom, new FrameLayout.LayoutParams(webFrameBottomWidth, webFrameBottomHeight, Gravity.BOTTOM | Gravity.LEFT));
		// 透明なボタンを追加
		dialogInnerLayout.addView(allButton, new FrameLayout.LayoutParams(webFrameBottomWidth, webFrameBottomHeight, Gravity.BOTTOM | Gravity.LEFT));
		// 閉じるボタンを追加
		dialogInnerLayout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		// ポップアップを表示開始
		this.mPopUpStatus = POPUP_STATE_START;
		DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_START");
	}

	//ダイアログを開くメインの部分
	public void startPopup(final String str) {
		// Creation is posted to the UI thread; the show runnable below is posted after it, so the
		// dialog exists by the time that runnable runs.
		if (mTextDialog == null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A build posted by an earlier call may have run first.
					if (mTextDialog != null) {
						return;
					}
					// ダイアログの生成とレイアウトの設定
					mTextDialog = new Dialog(mActivity, R.style.nolineDialog) {
						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event) {
							boolean ret;

							// 「戻る」ボタンの無効化
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								DebugLog.d("CustomWebDialog", "invalid KEYCODE_BACK");
								ret = true;
							}
							else {
								ret = super.onKeyDown(keyCode, event);
							}
							return ret;
						}
					};
					mTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// The dialog is built once around the same layout and reused by later calls.
					mTextDialog.setContentView(dialogInnerLayout);

					WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					int displayShortSideLength = Math.min(display.getWidth(), display.getHeight());

					// ポップアップダイアログの大きさを正方形固定に(メインに沿って調整)
					WindowManager.LayoutParams layoutParams = mTextDialog.getWindow().getAttributes();
					// Window width and height both equal the frame width, which keeps the window
					// square.
					layoutParams.width = (int)(displayShortSideLength * POPUP_SIZE_RATIO);
					layoutParams.height = (int)(displayShortSideLength * POPUP_SIZE_RATIO);
					mTextDialog.getWindow().setAttributes(layoutParams);
				}
			});
		}

		//ダイアログの中身を表示
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mTextDialog == null) {
					DebugLog.e("Eko_startPopup", "mWebDialog initialize failed.");
				} 
				else {


					TextView textView = (TextView)dialogInnerLayout.findViewById(viewID.TEXTVIEW.ordinal());
					textView.setText(str);

					// ダイアログを表示
					mTextDialog.dismiss();
					mTextDialog.show();

					// ステータスを表示中に設定
					mPopUpStatus = POPUP_STATE_VIEW;
					DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_VIEW");
				}
			}
		});
	}

    public int getStatusPopup() {
		return mPopUpStatus;
	}

	/**
	 * WebDialogを閉じる。
	 */
	public void closeWebDialog() {
		// When the popup was never started, this only logs and leaves mPopUpStatus unchanged.
		if (mTextDialog == null) {
			DebugLog.d("Eko_closeWebDialog", "mWebDialog=null");

		} 
		else {

			// ダイアログを閉じる
			mTextDialog.dismiss();

			// ステータスを閉じた状態に設定
			mPopUpStatus = POPUP_STATE_NULL;
			DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_NULL");
		}
	}

	/**
	 * リンクURLを取得する
	 */
	public String getPopUpUrl() {
		return m_linkUrl;
	}


	/**
	 * SynchronousQueue has no capacity, so each message passes directly from a producer to a
	 * consumer.
	 */
	private class JSInterface {
		// メッセージを受け取るキュー
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

		public void pushMessage(String message) {
			DebugLog.d("JSInterface", message);
			try {
				// put blocks until another thread takes the message; if interrupted, the message
				// is dropped and the error is logged.
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				DebugLog.d("JSInterface", "Queueing error - " + e.getMessage());
			}
		}
	}

	// メッセージの取得
	public String pollWebViewMessage() {
		// poll returns a message only if a producer is currently blocked in put; otherwise it
		// returns null immediately.
		final String msg = mJSInterface.mMessageQueue.poll();

		DebugLog.d("Eko", "pollWebViewMessage: msg = " + msg);
		return msg;
	}
}
