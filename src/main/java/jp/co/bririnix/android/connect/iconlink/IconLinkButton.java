/*
 * An ImageView that only carries a link URL and an enabled flag as public fields; the two-argument
 * constructor is the one layout inflation calls.
 */
package jp.co.bririnix.android.connect.iconlink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * フッターのアイコンリンクボタン。レイアウト (browser_layout) から作られ、
 * BrowserFooter がリンク先と有効/無効を入れる。
 */
public class IconLinkButton extends ImageView {

	/** リンク先 URL */
	public String linkURL;
	/** 押せるかどうか */
	public boolean isEnable;

	public IconLinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
