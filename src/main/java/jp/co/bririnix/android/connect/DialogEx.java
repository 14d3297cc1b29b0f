/*
 * Keeps at most one app dialog on screen at a time, either an alert with one or two buttons or a
 * progress indicator. It records the user's answer in an int state that the caller polls through
 * getState. Each show method does nothing while any tracked dialog is showing, and sets state to
 * STATE_WAIT once shown. The listeners later set POSITIVE, NEGATIVE or CANCEL and clear the use
 * flag. clear dismisses everything and returns to STATE_NONE.
 */
package jp.co.bririnix.android.connect;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

public class DialogEx {
    /**
     * Holds one of the DIALOG_ID values and keeps the last answer until clear or the next show
     * replaces it.
     */
    private int state = DIALOG_ID.STATE_NONE;
    private android.app.AlertDialog alertDialog;
    private android.app.ProgressDialog progressDialog;
    private CustomProgressDialog customProgressDialog;
	/**
	 * Set by useDialog and cleared by any button, cancel, indicatorDialogClose or clear. It lets
	 * isShowing(false) report busy even when no dialog is on screen.
	 */
	private boolean mflgDialogUse = false;
	
    private Context context;
    
    /**
     * Time of the last show, read only by the web indicator's back handling.
     */
    private long dialogShowTime;

    public DialogEx(Context con){
    	context = con;
    	state = DIALOG_ID.STATE_NONE;
    	alertDialog = null;
    	progressDialog = null;
    	customProgressDialog = null;
    }
    public void useDialog(){
    	mflgDialogUse = true;
    }
    /**
     * With flg true this is the plain on-screen check; with flg false a pending useDialog also
     * counts. For example, useDialog then isShowing(false) returns true before anything is shown.
     */
    public boolean isShowing(boolean flg){
    	boolean ret = isShowing();
    	if(!flg){
    		if(mflgDialogUse){
    			ret = true;
    		}
    	}
    	
    	return ret;
    }
    /**
     * True if any of the three tracked dialogs is on screen. A dismissed dialog that is still
     * referenced counts as not showing.
     */
    private boolean isShowing()
    {
    	boolean ret = false;
    	
    	if ( alertDialog != null && alertDialog.isShowing() ) {
    		ret =  true;
    	}
    	if ( progressDialog != null && progressDialog.isShowing() ) {
    		ret = true;
    	}
    	if ( customProgressDialog != null && customProgressDialog.isShowing() ) {
    		ret = true;
    	}
    	
    	return ret;
    }
    
        
    /**
     * Dismisses the indicators but keeps their references and leaves state alone, so getState
     * still returns STATE_WAIT or the last answer.
     */
    public void indicatorDialogClose() {
    	if(progressDialog != null){
    		progressDialog.dismiss();
    	}
    	if(customProgressDialog != null){
    		customProgressDialog.dismiss();
    	}
    	
    	mflgDialogUse = false;
    }
    
    public void indicatorDialogShow(String message,boolean cancel) {
		
        // Checks only the dialogs on screen, not the use flag.
        if ( !isShowing() ) {
        	
            // Drop any previous indicator
            if ( progressDialog != null )  {
				// Old indicators are dropped so only the new one is tracked. An existing alert is
				// not touched, but the guard above means it is not on screen.
				progressDialog.dismiss();
				progressDialog = null;
			}
            if ( customProgressDialog != null )  {
            	customProgressDialog.dismiss();
            	customProgressDialog = null;
			}
            
            dialogShowTime = System.currentTimeMillis();
	        progressDialog = new android.app.ProgressDialog(context);
	        progressDialog.setMessage(message);
	        progressDialog.setCancelable(cancel);
	        // Only a cancelable dialog gets a listener, so back or an outside tap can set
	        // STATE_CANCEL.
	        if(cancel){
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
			            state = DIALOG_ID.STATE_CANCEL;
			        	mflgDialogUse = false;
						DebugLog.d("ichi_DEBUG","push button "+state);
					}
	        	});
	        }
            progressDialog.show();
            
            // An indicator has no answer other than cancel, so it stays at STATE_WAIT until
            // cancelled or cleared.
            state = DIALOG_ID.STATE_WAIT;
        }
    }
    /**
     * Same as the message version, but uses CustomProgressDialog with no message.
     */
    public void indicatorDialogShow(boolean cancel) {
    	
    	if ( !isShowing() ) {
    		
			if ( progressDialog != null )  {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if ( customProgressDialog != null )  {
				customProgressDialog.dismiss();
				customProgressDialog = null;
			}
			
    		dialogShowTime = System.currentTimeMillis();
	        customProgressDialog = new CustomProgressDialog(context);
	        customProgressDialog.setCancelable(cancel);
	        if(cancel){
	        	customProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
			            state = DIALOG_ID.STATE_CANCEL;
			        	mflgDialogUse = false;
						DebugLog.d("ichi_DEBUG","push button "+state);
					}
	        	});
	        }
	        customProgressDialog.show();
	        
	        state = DIALOG_ID.STATE_WAIT;
        }
    }
    
    // Indicator for web loading; back goes back in the web view once shown for more than 10 seconds
    public void webIndicatorDialogShow(final WebView webview) {
    	
    	if ( isShowing() == false ) {
    		
			if ( progressDialog != null )  {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if ( customProgressDialog != null )  {
				customProgressDialog.dismiss();
				customProgressDialog = null;
			}
			
    		dialogShowTime = System.currentTimeMillis();
	        // This method sets no cancel listener, so cancel() below leaves state at STATE_WAIT.
	        customProgressDialog = new CustomProgressDialog(context) {
	        	
	        	@Override
	        	public void onBackPressed() {
	        		
		        	long dialogCancelTime = System.currentTimeMillis();
		        	long showTime = dialogCancelTime - dialogShowTime;
		        	// Back is ignored for the first 10 seconds after show. A press at 12000 ms
		        	// stops loading, steps the web view back and cancels the dialog, while one at
		        	// 8000 ms does nothing.
		        	if ( 1000*10 < showTime ) {
						webview.stopLoading();
						webview.goBack();
	        			cancel();
	        		}
				}
	        	
	        };
	        customProgressDialog.show();
	        
	        state = DIALOG_ID.STATE_WAIT;
        }
    }
    public void okDialogShow(String message,String button_str,boolean cancel) 
    {
 
        if ( !isShowing() ) {
        	dialogShowTime = System.currentTimeMillis();
            android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(context);
            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(cancel);
            if(cancel){
            	dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
							            state = DIALOG_ID.STATE_CANCEL;
			        	mflgDialogUse = false;
						DebugLog.d("ichi_DEBUG","push button "+state);
					}
            	});
            }
            dialogBuilder.setPositiveButton(button_str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					            state = DIALOG_ID.STATE_POSITIVE;
	        	mflgDialogUse = false;
					DebugLog.d("ichi_DEBUG","push button "+state);
                }
            });
            // The old alert reference is replaced without being dismissed; the isShowing guard
            // means it is not on screen.
            alertDialog  =dialogBuilder.create();
                
            alertDialog.show();
            state = DIALOG_ID.STATE_WAIT;
        }
    }
    public void yesNoDialogShow(String message,String button_str_1,String button_str_2,boolean cancel) 
    {

        if ( !isShowing() ) {
        	dialogShowTime = System.currentTimeMillis();
            android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(context);
            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(cancel);
            if(cancel){
            	dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
							            state = DIALOG_ID.STATE_CANCEL;
			        	mflgDialogUse = false;
						DebugLog.d("ichi_DEBUG","push button "+state);
					}
            	});
            }
            dialogBuilder.setPositiveButton(button_str_1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					            state = DIALOG_ID.STATE_POSITIVE;
	        	mflgDialogUse = false;
					DebugLog.d("ichi_DEBUG","push button "+state);
                }
            });
            dialogBuilder.setNegativeButton(button_str_2, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					            // Only the yes/no dialog can produce STATE_NEGATIVE.
					            state = DIALOG_ID.STATE_NEGATIVE;
	        	mflgDialogUse = false;
					DebugLog.d("ichi_DEBUG","push button "+state);
                }
            });
            alertDialog  = dialogBuilder.create();
            alertDialog.show();
            state = DIALOG_ID.STATE_WAIT;
        }
    }
    
    // Message dialog whose positive button opens the point purchase screen
    public void pagingDialogShow(final BrowserActivity activity,String message,String button_str,boolean cancel)
    { 
    	if ( !isShowing() ) {
    		
        	dialogShowTime = System.currentTimeMillis();
            android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(context);
            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(cancel);
            if(cancel){
            	dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
							            state = DIALOG_ID.STATE_CANCEL;
			        	mflgDialogUse = false;
						DebugLog.d("awata_DEBUG","push button "+state);
					}
            	});
            }
            dialogBuilder.setPositiveButton(button_str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					state = DIALOG_ID.STATE_POSITIVE;
	        		mflgDialogUse = false;
	        		// Opens the purchase screen for the activity's app id after recording the
	        		// answer.
	        		activity.startPointPurchaseActivity( activity.getConnectAppId() );
					DebugLog.d("awata_DEBUG","push button "+state);
                }
            });
            alertDialog  =dialogBuilder.create();
                
            alertDialog.show();
            state = DIALOG_ID.STATE_WAIT;
        }
    }
    
    
    public int getState(){
        return state;
    }
    /**
     * Dismisses all tracked dialogs and drops them, returning state to STATE_NONE so the next poll
     * sees no pending answer.
     */
    public void clear(){
    	DebugLog.d("ichi_DEBUG","check DIALOG CLear alertDialog-> "+alertDialog +" progressDialog-> "+customProgressDialog);
        state = DIALOG_ID.STATE_NONE;
        if(alertDialog != null){
        	alertDialog.dismiss();
        }
        if(progressDialog != null){
        	progressDialog.dismiss();
        }
        if(customProgressDialog != null){
        	customProgressDialog.dismiss();
        }
        
        alertDialog = null;
        progressDialog = null;
        customProgressDialog = null;
        mflgDialogUse = false;
    }
    public void DebugCheck(){
    	DebugLog.d("ichi_DEBUG","check DIALOG alertDialog-> "+alertDialog +" progressDialog-> "+customProgressDialog);
    }
    /**
     * State codes read through getState; STATE_WAIT means a dialog is up and not yet answered.
     */
    public class DIALOG_ID{
        public static final int STATE_NONE     = 0;
        public static final int STATE_WAIT     = 1;
        public static final int STATE_POSITIVE = 2;
        public static final int STATE_NEGATIVE = 3;
        public static final int STATE_NEUTRAL  = 4;
        public static final int STATE_CANCEL  = 5;
    }
}
