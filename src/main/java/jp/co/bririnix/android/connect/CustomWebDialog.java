/*
 * Shows a web page in a square popup Dialog framed by a top image and a footer image with a close
 * button, and reports back through state the caller polls rather than through callbacks. The
 * constructor builds the whole view tree once. startPopup wraps that tree in a Dialog and loads
 * the URL, with both steps posted to the UI thread in order. Once the first page has finished
 * loading, a tapped link is not followed: it is stored and the state is switched, so the caller
 * sees it through getStatusPopup and getPopUpUrl. Messages the page sends through the script
 * interface queue up for pollWebViewMessage.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dialog that shows a web page inside a framed popup.
 */
public class CustomWebDialog {
	// Interface exposed to JavaScript
	private class JSInterface {
		/**
		 * Messages pushed from the page.
		 */
		public LinkedBlockingQueue<String> mMessageQueue =
			new LinkedBlockingQueue<String>();
		
		JSInterface() {	}
		
		/**
		 * Hands a message over to the queue.
		 * @param message message from the page
		 */
		public void pushMessage(String message) {
			// The page's scripts call this through the name registered in createWebView. The
			// unbounded queue lets these calls and pollWebViewMessage run on different threads
			// without extra locking.
			DebugLog.d("JSInterface", message);
			try {
				// put on an unbounded queue never waits for space, so the interrupt branch only
				// logs and the message is dropped.
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				DebugLog.d("JSInterface", "Queueing error - " + e.getMessage());
			}
		}
	}
	
	// Popup size relative to the shorter side of the display
	private final float POPUP_SIZE_RATIO = 0.9f;
	// Close button height relative to the footer height
	private final float BUTTON_SIZE_RATIO = 0.75f;
	
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;
	
	private Activity mActivity = null;
	private Dialog mWebDialog = null;
	/** Page load progress */
	private ProgressBar mProgress = null;
	private WebView mWebView = null;
	private JSInterface mJSInterface = null;
	/** URL shown in the popup */
	private String m_popupUrl = null;
	/** URL of the link tapped in the popup */
	private volatile String m_linkUrl = null;
	
	// Popup states
	private final int POPUP_STATE_NULL = 0;
	private final int POPUP_STATE_START = 1;
	private final int POPUP_STATE_VIEW = 2;
	private final int POPUP_STATE_END_WITH_START_WEBVIEW = 4;
	/**
	 * The web view callbacks write this while the caller reads it through getStatusPopup, and
	 * volatile keeps that read current. It goes START (built) to VIEW (shown) to
	 * END_WITH_START_WEBVIEW (link caught), then back to NULL on close.
	 */
	private volatile int mPopUpStatus = POPUP_STATE_NULL;

	/**
	 * Until the first page finishes, the initial load and its redirects pass through
	 * shouldOverrideUrlLoading without being caught. closeWebDialog clears it again.
	 */
	private volatile boolean mInitialLoad = false;
	
	/**
	 * Guards the one-time resize in onWindowFocusChanged, which can fire many times.
	 */
	private boolean finishedViewResize = false;
	/**
	 * When false, links are always followed inside the popup instead of being caught.
	 */
	private boolean mHitClose = true;
    /**
     * Constructor.
     * @param activity owning activity
     */
    public CustomWebDialog(Activity activity) {
    	mActivity = activity;
    	createWebView();
    	
    }

    /**
     * Same as the one-argument constructor, but lets the caller turn off link catching.
     */
    public CustomWebDialog(Activity activity, boolean hitClose) {
    	mActivity = activity;
    	mHitClose = hitClose;
    	createWebView();
    	
    }

    /**
     * Builds the web view and the dialog layout.
     */
    private FrameLayout webDialogInnerLayout;
    /**
     * Builds the view tree once per instance and keeps it in webDialogInnerLayout. Z order follows
     * addView order: the web view and progress bar sit under the frame images, then the
     * transparent blocker, with the close button on top.
     */
    private void createWebView(){
		//Layout
		webDialogInnerLayout = new FrameLayout(mActivity){
			/**
			 * Resizes the button and the web view once the frame sizes are known.
			 */
			@Override
			public void onWindowFocusChanged(boolean aHasWindowFocus){
				super.onWindowFocusChanged(aHasWindowFocus);
				
				// Sizes are only valid after layout, so the first focus change is used. For
				// example, a footer 720 px wide and 104 px high gives a web view margin of 9 px
				// and a button margin of 10 px.
				if(finishedViewResize == false){
					
					ImageView bottomRectView = (ImageView) findViewById(viewID.FOOTER.ordinal());
					
					int bottomHeight = bottomRectView.getHeight();
					int bottomWidth = bottomRectView.getWidth();
					
					int webViewMargin  	 		= (int) (bottomWidth * 0.0125F);

					int btnMargin 		 		= (int) (bottomWidth * 0.015F);
					
					
					Button closeBtn = (Button) findViewById(viewID.BUTTON.ordinal());
					
					int closeBtnHeight = closeBtn.getHeight();
					int closeBtnWidth = closeBtn.getWidth();
					
					// Scales the button so its height is three quarters of the footer's, keeping
					// its aspect. A 60 px button under a 104 px footer gives a ratio of 1.3, so 78
					// px.
					float resizeRatio = bottomHeight * BUTTON_SIZE_RATIO / closeBtnHeight;
					
					closeBtnHeight = (int) (closeBtnHeight * resizeRatio); 
					closeBtnWidth = (int) (closeBtnWidth * resizeRatio);
					
					FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
					
					// Centers the button in the footer space above btnMargin: (104 - 10 - 78) / 2
					// + 10 = 18 px. The value is clamped at zero when the button is taller than
					// that room.
					int btnBottomMargin = (bottomHeight - btnMargin - closeBtnHeight)/2 + btnMargin;
					if(btnBottomMargin < 0){btnBottomMargin = 0;}
					
					buttonParams.bottomMargin = btnBottomMargin;
					buttonParams.height       = closeBtnHeight;
					buttonParams.width        = closeBtnWidth;
					
					closeBtn.setLayoutParams(buttonParams);

					WebView webView = (WebView) findViewById(viewID.WEBVIEW.ordinal());
					
					FrameLayout.LayoutParams webViewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
					// Replaces the initial fixed margins with an even margin derived from the
					// footer width.
					webViewLayoutParams.leftMargin   = webViewMargin;
					webViewLayoutParams.topMargin    = webViewMargin;
					webViewLayoutParams.rightMargin  = webViewMargin;
					webViewLayoutParams.bottomMargin = webViewMargin;
					
					webView.setLayoutParams(webViewLayoutParams);
					
					finishedViewResize = true;
				}
			}
		};
		
		//Top
		ImageView topRectView = new ImageView(mActivity);
		topRectView.setBackgroundResource(R.drawable.popup_main);
		
		//Bottom
		ImageView bottomRectView = new ImageView(mActivity);
		bottomRectView.setId(viewID.FOOTER.ordinal());
		bottomRectView.setBackgroundResource(R.drawable.popup_footer);
		
		//WebView
		mWebView = new WebView(mActivity);
		mWebView.setBackgroundColor(Color.argb(255, 28, 16, 8));	
		
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(false);
		// Script must be on for the page to reach pushMessage through the interface below.
		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);
		
		mWebView. setVerticalScrollbarOverlay(true);
	
		mJSInterface = new JSInterface();
		// Pages reach JSInterface.pushMessage under this name.
		mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
		
		//WebViewClient
		mWebView.setWebViewClient(new WebViewClient() {
			/**
			 * Catches links tapped after the first page has loaded.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				boolean isOverrideUrlLoading = false;
				
				// A hit type above UNKNOWN_TYPE means the navigation came from something the user
				// touched, such as a link. Script or server redirects leave no hit result and load
				// normally.
				WebView.HitTestResult res = view.getHitTestResult();
				int hit = WebView.HitTestResult.UNKNOWN_TYPE;
				if(res != null){
					hit = res.getType();
					
				}
				// A link is caught only when catching is on and the first page has finished.
				// Returning true stops the web view from navigating and leaves the URL for
				// getPopUpUrl.
				if (mHitClose && mInitialLoad && hit > WebView.HitTestResult.UNKNOWN_TYPE) {
				m_linkUrl = url;
				mPopUpStatus = POPUP_STATE_END_WITH_START_WEBVIEW;
				DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_END_WITH_START_WEBVIEW" );
				
				isOverrideUrlLoading = true;

				}
				return isOverrideUrlLoading;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// From here on, touched links end the popup instead of loading.
				mInitialLoad = true;
			}
		});
		mWebView.setId(viewID.WEBVIEW.ordinal());
		
		//Progress Bar
		mProgress = new ProgressBar(mActivity, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView wview, int progress) {
				
				// Shown while loading and hidden again once progress reaches 100.
				if(progress < 100){
					mProgress.setVisibility(View.VISIBLE);
					mProgress.setProgress(progress);
				} else {
					mProgress.setVisibility(View.GONE);
				}
			}
		});
		
		// Close button
		Button btnClose = new Button(mActivity);
		 
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeWebDialog();
			}
		});
		btnClose.setBackgroundResource(R.drawable.popup_button_close);
		btnClose.setId(viewID.BUTTON.ordinal());
		
		// Transparent button over the footer that swallows taps
		Button dummyRectObject = new Button(mActivity);
		// Covers the footer image so taps there are consumed here rather than reaching the web
		// view that fills the frame beneath it. The close button is added after it and so stays on
		// top.
		dummyRectObject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DebugLog.d("Eko", "dummy Button Clicked.");
			}
		});
		// Resource id 0 clears the background, so the button is invisible.
		dummyRectObject.setBackgroundResource(0x00000000);

		FrameLayout.LayoutParams lpxProgress = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, 5,
				Gravity.CENTER_HORIZONTAL);
		
		lpxProgress.leftMargin   = 13;
		lpxProgress.rightMargin  = 13;
		lpxProgress.topMargin    = 11;
		
		FrameLayout.LayoutParams lpxWebView = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, 
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL);
		
		lpxWebView.bottomMargin = 5;
		lpxWebView.leftMargin   = 10;
		lpxWebView.rightMargin  = 10;
		lpxWebView.topMargin    = 11;

		// Frame image sizes follow the shorter side of the display
		WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// The frame is square and sized from the shorter display side so it fits either
		// orientation.
		int dispShortLength = Math.min(disp.getWidth(),disp.getHeight());
		
		int topImageWidth  = (int) (dispShortLength * POPUP_SIZE_RATIO);
		// Top and footer heights split the width 85.5 / 14.5 with rounding. An 800 px short side
		// gives width 720, top 616 and footer 104, together 720, which matches the square window
		// set in startPopup.
		int topImageHeight = (int) (topImageWidth * 0.855F + 0.5F);

		int bottomImageWidth  = (int)(dispShortLength * POPUP_SIZE_RATIO);
		int bottomImageHeight = (int)(topImageWidth * 0.145F + 0.5F);

		webDialogInnerLayout.addView(mWebView, lpxWebView);
		webDialogInnerLayout.addView(mProgress, lpxProgress);
		webDialogInnerLayout.addView(topRectView,
			new FrameLayout.LayoutParams(topImageWidth, topImageHeight, Gravity.TOP | Gravity.LEFT));
		webDialogInnerLayout.addView(bottomRectView,
			new FrameLayout.LayoutParams(bottomImageWidth, bottomImageHeight,
				Gravity.BOTTOM | Gravity.LEFT));
		webDialogInnerLayout.addView(dummyRectObject,
				new FrameLayout.LayoutParams(bottomImageWidth, bottomImageHeight,
					Gravity.BOTTOM | Gravity.LEFT));
		webDialogInnerLayout.addView(btnClose,
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		
		// START means built but not yet shown.
		mPopUpStatus = POPUP_STATE_START;
		DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_START" );	
    }

    /**
     * Loads a page into the popup.
     * @param url page to load
     */
    public void loadPopupUrl(String url) {
    	// Only a web view released by destroy fails this check. The load is posted because WebView
    	// must be used on the UI thread.
    	if (mWebView == null) {
    		DebugLog.e("Eko_loadPopupUrl", "mWebView has not been initialized.");
    		
    	} else {
    		m_popupUrl = url;
    		
    		// Post on UI thread
    		mActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				DebugLog.d("Eko_loadPopupUrl", "m_popupUrl = " + m_popupUrl);
    				mWebView.loadUrl(m_popupUrl); 
    			}
    		});
    	}
    }
    
    /**
     * Shows the popup.
     * @param url page to load
     */
    public void startPopup(String url, String appVer) {
    	// The Dialog is created lazily on the first call and reused afterwards.
    	if (mWebDialog == null) {
    		mActivity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			// A build posted by an earlier call may have run first.
        			if (mWebDialog != null) {
        				return;
        			}
        			// The back key is consumed, so back cannot dismiss the popup and
        			// closeWebDialog is the way out.
        			mWebDialog = new Dialog(mActivity, R.style.nolineDialog) {

						@Override
        				public boolean onKeyDown(int keyCode, KeyEvent event) {
						    if(keyCode == KeyEvent.KEYCODE_BACK) {
						    	DebugLog.d("CustomWebDialog", "invalid KEYCODE_BACK");
						        return true;
						    } else {
						        return super.onKeyDown(keyCode, event);
						    }
						}
        			};
    				// No Title Bar
    				mWebDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    				// The same layout instance serves the dialog for its whole life.
    				mWebDialog.setContentView(webDialogInnerLayout);
    				
    				// Get Display Params
    				WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
    				Display disp = wm.getDefaultDisplay();
    				int dispShortLength = Math.min(disp.getWidth(),disp.getHeight());
    				    				
    				WindowManager.LayoutParams lp = mWebDialog.getWindow().getAttributes(); 
    				// The window matches the frame computed in createWebView: a square of 0.9
    				// times the shorter display side.
    				lp.width = (int) (dispShortLength * POPUP_SIZE_RATIO); 
    				lp.height = (int) (dispShortLength * POPUP_SIZE_RATIO);								
    				mWebDialog.getWindow().setAttributes(lp);
        		}
        	});
    	}
		
		m_popupUrl = url;
		
		// Posted after the build runnable, so it runs second on the UI thread and normally finds
		// mWebDialog set.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebDialog == null) {
		    		DebugLog.e("Eko_startPopup", "mWebDialog initialize failed.");

				} else {
			        // Dismissing before show makes a repeated call restart the popup rather than
			        // stack it. The URL is read from the field at run time, so a later call made
			        // before this runs wins.
			        mWebDialog.dismiss();
			        mWebDialog.show();
					
					DebugLog.d("Eko_startPopup", "m_popupUrl = " + m_popupUrl);
					mWebView.loadUrl(m_popupUrl);
				
					mPopUpStatus = POPUP_STATE_VIEW;
					DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_VIEW" );
				}
			}
		});
    }
    
    /** 
     * Returns the popup state.
     * @return popup state
     */
    public int getStatusPopup() {
    	// With loadRequest false nothing is loaded. visibility true only posts a focus request
    	// when the web view is not currently visible.
    	updateWebView(m_popupUrl, false, true, mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
    		
    	return mPopUpStatus;
    }
    
    /** 
     * Closes the popup.
     */
    public void closeWebDialog() {
    	if (mWebDialog == null) {
    		DebugLog.d("Eko_closeWebDialog", "mWebDialog=null");
    	} else {
    		// Resets to NULL and clears mInitialLoad, so the next page must finish before links
    		// are caught again. m_linkUrl keeps the last caught link.
    		mWebDialog.dismiss();

			mPopUpStatus = POPUP_STATE_NULL;
			mInitialLoad = false;
			m_popupUrl = "";
			DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_END" );
    	}
    }
    
    /** 
     * Releases the web view.
     */
    public void destroy() {
    	// Detaching the clients before destroy stops their callbacks reaching this object. The
    	// null check makes a second call do nothing.
    	if (mWebView != null) {
    		mWebView.stopLoading();
    		mWebView.setWebChromeClient(null);
    		mWebView.setWebViewClient(null);
    		mActivity.unregisterForContextMenu(mWebView);
    		mWebView.destroy();
    		mWebView = null;
    	}
    }
    
	public String getPopUpUrl(){
		// Set only when shouldOverrideUrlLoading catches a tap, and null before the first catch.
		return m_linkUrl;
	}
    
    public void updateWebView(
		final String lastRequestedUrl,
		final boolean loadRequest,
		final boolean visibility,
		int leftMargin,
		int topMargin,
		int rightMargin,
		int bottomMargin)
    {
		// A load is posted only when one is asked for and a URL is given.
		if( (lastRequestedUrl != null) && loadRequest ) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DebugLog.d("Eko", "updateWebView():lastRequestedUrl = " + lastRequestedUrl);
					mWebView.loadUrl( lastRequestedUrl );
				}
			});
		}
		// Acts only when the wanted visibility differs from the web view's current one, and then
		// only requests focus when it should be visible. Nothing here hides the view.
		if( visibility != (mWebView.getVisibility() == View.VISIBLE) ) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(visibility){
						mWebView.requestFocus();
					}
				}
			});
		}
    }
    
    public String pollWebViewMessage() {
    	// Does not block: returns null when the page has sent nothing since the last poll,
    	// otherwise one message per call in arrival order.
    	String msg = mJSInterface.mMessageQueue.poll();
    	DebugLog.d("Eko", "pollWebViewMessage: msg = " + msg);
    	return msg;
    }
    
    /**
     * Ordinals serve as view ids (0, 1, 2), so the resize code can find the button, footer and web
     * view with findViewById.
     */
    private enum viewID {
    	BUTTON,	FOOTER,	WEBVIEW
    }
    
}
