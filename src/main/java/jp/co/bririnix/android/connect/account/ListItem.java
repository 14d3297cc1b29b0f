package jp.co.bririnix.android.connect.account;

/**
 * Googleアカウント選択用のListViewの1行分のデータ
 */
public class ListItem {
	/** アカウント名（メールアドレス） */
	public String address;
}
