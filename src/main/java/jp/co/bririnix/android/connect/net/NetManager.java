/*
 * Keeps one process-wide request slot in static volatile fields. connect claims the slot by
 * storing a fresh token object in sRequest and starts a thread, which writes data and status only
 * if the token still matches, so release or dispose discard a late result. Callers poll getStatus
 * until it is STATUS_DONE or STATUS_ERROR, read getTargetData, then call release to free the slot.
 * The static request method does the actual HTTP exchange and is also called directly by HttpTask,
 * outside the slot.
 */
package jp.co.bririnix.android.connect.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * 1本だけの通信枠。connect() は自分のスレッドで通信を始めてすぐ戻り、呼び出し側は
 * getStatus() を見て待つ (4: 完了して本文あり、5: エラー)。結果は release() まで残る。
 */
public class NetManager {

	private static final String TAG = "NetManager";

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_CONNECTING = 1;
	public static final int STATUS_DONE = 4;
	public static final int STATUS_ERROR = 5;

	/** エンコード番号ごとの文字コード名 (0: UTF-8) */
	private static final String[] ENCODE_NAMES = { "UTF-8" };

	private static volatile boolean sStarted = false;
	/** 今の通信 (枠が空なら null)。release() 後に終わった古い通信の結果を捨てるのに使う */
	private static volatile Object sRequest = null;
	private static volatile int sStatus = STATUS_IDLE;
	private static volatile String sTargetData = null;
	private static volatile int sSendEncode = 0;
	private static volatile int sResponseEncode = 0;

	public static void init() {
		sStarted = false;
		release();
	}

	public static void start() {
		sStarted = true;
	}

	public static void dispose() {
		sStarted = false;
		release();
	}

	/** 通信を受け付けられるか (開始済みで枠が空) */
	public static boolean isStart() {
		return sStarted && sRequest == null;
	}

	/**
	 * 通信を始める。
	 * @param method 0: GET、1: POST (body をフォームとして送る)
	 * @param x 使わない (常に 2)
	 * @return 始めたら true、枠がふさがっていれば false
	 */
	public static synchronized boolean connect(final String url, final int method, final byte[] body, int x) {
		// Synchronized with release and with the worker's result write, so claiming the slot and
		// discarding a result never interleave.
		if (sRequest != null) {
			return false;
		}
		final Object request = new Object();
		// The charset is taken now, so changing the response encoding later does not affect this
		// request.
		final String charset = ENCODE_NAMES[sResponseEncode];
		sTargetData = null;
		sStatus = STATUS_CONNECTING;
		sRequest = request;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = null;
				try {
					// Slot requests send no cookie; any exception, a non-200 status included,
					// leaves data null, and the status becomes STATUS_ERROR.
					data = request(url, method, body, null, charset);
				} catch (Exception e) {
					DebugLog.e(TAG, url + " : " + e);
				}
				synchronized (NetManager.class) {
					// After release and a new connect, sRequest holds a different object, so an
					// old thread cannot overwrite the newer request's result.
					if (sRequest != request) {
						return;	// release() 済み
					}
					sTargetData = data;
					sStatus = (data != null) ? STATUS_DONE : STATUS_ERROR;
				}
			}
		}).start();
		return true;
	}

	public static int getStatus() {
		return sStatus;
	}

	/** 受け取った本文 */
	public static String getTargetData() {
		return sTargetData;
	}

	/** 枠を空に戻す */
	public static synchronized void release() {
		sRequest = null;
		sStatus = STATUS_IDLE;
		sTargetData = null;
	}

	public static void setSendParamEncode(int encode) {
		sSendEncode = encode;
	}

	public static void setResponseParamEncode(int encode) {
		sResponseEncode = encode;
	}

	/** 送信パラメータの文字コード名 */
	public static String getSendParamEncode() {
		return ENCODE_NAMES[sSendEncode];
	}

	/** 1件の要求を送り本文を返す (HttpTask も使う)。cookie が null でなければ Cookie ヘッダに付ける。 */
	static String request(String url, int method, byte[] body, String cookie, String charset) throws IOException {
		// Each call opens and disconnects its own connection, and any status other than 200
		// throws, so callers only ever receive 200 bodies.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (method == 1) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				byte[] data = (body == null) ? new byte[0] : body;
				// Fixed-length streaming sends the exact Content-Length; a null body goes as an
				// empty POST.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// The whole body is collected in 4096-byte chunks before decoding, so multibyte
			// characters split across chunks still decode correctly.
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), charset);
		} finally {
			conn.disconnect();
		}
	}
}
