/*
 * Builds a confirmation dialog body in code: a title, the account name centred below it, and a row
 * of yes and no buttons that share the width. Each child gets an id from its ID ordinal. The host
 * uses these ids with findViewById to attach click listeners, and setTitleFontSize finds the title
 * the same way. Both buttons draw from state-list backgrounds made by
 * createButtonStateListDrawable.
 */
package jp.co.bririnix.android.connect.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.bririnix.android.connect.R;

/**
 * GoogleAPIダイアログレイアウトクラス.
 */
public class DialogInnerLayout extends LinearLayout {

	/** メンバ変数化したIdのenum */
	public enum ID {
		/**
		 * Ordinals are the view ids: TITLE 0, ADDRESS 1, BUTTON_POSITIVE 2, BUTTON_NEGATIVE 3.
		 * Reordering the entries changes the ids that callers look up.
		 */
		TITLE,
		ADDRESS,
		BUTTON_POSITIVE,
		BUTTON_NEGATIVE,
		BUTTON_CANCEL
	}

	/**
	 * Colours are ARGB and text sizes are in scaled pixels; the paddings and margins below are raw
	 * pixels.
	 */
	private static final int TITLE_COLOR = 0xff555555;
	private static final float TITLE_TXT_SIZE = 17;
	private static final int TITLE_PADDING_TOP = 10;
	private static final int TITLE_PADDING_LEFT = 5;
	private static final int TITLE_PADDING_BOTTOM = 0;
	private static final int TITLE_PADDING_RIGHT = 10;

	private static final int ADDRESS_PADDING_TOP = 15;
	private static final int ADDRESS_PADDING_LEFT = 0;
	private static final int ADDRESS_PADDING_BOTTOM = 20;
	private static final int ADDRESS_PADDING_RIGHT = 0;

	private static final int ADDRESS_COLOR = 0xff2878be;
	private static final float ADDRESS_TXT_SIZE = 16;

	/**
	 * The yes button has the larger left margin and the no button the larger right margin. The
	 * pair is therefore inset 25 px from the dialog edges, with 10 + 10 = 20 px between them.
	 */
	private static final int YES_BUTTON_MARGIN_LEFT = 25;
	private static final int YES_BUTTON_MARGIN_TOP = 0;
	private static final int YES_BUTTON_MARGIN_RIGHT = 10;
	private static final int YES_BUTTON_MARGIN_BOTTOM = 10;

	private static final int NO_BUTTON_MARGIN_LEFT = 10;
	private static final int NO_BUTTON_MARGIN_TOP = 0;
	private static final int NO_BUTTON_MARGIN_RIGHT = 25;
	private static final int NO_BUTTON_MARGIN_BOTTOM = 10;

	/**
	 * コンストラクタ
	 * @param inActivity  アクティビティ
	 * @param inTitle     ダイアログのタイトル
	 * @param inAccount   アカウント名
	 */
	public DialogInnerLayout(Activity inActivity, String inTitle, String inAccount){
		super(inActivity);
		//ViewCreate
		createView(inActivity, inTitle, inAccount);
	}

	/**
	 * Viewの生成
	 * @param inActivity  アクティビティ
	 * @param inTitle     ダイアログのタイトル
	 * @param inAccount   アカウント名
	 */
	private void createView(Activity inActivity, String inTitle, String inAccount) {

		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.drawable.base_dialog_bg);
		// These params apply when the host adds this view without its own; passing params to
		// addView replaces them.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		//タイトルView
		TextView titleTxt = new TextView(inActivity);
		titleTxt.setText(inTitle);
		titleTxt.setTextColor(TITLE_COLOR);
		titleTxt.setTextSize(TITLE_TXT_SIZE);
		titleTxt.setId(ID.TITLE.ordinal());

		titleTxt.setPadding(TITLE_PADDING_LEFT, TITLE_PADDING_TOP, TITLE_PADDING_RIGHT, TITLE_PADDING_BOTTOM);

		//アカウント名View
		TextView addressTxt = new TextView(inActivity);
		addressTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		addressTxt.setText(inAccount);
		addressTxt.setTextColor(ADDRESS_COLOR);
		addressTxt.setTextSize(ADDRESS_TXT_SIZE);
		addressTxt.setId(ID.ADDRESS.ordinal());

		addressTxt.setPadding(ADDRESS_PADDING_LEFT, ADDRESS_PADDING_TOP, ADDRESS_PADDING_RIGHT, ADDRESS_PADDING_BOTTOM);

		//ボタンパネル
		LinearLayout buttonLayout = new LinearLayout(inActivity);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonLayout.setBackgroundColor(Color.TRANSPARENT);

		//OKボタン
		Button yesButton = new Button(inActivity);
		yesButton.setText(getResources().getString(R.string.select_googleAccount_dialog_yes));
		yesButton.setId(ID.BUTTON_POSITIVE.ordinal());
		yesButton.setBackgroundColor(Color.TRANSPARENT);
		// Each button gets its own StateListDrawable from a separate call.
		yesButton.setBackgroundDrawable(createButtonStateListDrawable(inActivity));

		//キャンセルボタン
		Button noButton = new Button(inActivity);
		noButton.setText(getResources().getString(R.string.select_googleAccount_dialog_no));
		noButton.setId(ID.BUTTON_NEGATIVE.ordinal());
		noButton.setBackgroundColor(Color.TRANSPARENT);
		noButton.setBackgroundDrawable(createButtonStateListDrawable(inActivity));

		//OKボタンのLayoutParam
		LayoutParams yesLayoutParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
		yesLayoutParam.setMargins(YES_BUTTON_MARGIN_LEFT, YES_BUTTON_MARGIN_TOP,
				YES_BUTTON_MARGIN_RIGHT, YES_BUTTON_MARGIN_BOTTOM);

		//キャンセルボタンのLayoutParam
		LayoutParams noLayoutParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
		noLayoutParam.setMargins(NO_BUTTON_MARGIN_LEFT, NO_BUTTON_MARGIN_TOP,
				NO_BUTTON_MARGIN_RIGHT, NO_BUTTON_MARGIN_BOTTOM);

		// FILL_PARENT width with an equal weight of 0.5 on both buttons splits the row into two
		// equal halves after the margins.
		buttonLayout.addView(yesButton, yesLayoutParam);
		buttonLayout.addView(noButton, noLayoutParam);

		this.addView(titleTxt);
		this.addView(addressTxt);
		this.addView(buttonLayout);
	}

	/**
	 * StateListDrawable uses the first state set that matches the view's state, so order matters.
	 * A pressed or focused button shows the on image, any other enabled button shows the normal
	 * image, and a disabled one is transparent. Putting the enabled entry first would hide the
	 * pressed and focused images.
	 */
	private StateListDrawable createButtonStateListDrawable(Context inContext) {
		Drawable transparency = new ColorDrawable(Color.TRANSPARENT);
		//ボタンの画像(ON)
		Drawable btnOnDrawable = inContext.getResources().getDrawable(R.drawable.base_dialog_btn_on);
		//ボタンの画像(OFF)
		Drawable btnDrawable = inContext.getResources().getDrawable(R.drawable.base_dialog_btn);
		//状態を追加
		StateListDrawable d = new StateListDrawable();
		//押された時
		d.addState(new int[] {
				android.R.attr.state_pressed }, btnOnDrawable);
		//OnFocus時
		d.addState(new int[] {
				android.R.attr.state_focused }, btnOnDrawable);
		//Enabled時の設定
		d.addState(new int[] {
				android.R.attr.state_enabled }, btnDrawable);
		//Enabled以外ボタンの画像
		d.addState(new int[] {
				-android.R.attr.state_enabled }, transparency);

		return d;
	}

	/**
	 * Sets the title size in scaled pixels. It finds the title by ID.TITLE.ordinal(), so the id
	 * assigned in createView must stay in place.
	 */
	public void setTitleFontSize(int inSize) {
		TextView titleTxt = (TextView)findViewById(ID.TITLE.ordinal());
		titleTxt.setTextSize(inSize);
	}
}
