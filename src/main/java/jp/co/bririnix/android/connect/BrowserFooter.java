/*
 * Builds and refreshes the six-button footer of the hosting BrowserActivity. httpConnection posts
 * the current URL, session id, max character level and login count to a footer endpoint. A Base64
 * JSON reply is turned by json2linkUrl into iconLinkURL (slot 0 is def, then six button URLs), and
 * it also overwrites iconLinkImg and iconLinkMark. setFooter then runs setIconLinkButton, which
 * gives each button an enabled or locked image, wires clicks and draws badges through setBadge.
 * setCookie separately writes a webfoot cookie of 0 or 1, and one failed request is retried before
 * the footer is built from the data already held.
 */
package jp.co.bririnix.android.connect;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONObject;

/**
 * Webブラウザのフッタービュー
 * （BrowserActivityで使用）
 *
 */
class BrowserFooter implements View.OnClickListener {
	
	// フッターボタン数
	private static int FOOTER_MAX = 6;

	// フッターアイコンのイメージ番号
	private static final int FOOTER_IMG_ERROR = 0;
	/**
	 * Image numbers are row indexes into imgIDList in setIconLinkButton, so this order must match
	 * that table; server numbers of 101 and above are first reduced by 100, e.g. 101 becomes 1
	 * (game).
	 */
	private static final int FOOTER_IMG_GAME = FOOTER_IMG_ERROR+1;
	private static final int FOOTER_IMG_MYPAGE = FOOTER_IMG_ERROR+2;
	private static final int FOOTER_IMG_SHOP = FOOTER_IMG_ERROR+3;
	private static final int FOOTER_IMG_GACHA = FOOTER_IMG_ERROR+4;
	private static final int FOOTER_IMG_COLLECTION = FOOTER_IMG_ERROR+5;
	private static final int FOOTER_IMG_DIARY = FOOTER_IMG_ERROR+6;
	private static final int FOOTER_IMG_DUMMY = FOOTER_IMG_ERROR+7;
	private static final int FOOTER_IMG_EVENT = FOOTER_IMG_ERROR+8;

	// 数字マークの範囲
	private static final int FOOTER_MARK_NUMBER_MIN = 1;
	/**
	 * Marks from 1 to 99 draw as digits: 1 to 9 use a narrow base and one digit, and 10 to 99 use
	 * a wider base with a tens and a ones digit.
	 */
	private static final int FOOTER_MARK_NUMBER_MAX = 99;
	
	// 特殊マーク
	private static final int FOOTER_MARK_MASK_SPECIAL = 0x8000;
	
	/** 特殊マーク：!マーク **/
	private static final int FOOTER_MARK_SP_EXCLAMATION = FOOTER_MARK_MASK_SPECIAL+0;
	
	/** 特殊マーク：NEWマーク */
	private static final int FOOTER_MARK_SP_NEW = FOOTER_MARK_MASK_SPECIAL+1;
	
	/** 特殊マーク：EVENTマーク */
	private static final int FOOTER_MARK_SP_EVENT = FOOTER_MARK_MASK_SPECIAL+2;

	/** 特殊マーク：UPDATEマーク */
	private static final int FOOTER_MARK_SP_UPDATE = FOOTER_MARK_MASK_SPECIAL+3;

	/** 特殊マーク：FEVERマーク */
	private static final int FOOTER_MARK_SP_FEVER = FOOTER_MARK_MASK_SPECIAL+4;

	/** 上記以外のマーク（マークなし） */
	private static final int FOOTER_MARK_NONE = 0;
	
	/** サーバから取得したフッターのリンクURL（[0]はdef） */ 
	private String[] iconLinkURL;
	
	/** アプリ側で持っているフッターのイメージ番号 */
	private int[] iconLinkImg;
	
	/** 過去に持っていたフッターのイメージ番号 */
	private int[] pastIconLinkImg;
	
	/** ボタン有効ならtrue(表示用) */
	private boolean isButtonEnable;

	/** trueならフッター非表示 */
	private boolean isNoneLinkURL;

	/** フッター数字マーク */
	private int[] iconLinkMark;

	/** 親Activity **/
	private BrowserActivity activity;
	
	/** アプリ側でのフッター表示を有効にするかのフラグ */
	private int webJsOff;
	
	/** フッターの表示倍率 */
	public float m_footerRate;

	/**
	 * URL last passed to httpConnection.
	 */
	private String currentURL;

	/**
	 * Counts failed footer requests so that onPostFailed retries only once before giving up.
	 */
	private int connectionFailedCount;
	
	/**
	 * コンストラクタ
	 * @param inActivity
	 */
	public BrowserFooter(BrowserActivity inActivity) {
		// webJsOff mirrors ProjectConfig.ENABLE_APPLICATION_FOOTER: 1 lets setFooter build
		// buttons, and setCookie sends it to the page as webfoot.
		activity = inActivity;

		//アプリ側でのフッター表示を有効にするかのフラグ
		if(ProjectConfig.ENABLE_APPLICATION_FOOTER) {
			// フッター　（ON）
			webJsOff = 1;
		}else{
			// フッター　（OFF）
			webJsOff = 0;
		}
		// Stays null until a server reply is parsed; setFooter skips button setup while it is
		// null.
		iconLinkURL = null;
		
		//アプリ側で持っているイメージ番号の初期値
		iconLinkImg = new int[FOOTER_MAX];
		//ゲームトップ
		iconLinkImg[0] = FOOTER_IMG_GAME;
		//マイページ
		iconLinkImg[1] = FOOTER_IMG_MYPAGE;
		//ショップ
		iconLinkImg[2] = FOOTER_IMG_SHOP;
		//ガチャ
		iconLinkImg[3] = FOOTER_IMG_GACHA;
		//イベント
		iconLinkImg[4] = FOOTER_IMG_EVENT;
		//日記
		iconLinkImg[5] = FOOTER_IMG_DIARY;

		// 過去に表示していたフッター
		pastIconLinkImg = new int[FOOTER_MAX];
		// 数字マーク表示
		iconLinkMark = new int[FOOTER_MAX];
		//過去に持っていたイメージ番号の初期値
		for (int i=0; i<FOOTER_MAX; i++ ) {
			// The default images also seed pastIconLinkImg, and every badge starts with no mark.
			pastIconLinkImg[i] = iconLinkImg[i];
			iconLinkMark[i] = FOOTER_MARK_NONE;
		}
		isNoneLinkURL = false;
		currentURL = null;
		connectionFailedCount = 0;
		isButtonEnable = false;
		// m_footerRate scales every badge size in setBadge, e.g. at 1.5 a 32 px badge becomes 48
		// px.
		m_footerRate = 1.0f;
	}

	/**
	 * 有効なリンクURLであるか判定する
	 * 
	 * @return
	 */
	private boolean isLinkURL(int inLinkUrlNum) {
		// A null array or an index past its end counts as no URL; the String overload then applies
		// the same validity rule to both cases.
		boolean isLinkUrl = false;
		
		String linkURL = null;
		if (iconLinkURL == null) {
			;
		} else if (iconLinkURL.length <= inLinkUrlNum) {
			;	//配列範囲外
		} else {
			linkURL = iconLinkURL[inLinkUrlNum];
		}
		isLinkUrl = isLinkURL(linkURL);

		return isLinkUrl;
	}

	/**
	 * 有効なリンクURLであるか判定する
	 */
	private boolean isLinkURL(String linkURL) {
		boolean isEnable = false;
		if (linkURL != null) {
			// Empty text and the literal texts null or NULL (only these two spellings) count as no
			// link, so a slot the server sends as "null" stays disabled.
			if (!linkURL.equals("") && !linkURL.equals("null") && !linkURL.equals("NULL")) {
				isEnable = true;
			}
		}
		return isEnable;
	}

	@Override
	public void onClick(View v) {
		DebugLog.d("Footer", "●onClick");
		// A click loads a page only when setIconLinkButton marked the button enabled and its URL
		// still passes isLinkURL; loading goes through activity.loadUrlWithConnectAppId.
		if( v instanceof IconLinkButton ) {
			IconLinkButton b = (IconLinkButton)v;
			if( b.isEnable && isLinkURL(b.linkURL)) {
				DebugLog.d("Footer", "ClickURL="+b.linkURL);
				activity.loadUrlWithConnectAppId(b.linkURL);
			}
		}
	}

	/**
	 * 点滅表示
	 */
	private void startFlashingAnimation(ImageView imageView){
		// Fades from opaque to transparent over 1000 ms and restarts 15 more times, so the badge
		// blinks for about 16 seconds.
		final Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(1000);
	    anim.setFillBefore(true);
	    anim.setRepeatMode(Animation.RESTART);
	    final int REPEAT = 15;
	    anim.setRepeatCount(REPEAT);
	    imageView.startAnimation(anim);
	}
	
	/**
	 * 点滅表示なし
	 */
	private void startNoneAnimation(ImageView imageView){
		
		// An alpha of 1.0 to 1.0 replaces any running animation on the view, so a badge that was
		// blinking stops when it is reused for a steady mark.
		final Animation anim = new AlphaAnimation(1.0f, 1.0f);
	    imageView.startAnimation(anim);
	}

	/** フッター数字マーク設定 */
	private void setBadge(int[] badgeID, int inMarkNum, int footerID) {
		// badge1 holds the base or special icon, badge2 the ones digit and badge3 the tens digit;
		// all three are hidden first so an earlier mark does not stay on screen.
		ImageView badge1 = (ImageView) activity.findViewById(badgeID[0]);
		ImageView badge2 = (ImageView) activity.findViewById(badgeID[1]);
		ImageView badge3 = (ImageView) activity.findViewById(badgeID[2]);
		badge1.setPadding(0, 1, 1, 0);
		badge2.setPadding(0, 1, 1, 0);
		badge3.setPadding(0, 1, 1, 0);
		
		badge1.setVisibility(View.GONE);
		badge2.setVisibility(View.GONE);
		badge3.setVisibility(View.GONE);
		
		// Zero draws nothing. A value with bit 0x8000 set is a special mark. Values from 1 to 99
		// draw digits, and any other value such as 100 draws nothing.
		if (inMarkNum == FOOTER_MARK_NONE) {
			//マークを描画しない
		} else if ((inMarkNum & FOOTER_MARK_MASK_SPECIAL) != 0) {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)badge1.getLayoutParams();
			// Special marks must match exactly; any other value with the bit set, including
			// FOOTER_MARK_SP_FEVER, reaches the default branch and returns with all badges hidden.
			switch (inMarkNum) {
			case FOOTER_MARK_SP_EXCLAMATION:
				badge1.setImageResource(R.drawable.icon_alert);
				params.width = (int) (32*m_footerRate);
				params.height = (int) (32*m_footerRate);
				startFlashingAnimation(badge1);
				break;
			case FOOTER_MARK_SP_NEW:
				badge1.setImageResource(R.drawable.icon_new);
				params.width = (int) (48*m_footerRate);
				params.height = (int) (32*m_footerRate);
				badge1.setPadding(0, 2, 1, 0);
				startNoneAnimation(badge1);
				break;
			case FOOTER_MARK_SP_EVENT:
				badge1.setImageResource(R.drawable.icon_event);
				params.width = (int) (60*m_footerRate);
				params.height = (int) (32*m_footerRate);
				badge1.setPadding(0, 2, 1, 0);
				startNoneAnimation(badge1);
				break;
			// UPDATE changes only the image and padding, so badge1 keeps whatever width and height
			// its layout params already held.
			case FOOTER_MARK_SP_UPDATE:
				badge1.setImageResource(R.drawable.icon_update);
				badge1.setPadding(0, 2, 1, 0);
				startNoneAnimation(badge1);
				break;
			default:
				return;
			}
			// The params edited in the switch are applied once here, for whichever special mark
			// was chosen.
			badge1.setLayoutParams(params);
			badge1.setVisibility(View.VISIBLE);
			badge1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
		} else if (FOOTER_MARK_NUMBER_MIN <= inMarkNum && inMarkNum <= FOOTER_MARK_NUMBER_MAX) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)badge1.getLayoutParams();
			
			int num10 = 0;
			int num1 = 0;
			// E.g. 7 gives num1=7 on the 32-wide base; 42 gives num10=4 and num1=2 on the 42-wide
			// base.
			if (inMarkNum < 10) {
				num1 = inMarkNum;
				badge1.setImageResource(R.drawable.icon_base01);
				params.width = (int) (32*m_footerRate);
				params.height = (int) (32*m_footerRate);
			} else {
				num10 = inMarkNum/10;
				num1 = inMarkNum%10;
				badge1.setImageResource(R.drawable.icon_base02);
				params.width = (int) (42*m_footerRate);
				params.height = (int) (32*m_footerRate);
			}
			startNoneAnimation(badge1);
			badge1.setLayoutParams(params);
			badge1.setVisibility(View.VISIBLE);
			badge1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			
			// The ones digit always shows on badge2, including 0 for values like 10 or 20.
			switch (num1) {
			case 0:
				badge2.setImageResource(R.drawable.icon_0);
				break;
			case 1:
				badge2.setImageResource(R.drawable.icon_1);
				break;
			case 2:
				badge2.setImageResource(R.drawable.icon_2);
				break;
			case 3:
				badge2.setImageResource(R.drawable.icon_3);
				break;
			case 4:
				badge2.setImageResource(R.drawable.icon_4);
				break;
			case 5:
				badge2.setImageResource(R.drawable.icon_5);
				break;
			case 6:
				badge2.setImageResource(R.drawable.icon_6);
				break;
			case 7:
				badge2.setImageResource(R.drawable.icon_7);
				break;
			case 8:
				badge2.setImageResource(R.drawable.icon_8);
				break;
			case 9:
				badge2.setImageResource(R.drawable.icon_9);
				break;
			}
			startNoneAnimation(badge2);
			params = (RelativeLayout.LayoutParams)badge2.getLayoutParams();
			params.width = (int) (32*m_footerRate);
			params.height = (int) (32*m_footerRate);
			badge2.setLayoutParams(params);
			badge2.setVisibility(View.VISIBLE);
			badge2.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// The tens digit appears only for two-digit values and gets a right margin of 12
			// scaled pixels, e.g. 12 px at rate 1.0.
			if (inMarkNum >= 10) {
				switch (num10) {
				case 0:
					badge3.setImageResource(R.drawable.icon_0);
					break;
				case 1:
					badge3.setImageResource(R.drawable.icon_1);
					break;
				case 2:
					badge3.setImageResource(R.drawable.icon_2);
					break;
				case 3:
					badge3.setImageResource(R.drawable.icon_3);
					break;
				case 4:
					badge3.setImageResource(R.drawable.icon_4);
					break;
				case 5:
					badge3.setImageResource(R.drawable.icon_5);
					break;
				case 6:
					badge3.setImageResource(R.drawable.icon_6);
					break;
				case 7:
					badge3.setImageResource(R.drawable.icon_7);
					break;
				case 8:
					badge3.setImageResource(R.drawable.icon_8);
					break;
				case 9:
					badge3.setImageResource(R.drawable.icon_9);
					break;
				}
				startNoneAnimation(badge3);
				params = (RelativeLayout.LayoutParams)badge3.getLayoutParams();
				params.width = (int) (32*m_footerRate);
				params.height = (int) (32*m_footerRate);
				params.setMargins(0, 0, (int) (12*m_footerRate), 0);
				badge3.setLayoutParams(params);
				badge3.setVisibility(View.VISIBLE);
				badge3.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		} else {
			//マークを描画しない
		}
	}

	/**
	 * フッターボタンのViewを設定する。
	 * @return 有効ボタンがある時にtrue
	 */
	private boolean setIconLinkButton() {
		
		// イメージリソースIDのリスト
		// id_enable, id_disable
		int imgIDList[][] = {
				{ R.drawable.button_error, R.drawable.subiconlink_error_lock },		// ERROR
				{ R.drawable.button_game, R.drawable.subiconlink_101_lock },
				{ R.drawable.button_mypage, R.drawable.subiconlink_102_lock },
				{ R.drawable.button_shop, R.drawable.subiconlink_103_lock },
				{ R.drawable.button_gacha, R.drawable.subiconlink_104_lock },
				{ R.drawable.button_collection, R.drawable.subiconlink_105_lock },
				{ R.drawable.button_diary, R.drawable.subiconlink_106_lock },
				{ R.drawable.button_error, R.drawable.subiconlink_error_lock },	// DUMMY(error)
				{ R.drawable.button_event, R.drawable.subiconlink_108_lock },
		};
		
		// リソースIDのリスト
		int[] buttonIDList = new int[] {
				R.id.footerButton1,
				R.id.footerButton2,
				R.id.footerButton3,
				R.id.footerButton4,
				R.id.footerButton5,
				R.id.footerButton6,
		};
		// Rows follow buttonIDList order, and each row lists badge1, badge2 and badge3 in the
		// order setBadge reads them.
		int[][] badgeIDList = new int[][] {
				{ R.id.footerBadge1_1,
				R.id.footerBadge1_2,
				R.id.footerBadge1_3,},
				{ R.id.footerBadge2_1,
				R.id.footerBadge2_2,
				R.id.footerBadge2_3,},
				{ R.id.footerBadge3_1,
				R.id.footerBadge3_2,
				R.id.footerBadge3_3,},
				{ R.id.footerBadge4_1,
				R.id.footerBadge4_2,
				R.id.footerBadge4_3,},
				{ R.id.footerBadge5_1,
				R.id.footerBadge5_2,
				R.id.footerBadge5_3,},
				{ R.id.footerBadge6_1,
				R.id.footerBadge6_2,
				R.id.footerBadge6_3,},
		};

		// Counts buttons without a valid URL; if all six lack one, the method returns false and
		// isButtonEnable turns false.
		int disabledCount = 0;
		for (int i = 0; i<FOOTER_MAX; i++) {
			// Index i+1 skips slot 0 (def). This needs iconLinkURL to be non-null with at least
			// seven entries, which json2linkUrl's array provides and setFooter's null check
			// guards.
			String linkURL = iconLinkURL[i+1];

			// 有効/無効判別
			boolean isEnable = isLinkURL(linkURL);
			
			IconLinkButton button = (IconLinkButton) activity
					.findViewById(buttonIDList[i]);

			// リンクURLを設定
			button.linkURL = linkURL;
			int linkImgNo = iconLinkImg[i];

			//　101以上なら100を引いた番号にする
			if (iconLinkImg[i]>=101) {
				// E.g. 108 becomes 8, the event row.
				linkImgNo = iconLinkImg[i] - 100;
			}
			
			//　配列に存在しない番号が指定された場合の補正
			if ( linkImgNo < 0
					|| linkImgNo >= imgIDList.length) {
				// Numbers outside the table fall back to row 0, the error image.
				linkImgNo = 0;
				DebugLog.e("BrowserFooter", "linkImgNo error: linkImgNo="+linkImgNo);
			}
			DebugLog.d("BrowserFooter", "linkImgNo="+linkImgNo);
			
			// Column 0 is the normal image and column 1 the locked image.
			if (isEnable) {
				button.setImageResource(imgIDList[linkImgNo][0]);
			} else {
				button.setImageResource(imgIDList[linkImgNo][1]);
			}
			button.setScaleType(ImageView.ScaleType.FIT_CENTER); // 解像度に合わせて拡大縮小する
			button.isEnable = isEnable;

			// クリック設定
			button.setClickable(isEnable);
			button.setOnClickListener(this);

			if (isEnable) {
				setBadge(badgeIDList[i], iconLinkMark[i], buttonIDList[i]);
			} else {
				// A disabled slot shows no badge, whatever mark the server sent for it.
				setBadge(badgeIDList[i], FOOTER_MARK_NONE, buttonIDList[i]);
				disabledCount += 1;
			}
		}
		return disabledCount>= FOOTER_MAX ? false : true;
	}
	
	/**
	 * フッターボタンの構築を行う。
	 */
	public void setFooter() {
		FrameLayout iconLinkLayout = (FrameLayout) activity.findViewById(R.id.layout_iconlink_base);
		// Buttons are rebuilt only when the app footer is on and URL data exists; otherwise
		// isButtonEnable keeps its previous value. The layout is made visible in either case.
		if(webJsOff == 1) {
			if( iconLinkURL != null) {
				isButtonEnable = setIconLinkButton();
			}
		}
		DebugLog.d("BrowserFooter", "footer visible = " + isButtonEnable);
		iconLinkLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * フッターボタンの表示のみ行う。
	 */
	public void setDispFooter() {
		FrameLayout iconLinkLayout = (FrameLayout) activity.findViewById(R.id.layout_iconlink_base);
		// Only shows the layout and does not rebuild buttons or badges.
		iconLinkLayout.setVisibility(View.VISIBLE);
	}
		
	/**
	 * フッターボタンの有効/無効を取得する。
	 * @return　有効ボタンがある時にtrue, 全てのボタンが無効の時にfalse
	 */
	public boolean isButtonEnable() {
		return isButtonEnable;
	}

	/**
	 * JSONデータからアドレス(def+6)に変換し、イメージ番号(6)とマーク(6)を取り込む
	 * @return iconLinkURL　URL文字列配列　[0]-[6]:中身が"null"ならそのボタンは無効
	 */
	private String[] json2linkUrl(JSONParam inJsonParam) {
		
		// Reads the data object: def and url1 to url6 fill the seven-entry array, while img1 to
		// img6 and mark1 to mark6 overwrite the shared fields directly, so these change even
		// though the caller stores only the returned URLs.
		JSONObject jsonObject = inJsonParam.getJSONObject("data");
		
		JSONParam dataParam = new JSONParam(jsonObject);
		
		String def = dataParam.getResponseData("def");
		String url1 = dataParam.getResponseData("url1");
		String url2 = dataParam.getResponseData("url2");
		String url3 = dataParam.getResponseData("url3");
		String url4 = dataParam.getResponseData("url4");
		String url5 = dataParam.getResponseData("url5");
		String url6 = dataParam.getResponseData("url6");

		String[] urlList = {
			def,
			url1,
			url2,
			url3,
			url4,
			url5,
			url6
		}; 	
		
		iconLinkImg[0] = dataParam.getResponseInteger("img1");
		iconLinkImg[1] = dataParam.getResponseInteger("img2");
		iconLinkImg[2] = dataParam.getResponseInteger("img3");
		iconLinkImg[3] = dataParam.getResponseInteger("img4");
		iconLinkImg[4] = dataParam.getResponseInteger("img5");
		iconLinkImg[5] = dataParam.getResponseInteger("img6");

		// Marks use getResponseHexInteger, unlike the images, and their values are tested against
		// 0x8000 in setBadge.
		iconLinkMark[0] = dataParam.getResponseHexInteger("mark1");
		iconLinkMark[1] = dataParam.getResponseHexInteger("mark2");
		iconLinkMark[2] = dataParam.getResponseHexInteger("mark3");
		iconLinkMark[3] = dataParam.getResponseHexInteger("mark4");
		iconLinkMark[4] = dataParam.getResponseHexInteger("mark5");
		iconLinkMark[5] = dataParam.getResponseHexInteger("mark6");

		DebugLog.d("Footer", "iconLinkMark[0]:"+iconLinkMark[0]);
		DebugLog.d("Footer", "iconLinkMark[1]:"+iconLinkMark[1]);
		DebugLog.d("Footer", "iconLinkMark[2]:"+iconLinkMark[2]);
		DebugLog.d("Footer", "iconLinkMark[3]:"+iconLinkMark[3]);
		DebugLog.d("Footer", "iconLinkMark[4]:"+iconLinkMark[4]);
		DebugLog.d("Footer", "iconLinkMark[5]:"+iconLinkMark[5]);
		
		return urlList;
	}

	/**
	 * アプリ側で保持しているフッターのステータスをクッキーに送る
	 */
	public void setCookie(String url){
		if(ProjectConfig.ENABLE_APPLICATION_FOOTER) {
			// webJsOff is recomputed on every call: it is 1 only when the app footer is enabled
			// and isNoneLinkURL is false.
			webJsOff = 1;
			if (isNoneLinkURL) {
				webJsOff = 0;
			}
		}else{
			webJsOff = 0;
		}
		String sendCookieParam = "domain="
			+ UrlString.getSendCookieConnectDomainName()
			+ "; path=/"; // すべてのページ
		CookieManager cm = CookieManager.getInstance();
		// The existing cookies for the URL are read first so that ConnectSessionIdManager can pick
		// up connect_session_id before webfoot is written.
		String cookie = cm.getCookie(url);
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		cs.parseCookie(cookie);

		// E.g. webfoot=1 with the connect domain and path=/, so every page on that domain can see
		// it.
		String newCookie = "webfoot="+webJsOff+"; " + sendCookieParam;
		DebugLog.d("Footer", "shouldOverrideUrlLoading Cookie webJsOff:" + webJsOff);
		cm.setCookie(url, newCookie);
	}
	
	/**
	 * ログイン回数をクッキーから取得する（取得できなければ1）
	 * @return login_count 値
	 */
	private int getLoginCount() {
		// Defaults to 1 when no login_count cookie is found; Integer.parseInt throws
		// NumberFormatException if the value is not a decimal integer.
		int ret = 1;
		CookieManager cm = CookieManager.getInstance();
		ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		String cookie = cm.getCookie("http://"
				+ UrlString.getSendCookieConnectDomainName());
		String connectLoginCount = cs.getCookieValue(cookie, "login_count");
		DebugLog.d("Footer", "getLoginCount() : " + connectLoginCount);
		if( connectLoginCount != null) {
			ret = Integer.parseInt(connectLoginCount);
		}
		return ret;
	}
	
	
	/**
	 * アプリのサーバと接続して、フッターリンクを表示する
	 * @param crntUrl 現在のURL
	 */
	public void httpConnection(final String crntUrl){
		if(ProjectConfig.ENABLE_APPLICATION_FOOTER) {
			currentURL = crntUrl;
			try {
				// The current URL is encoded so its own ? and & characters do not break the query
				// of postUrl.
				String encodeUrl = URLEncoder.encode(crntUrl, "UTF-8");
				// The endpoint comes from URL_FOOTER_REGIST indexed by urlBase, with the connect
				// app id and the encoded URL appended.
				String postUrl = UrlString.URL_FOOTER_REGIST[UrlString.urlBase] + "&connect_app_id=" + activity.getConnectAppId() + "&url=" + encodeUrl;

				DebugLog.d("Footer", "postUrl : " + postUrl);
				HttpTask task = new HttpTask(null, postUrl, new HttpHandler() {
					@Override
					public void onPostCompleted(String response) {
						try {
							// A null reply or one shorter than 4 characters is logged and ignored,
							// and the previous iconLinkURL is kept.
							if(response == null) {
								DebugLog.e("BrowserFooter", "error::response = null");
							}else
							if(response.length() < 4) {
								DebugLog.e("BrowserFooter", "error::response = " + response);
							}else {
								byte[] destData = Base64.decode(response);
								// new String(byte[]) decodes with the platform default charset.
								String tempData = new String(destData);
								JSONParam jsonParam = new JSONParam();
								DebugLog.d("Footer", "response : " + tempData);

								// iconLinkURL is replaced only when the JSON parses; otherwise the
								// earlier data stays.
								if (jsonParam.setParam(tempData)) {
									// jsonからURLの配列への変換
									iconLinkURL = json2linkUrl(jsonParam);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// setFooter runs after every completed reply, even an ignored one, and the
						// failure count resets.
						setFooter();
						connectionFailedCount=0;
						// If no data has ever been parsed, the footer area is hidden.
						if(iconLinkURL==null){
							//アイコンリンクDivを非表示にする
							FrameLayout iconLinkLayout = (FrameLayout) activity.findViewById(R.id.layout_iconlink_base);
							iconLinkLayout.setVisibility(View.GONE);
						}
					}

					@Override
					public void onPostFailed(String response) {
						// On the first failure the request is sent again and the count rises to 1;
						// a second failure builds the footer from the data held and resets the
						// count.
						if(1<=connectionFailedCount) {
							setFooter();
							connectionFailedCount=0;
						}else {
							//もう1回アクセスを試みる
							httpConnection(crntUrl);
							connectionFailedCount ++;
						}
					}
				});
				
				// The session id comes from ConnectSessionIdManager, which setCookie or other
				// callers fill from cookies.
				task.addPostParam("connect_session_id", ConnectSessionIdManager.getInstance().getSessionId());
				// 最大のキャラクターレベルを取得
				int level = activity.getMaxCharaLevel(crntUrl);
				task.addPostParam("max_character_level", ""+level);
				// ログイン回数の取得
				int loginCount = getLoginCount();
				task.addPostParam("login_count", "" + loginCount);
				DebugLog.d("BrowserFooter", "httpConnection maxlevel = " + level + ": loginCount = " + loginCount);
				// login_count is sent both as a POST parameter and as a cookie on the request.
				task.setCookieParam("login_count", "" + loginCount);
				task.execute();
			} catch (UnsupportedEncodingException e) {
				// Java always supports UTF-8, so this handler would only run in an unusual
				// runtime.
				e.printStackTrace();
			}
		}else{
			//アイコンリンクDivを非表示にする
			FrameLayout iconLinkLayout = (FrameLayout) activity.findViewById(R.id.layout_iconlink_base);
			// With the app footer disabled, no request is made and the footer area is hidden.
			iconLinkLayout.setVisibility(View.GONE);
		}
	}

}
