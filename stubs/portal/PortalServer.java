/*
 * Stand-in for the portal server (a game server that can't be had here): a small HTTP server
 * on loopback. The app keeps its own URLs; the JVM's http.proxyHost / http.proxyPort, which
 * start() sets, send every plain-http request here. It answers each API by its leafId from the
 * state it keeps and what the request carries (an unknown leafId is refused; a Google Play purchase
 * counts only when Play's signature of it verifies), and records every request so that a test can
 * read what was sent.
 */
package portal;

import com.android.vending.billing.PlaySigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {

	/** One request as the portal saw it. */
	public static class Request {
		public final String leafId;
		/** query and form-body parameters, decoded */
		public final Map<String, String> params;
		public final String cookie;

		Request(Map<String, String> params, String cookie) {
			this.params = params;
			this.leafId = params.get("leafId");
			this.cookie = cookie;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();

	/** The footer's "data" object (def, url1..6, img1..6, mark1..6); null answers an empty body. */
	public JSONObject footerData;

	/** A product of the point shop: productCode is the Google Play sku, points what it adds. */
	public static class Item {
		public String productTypeId;
		public String productCode;
		public String productName;
		public int points;

		public Item(String productTypeId, String productCode, String productName, int points) {
			this.productTypeId = productTypeId;
			this.productCode = productCode;
			this.productName = productName;
			this.points = points;
		}
	}

	/** The products GetItemList offers (v3 shop); a test may change them. */
	public final List<Item> items = new ArrayList<Item>(Arrays.asList(
			new Item("2", "bririnix_point_100", "100ポイント", 100),
			new Item("2", "bririnix_point_500", "500ポイント", 500)));

	/** Points per connectSessionId (absent = 0). */
	public final Map<String, Integer> points = new HashMap<String, Integer>();

	/**
	 * One payment, made by an order (NewInitBuyHistory) with statusId "1" (ordered, not paid);
	 * "8" once the points are added. GetBuyHistryList lists a session's payments other than "1".
	 */
	public static class Payment {
		public final String paymentId;
		public final String sessionId;
		public final String productTypeId;
		public final String productCode;
		public final String productName;
		public final int points;
		public final String createDate;
		public final long nonce = new Random().nextLong() & Long.MAX_VALUE;
		public String statusId = "1";
		public String orderId;
		public String purchaseToken;

		Payment(String paymentId, String sessionId, Item item, String createDate) {
			this.paymentId = paymentId;
			this.sessionId = sessionId;
			this.productTypeId = item.productTypeId;
			this.productCode = item.productCode;
			this.productName = item.productName;
			this.points = item.points;
			this.createDate = createDate;
		}
	}

	/** Every payment, oldest first. */
	public final List<Payment> payments = new ArrayList<Payment>();

	/** The last paymentId given; static, so ids stay unique across portals in one process (the app keeps the last one). */
	private static int lastPaymentId = 0;

	private PortalServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the portal on a free loopback port and points the JVM's http proxy at it. */
	public static PortalServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final PortalServer portal = new PortalServer(server);
		server.createContext("/", exchange -> portal.handle(exchange));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return portal;
	}

	/** Stops answering: from now on a request to the portal is refused. */
	public void stop() {
		server.stop(0);
	}

	/** The last request to the API named leafId, or null. */
	public synchronized Request last(String leafId) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (leafId.equals(requests.get(i).leafId)) {
				return requests.get(i);
			}
		}
		return null;
	}

	public synchronized int count(String leafId) {
		int n = 0;
		for (Request r : requests) {
			if (leafId.equals(r.leafId)) {
				n++;
			}
		}
		return n;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> params = new LinkedHashMap<String, String>();
		parse(uri.getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		parse(new String(body, StandardCharsets.UTF_8), params);
		Request request = new Request(params, exchange.getRequestHeaders().getFirst("Cookie"));
		String answer;
		synchronized (this) {
			requests.add(request);
			try {
				answer = answer(request);
			} catch (JSONException e) {
				answer = "";
			}
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** The answer to one API, by its leafId. */
	private String answer(Request r) throws JSONException {
		String leaf = r.leafId == null ? "" : r.leafId;
		switch (leaf) {
		// connect logs: success when the parameters the app sends are there
		case "RecordLoginLog":
			return answer(has(r, "connect_app_id", "connect_session_id"));
		case "PushRegister":
			return answer(has(r, "connect_app_id", "connect_session_id", "registration_id"));
		case "Push": // a tapped notice, when the browser opens
			return answer(has(r, "connect_app_id", "push_id"));
		case "PushLogin": // the same, once the user is logged in
			return answer(has(r, "connect_app_id", "connect_session_id", "push_id"));
		case "GetCommonFooterData":
			if (footerData == null) {
				return "";
			}
			JSONObject footer = new JSONObject();
			footer.put("data", footerData);
			return Base64.getEncoder().encodeToString(footer.toString().getBytes(StandardCharsets.UTF_8));
		case "GetItemList":
			return products(r.params.get("productTypeId")).toString();
		case "GetBuyHistryList": {
			// both shops: the session's points and its paid payments, newest first
			String session = r.params.get("connectSessionId");
			if (session == null || session.isEmpty()) {
				return failed().toString();
			}
			int num = Integer.parseInt(r.params.get("num"));
			int offset = Integer.parseInt(r.params.get("offset"));
			JSONArray paymentData = new JSONArray();
			int skipped = 0;
			for (int i = payments.size() - 1; i >= 0 && paymentData.length() < num; i--) {
				Payment p = payments.get(i);
				if (p.sessionId.equals(session) && p.productTypeId.equals(r.params.get("productTypeId"))
						&& !p.statusId.equals("1")) {
					if (skipped++ < offset) {
						continue;
					}
					JSONObject row = new JSONObject();
					row.put("createDate", p.createDate);
					row.put("productName", p.productName);
					row.put("statusId", p.statusId);
					row.put("paymentId", p.paymentId);
					paymentData.put(row);
				}
			}
			JSONObject json = ok();
			json.put("nowPoints", pointsOf(session));
			json.put("paymentData", paymentData);
			// v2 shop: paid payments whose points are still to be added (statusId 4 or 7), for AddPoints
			JSONArray salvage = new JSONArray();
			for (Payment p : payments) {
				if (p.sessionId.equals(session) && (p.statusId.equals("4") || p.statusId.equals("7")) && p.orderId != null) {
					JSONObject row = new JSONObject();
					row.put("paymentId", p.paymentId);
					row.put("orderId", p.orderId);
					row.put("statusId", p.statusId);
					salvage.put(row);
				}
			}
			json.put("paymentDataSalvage", salvage);
			return json.toString();
		}
		case "InitBuyHistory": // v2 shop (PointPurchaseActivity): the same order
		case "NewInitBuyHistory": {
			String session = r.params.get("connectSessionId");
			Item item = null;
			for (Item i : items) {
				if (i.productTypeId.equals(r.params.get("productTypeId")) && i.productCode.equals(r.params.get("productCode"))) {
					item = i;
				}
			}
			if (session == null || session.isEmpty() || item == null) {
				return failed().toString();
			}
			Payment payment = new Payment(String.valueOf(++lastPaymentId), session, item,
					new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
			payments.add(payment);
			JSONObject json = ok();
			json.put("nonce", String.valueOf(payment.nonce));
			json.put("paymentId", payment.paymentId);
			return json.toString();
		}
		case "InAppBillingForGoogleVer3":
		case "restoreForGoogleVer3":
			return addPurchasePoints(r).toString();
		// ---- v2 shop (PointPurchaseActivity): PointPurchaseApi ----
		case "AccessStamp":
			return ok().toString();
		case "GetPointList":
			// the point products (productTypeId "2", the type the shop orders)
			return products("2").toString();
		case "SetOrderId": {
			Payment payment = paymentOf(r.params.get("paymentId"));
			if (payment == null) {
				return failed().toString();
			}
			payment.orderId = r.params.get("orderId");
			return ok().toString();
		}
		case "ChangeBuyHistory": {
			Payment payment = paymentOf(r.params.get("paymentId"));
			if (payment == null || r.params.get("statusId") == null) {
				return failed().toString();
			}
			payment.statusId = r.params.get("statusId");
			return ok().toString();
		}
		case "AddPointsWithValidate": {
			// adds the payment's points once, when the signed data (param "data", Base64), whose signature
			// verifies, carries the payment's nonce and a purchased order with its orderId and product
			String session = r.params.get("connectSessionId");
			Payment payment = paymentOf(r.params.get("paymentId"));
			if (payment == null || !payment.sessionId.equals(session) || payment.statusId.equals("8")
					|| payment.orderId == null) {
				return failed().toString();
			}
			JSONObject signed = signedJson(r);
			if (signed == null) {
				return failed().toString();
			}
			boolean valid = false;
			JSONArray orders = signed.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (payment.orderId.equals(order.optString("orderId"))
						&& payment.productCode.equals(order.optString("productId"))
						&& order.optInt("purchaseState", -1) == 0) {
					valid = true;
				}
			}
			if (!valid || signed.optLong("nonce") != payment.nonce) {
				return failed().toString();
			}
			payment.statusId = "8";
			points.put(session, pointsOf(session) + payment.points);
			JSONObject pointInfo = new JSONObject();
			pointInfo.put("addPoints", String.valueOf(payment.points));
			pointInfo.put("nowPoints", String.valueOf(pointsOf(session)));
			JSONObject json = ok();
			json.put("pointInfo", pointInfo);
			return json.toString();
		}
		case "GetBuyHistryFromOid": {
			// the payment with that orderId; an empty paymentData when there is none
			JSONObject paymentData = new JSONObject();
			for (Payment p : payments) {
				if (p.orderId != null && p.orderId.equals(r.params.get("orderId"))) {
					paymentData.put("paymentId", p.paymentId);
					paymentData.put("orderId", p.orderId);
					paymentData.put("statusId", p.statusId);
					paymentData.put("productCode", p.productCode);
					paymentData.put("nonce", String.valueOf(p.nonce));
				}
			}
			JSONObject json = ok();
			json.put("paymentData", paymentData);
			return json.toString();
		}
		case "AddPoints": {
			// recovery: adds the points of a paid payment (one with an orderId) not yet added
			String session = r.params.get("connectSessionId");
			Payment payment = paymentOf(r.params.get("paymentId"));
			if (payment == null || !payment.sessionId.equals(session) || payment.statusId.equals("8")
					|| payment.orderId == null || payment.orderId.isEmpty()) {
				return failed().toString();
			}
			payment.statusId = "8";
			points.put(session, pointsOf(session) + payment.points);
			return ok().toString();
		}
		// ---- end of v2 shop ----
		default:
			return failed().toString();
		}
	}

	/** The purchase data (param "data", Base64) as JSON, or null when it is unreadable or Play's signature of it (param "signature") does not verify. */
	private static JSONObject signedJson(Request r) {
		try {
			String data = new String(Base64.getDecoder().decode(r.params.getOrDefault("data", "")), StandardCharsets.UTF_8);
			return PlaySigner.verify(data, r.params.get("signature")) ? new JSONObject(data) : null;
		} catch (IllegalArgumentException | JSONException e) {
			return null;
		}
	}

	/** True when each named parameter is there and not empty. */
	private static boolean has(Request r, String... names) {
		for (String name : names) {
			String value = r.params.get(name);
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the points of a Google Play purchase (param "data": its purchase JSON in Base64, signed by
	 * Play) to the session, through the payment its developerPayload names; once per payment. The same purchase
	 * again answers success without points, so that the app consumes it.
	 */
	private JSONObject addPurchasePoints(Request r) throws JSONException {
		String session = r.params.get("connectSessionId");
		JSONObject purchase = signedJson(r);
		if (purchase == null) {
			return failed();
		}
		Payment payment = null;
		for (Payment p : payments) {
			if (p.paymentId.equals(purchase.optString("developerPayload"))) {
				payment = p;
			}
		}
		if (payment == null || !payment.sessionId.equals(session)
				|| !payment.productCode.equals(purchase.optString("productId"))
				|| purchase.optInt("purchaseState", -1) != 0) {
			return failed();
		}
		String token = purchase.optString("purchaseToken");
		if (payment.statusId.equals("1")) {
			payment.statusId = "8";
			payment.orderId = purchase.optString("orderId");
			payment.purchaseToken = token;
			points.put(session, pointsOf(session) + payment.points);
		} else if (!token.equals(payment.purchaseToken)) {
			return failed();
		}
		JSONObject json = ok();
		json.put("productTypeId", payment.productTypeId);
		json.put("purchaseToken", token);
		return json;
	}

	/** The products of one type, as productData[]. */
	private JSONObject products(String productTypeId) throws JSONException {
		JSONArray productData = new JSONArray();
		for (Item item : items) {
			if (item.productTypeId.equals(productTypeId)) {
				JSONObject product = new JSONObject();
				product.put("productTypeId", item.productTypeId);
				product.put("productCode", item.productCode);
				product.put("productName", item.productName);
				productData.put(product);
			}
		}
		JSONObject json = ok();
		json.put("productData", productData);
		return json;
	}

	/** The payment with that id, or null. */
	private Payment paymentOf(String paymentId) {
		for (Payment p : payments) {
			if (p.paymentId.equals(paymentId)) {
				return p;
			}
		}
		return null;
	}

	private int pointsOf(String session) {
		Integer n = points.get(session);
		return n == null ? 0 : n;
	}

	private static JSONObject failed() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("respondFlag", "0");
		return json;
	}

	private static JSONObject ok() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("respondFlag", "1");
		return json;
	}

	private static String answer(boolean success) throws JSONException {
		return (success ? ok() : failed()).toString();
	}
}
