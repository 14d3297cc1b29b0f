/*
 * Builds the account-selection screen entirely in code. The screen is a column with a tiled
 * background, a title bar, and a white framed panel. The panel holds an icon header, a dotted
 * separator, the account ListView, another separator and an HTML footer. The constructor does all
 * construction through createView, which combines the views from the two factory methods. Callers
 * reach the list through findViewById with ID.ACCOUNT_LIST.ordinal(), which is 0, and must attach
 * their own adapter.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.bririnix.android.connect.R;

/**
 *  GoogleAPIレイアウトクラス.
 */
public class AccountActivityLayout extends LinearLayout {

	/**
	 * Ordinals serve as view ids; ACCOUNT_LIST is the only entry, so the list's id is 0.
	 */
	public enum ID {
		ACCOUNT_LIST
	}

	/**
	 * Colours are ARGB: opaque white for the title and dark grey for header and footer text. Sizes
	 * go to TextView.setTextSize(float), so they are in scaled pixels.
	 */
	private static final int TITLE_TXT_COLOR = 0xffffffff;
	private static final int CONTENT_TXT_COLOR = 0xff333333;
	private static final float TITLE_TXT_SIZE = 18;
	private static final float HEADER_TXT_SIZE = 16;
	private static final float FOOTER_TXT_SIZE = 14;

	/**
	 * Margins and paddings below are passed to setMargins and setPadding, which take raw pixels,
	 * so they do not scale with screen density.
	 */
	private static final int CONTENT_MARGIN_TOP = 5;
	private static final int CONTENT_MARGIN_LEFT = 0;
	private static final int CONTENT_MARGIN_BOTTOM = 5;
	private static final int CONTENT_MARGIN_RIGHT = 0;

	private static final int TITLE_PADDING_TOP = 0;
	private static final int TITLE_PADDING_LEFT = 0;
	private static final int TITLE_PADDING_BOTTOM = 5;
	private static final int TITLE_PADDING_RIGHT = 0;

	private static final int HEADER_PADDING_TOP = 10;
	private static final int HEADER_PADDING_LEFT = 0;
	private static final int HEADER_PADDING_BOTTOM = 0;
	private static final int HEADER_PADDING_RIGHT = 0;

	private static final int FOOTER_PADDING_TOP = 0;
	private static final int FOOTER_PADDING_LEFT = 5;
	private static final int FOOTER_PADDING_BOTTOM = 10;
	private static final int FOOTER_PADDING_RIGHT = 0;

	/**
	 * コンストラクタ
	 * @param inContext  コンテキスト
	 */
	public AccountActivityLayout(Context inContext) {
		super(inContext);
		//ViewCreate
		createView(inContext);
	}

	/**
	 * Viewの生成
	 * @param inContext  コンテキスト
	 */
	private void createView(Context inContext) {

		// HORIZONTAL is 0 and VERTICAL is 1, so the OR gives 1 and the layout is vertical, with
		// the title above the content.
		this.setOrientation(HORIZONTAL | VERTICAL);

		//背景
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.base_bg);
		// The resource must be a BitmapDrawable for the cast above to succeed. REPEAT on both axes
		// tiles the image instead of stretching it.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		this.setBackgroundDrawable(bg);

		//タイトルView
		TextView titleTxt = createTitleView(inContext);
		//コンテントView
		LinearLayout contentLayout = createContentLayout(inContext);

		//コンテントのLayoutParam
		LayoutParams contentLayoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLayoutParam.setMargins(CONTENT_MARGIN_LEFT, CONTENT_MARGIN_TOP,
				CONTENT_MARGIN_RIGHT, CONTENT_MARGIN_BOTTOM);

		//タイトルをAdd
		this.addView(titleTxt);
		//コンテントをAdd
		this.addView(contentLayout, contentLayoutParam);
	}

	/** タイトルTextViewを生成 */
	private TextView createTitleView(Context inContext) {
		// The title spans the full width, with centred white text over its own background and 5 px
		// of padding under the text.
		TextView titleTxt = new TextView(inContext);
		titleTxt.setText(getResources().getString(R.string.select_googleAccount_title));
		titleTxt.setTextSize(TITLE_TXT_SIZE);
		titleTxt.setTextColor(TITLE_TXT_COLOR);
		titleTxt.setPadding(TITLE_PADDING_LEFT, TITLE_PADDING_TOP,
				TITLE_PADDING_RIGHT, TITLE_PADDING_BOTTOM);
		titleTxt.setGravity(Gravity.CENTER);
		//タイトルの背景
		titleTxt.setBackgroundResource(R.drawable.account_title_bg);

		//タイトルのLayoutParam
		LayoutParams titleLayoutParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleTxt.setLayoutParams(titleLayoutParam);

		return titleTxt;
	}

	/** コンテントのViewを生成 */
	private LinearLayout createContentLayout(Context inContext) {

		//コンテント縦方向
		LinearLayout contentLayout = new LinearLayout(inContext);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		//背景
		contentLayout.setBackgroundResource(R.drawable.base_frame_white);

		//ヘッダー横方向
		LinearLayout headerLayout = new LinearLayout(inContext);
		// The header row keeps LinearLayout's default horizontal orientation, so the icon sits
		// left of the message, both vertically centred, 10 px below the panel top.
		headerLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		headerLayout.setPadding(HEADER_PADDING_LEFT, HEADER_PADDING_TOP,
				HEADER_PADDING_RIGHT, HEADER_PADDING_BOTTOM);

		//ヘッダーのアイコンImage
		ImageView headerImage = new ImageView(inContext);
		headerImage.setImageDrawable(getResources().getDrawable(R.drawable.account_title_icon));
		headerImage.setScaleType(ImageView.ScaleType.CENTER);

		//ヘッダーのテキスト
		TextView headerTxt = new TextView(inContext);
		headerTxt.setText(getResources().getString(R.string.dialog_select_account_msg));
		headerTxt.setTextSize(HEADER_TXT_SIZE);
		headerTxt.setTextColor(CONTENT_TXT_COLOR);

		headerLayout.addView(headerImage);
		headerLayout.addView(headerTxt);

		//Accountリスト
		ListView accountListView = new ListView(inContext);
		// This id is how callers find the list to attach an adapter and listeners.
		accountListView.setId(ID.ACCOUNT_LIST.ordinal());

		// Weight 1 lets the list take any spare height in the panel column while the header,
		// separators and footer keep their wrapped sizes.
		LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		accountListView.setLayoutParams(linearParam);

		// With fading edges, the scrolling cache and the divider all turned off, rows scroll
		// without fade effects or separator lines.
		accountListView.setFadingEdgeLength(0);
		accountListView.setScrollingCacheEnabled(false);
		//区切り線を無くす
		accountListView.setDivider(null);

		//フッターのテキスト
		TextView footerTxt = new TextView(inContext);
		footerTxt.setGravity(Gravity.LEFT);
		footerTxt.setTextSize(FOOTER_TXT_SIZE);
		footerTxt.setTextColor(CONTENT_TXT_COLOR);
		footerTxt.setPadding(FOOTER_PADDING_LEFT, FOOTER_PADDING_TOP,
				FOOTER_PADDING_RIGHT, FOOTER_PADDING_BOTTOM);

		//フッターに2行をセットする
		String footerStrContent1 = getResources().getString(R.string.select_googleAccount_footer_content1);
		String footerStrContent2 = getResources().getString(R.string.select_googleAccount_footer_content2);

		// The template is formatted with the first string, then the second is added after <br>.
		// Html.fromHtml turns <br> into a line break, so the footer shows two lines. Both strings
		// are inserted unescaped, so any markup in them is also interpreted.
		String footerString = String.format(inContext.getText(R.string.select_googleAccount_footer).toString(), footerStrContent1);
		footerString += "<br>" + footerStrContent2;
		footerTxt.setText(Html.fromHtml(footerString));

		LayoutParams footerLayoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		contentLayout.addView(headerLayout);
		contentLayout.addView(createDotLineView(inContext));
		contentLayout.addView(accountListView);
		contentLayout.addView(createDotLineView(inContext));
		contentLayout.addView(footerTxt, footerLayoutParam);

		return contentLayout;
	}

	/**
	 * The separator is an empty TextView whose only content is the dot_line background. A new one
	 * is made for each use, because a view can have only one parent.
	 */
	private TextView createDotLineView(Context inContext) {
		TextView txt = new TextView(inContext);
		txt.setBackgroundResource(R.drawable.dot_line);
		return txt;
	}

	/**
	 * These read the default display's size in pixels through WindowManager.
	 */
	private int getWindowHeight(Context inContext) {
		 WindowManager wm = (WindowManager) inContext.getSystemService(Context.WINDOW_SERVICE);
		 Display disp = wm.getDefaultDisplay();
		 return disp.getHeight();
	}

	private int getWindowWidth(Context inContext) {
		 WindowManager wm = (WindowManager) inContext.getSystemService(Context.WINDOW_SERVICE);
		 Display disp = wm.getDefaultDisplay();
		 return disp.getWidth();
	}
}
