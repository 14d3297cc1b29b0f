package jp.co.bririnix.android.connect.net;

/**
 * HttpTask の結果を受け取る。どちらもUIスレッドで呼ばれる。
 */
public interface HttpHandler {

	/** HTTP 200 の応答本文 (UTF-8 テキスト) */
	void onPostCompleted(String body);

	/** 通信失敗 (例外、200 以外の応答) の理由 */
	void onPostFailed(String reason);
}
