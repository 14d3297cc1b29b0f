/*
 * Collects form parameters and cookie pairs; execute then starts one new thread that builds the
 * body, calls NetManager.request with POST, and posts the outcome back through a main-looper
 * Handler. Each execute calls exactly one of onPostCompleted or onPostFailed. Any exception,
 * including the non-200 status that NetManager.request throws, becomes the failure reason text.
 */
package jp.co.bririnix.android.connect.net;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * フォームPOST (application/x-www-form-urlencoded) を別スレッドで送り、結果を
 * UIスレッドで HttpHandler に返す。キーと値はここで UTF-8 の URL エンコードをする。
 */
public class HttpTask {

	private final String mUrl;
	private final HttpHandler mHandler;
	/**
	 * An ordered list, so repeated keys are all sent, in the order they were added.
	 */
	private final List<String[]> mPostParams = new ArrayList<String[]>();
	private final List<String> mCookies = new ArrayList<String>();

	/**
	 * @param context 使わない (null でもよい)
	 */
	public HttpTask(Context context, String url, HttpHandler handler) {
		mUrl = url;
		mHandler = handler;
	}

	/** POST パラメータを足す。値が null なら空で送る。 */
	public void addPostParam(String key, String value) {
		mPostParams.add(new String[] { key, (value == null) ? "" : value });
	}

	/** Cookie ヘッダに name=value を足す (複数は "; " でつなぐ)。 */
	public void setCookieParam(String name, String value) {
		mCookies.add(name + "=" + value);
	}

	/** 送信を始めてすぐ戻る。 */
	public void execute() {
		// Bound to the main looper, so the callbacks land on the main thread whatever thread calls
		// execute.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				String reason = null;
				try {
					body = post();
				} catch (Exception e) {
					reason = e.toString();
				}
				final String resultBody = body;
				final String failReason = reason;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failReason == null) {
							mHandler.onPostCompleted(resultBody);
						} else {
							mHandler.onPostFailed(failReason);
						}
					}
				});
			}
		}).start();
	}

	private String post() throws IOException {
		StringBuilder form = new StringBuilder();
		for (String[] p : mPostParams) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Example: key name with value a b&c encodes to name=a+b%26c, and the pairs are joined
			// with &.
			form.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		String cookie = null;
		for (String c : mCookies) {
			// Example: cookies a=1 and b=2 give the header a=1; b=2; with none, cookie stays null
			// and no Cookie header is sent.
			cookie = (cookie == null) ? c : cookie + "; " + c;
		}
		return NetManager.request(mUrl, 1, form.toString().getBytes("UTF-8"), cookie, "UTF-8");
	}
}
