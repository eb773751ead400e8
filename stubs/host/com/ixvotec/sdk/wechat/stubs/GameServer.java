// Stand-in for the game's server and for WeChat's OAuth API (a game's server and a sign-in service are not rebuilt):
// a small HTTP server on this machine that keeps its orders in memory. An order becomes paid only when the WeChat
// app stand-in answers paid for it, as WeChat Pay tells a game's server.
package com.ixvotec.sdk.wechat.stubs;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

	public static class Order {
		public final String oid, userId, productId, prepayId;
		public volatile boolean paid, consumed;

		Order(String oid, String userId, String productId, String prepayId) {
			this.oid = oid;
			this.userId = userId;
			this.productId = productId;
			this.prepayId = prepayId;
		}
	}

	interface Route {
		String answer(Map<String, String> query) throws Exception;
	}

	/** The server last started, which WeChat Pay tells of paid orders. */
	public static GameServer running;
	private static final String API_KEY = "sample_merchant_key";
	/** Orders by oid. */
	public final Map<String, Order> orders = new ConcurrentHashMap<>();
	private final String appId;
	private final HttpServer server;

	public GameServer(String appId) throws Exception {
		this.appId = appId;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		route("/pay", this::pay);
		route("/sns/oauth2/access_token", this::accessToken);
		server.start();
		running = this;
	}

	public String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** WeChat Pay's word that the order with this prepay id is paid. */
	public void paid(String prepayId) {
		for (Order order : orders.values()) {
			order.paid |= order.prepayId.equals(prepayId);
		}
	}

	private void route(String path, Route route) {
		server.createContext(path, exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			int status = 200;
			byte[] body;
			try {
				body = route.answer(query).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				status = 400;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** key=11: the user's paid orders not yet consumed; key=12: consume one; no key: a new order. */
	private String pay(Map<String, String> query) throws Exception {
		if ("11".equals(query.get("key"))) {
			String userId = new JSONObject(query.get("content")).getString("userId");
			JSONArray undelivered = new JSONArray();
			for (Order order : orders.values()) {
				if (order.paid && !order.consumed && order.userId.equals(userId)) {
					undelivered.put(new JSONObject().put("orderId", order.oid).put("productCode", order.productId));
				}
			}
			return undelivered.toString();
		}
		if ("12".equals(query.get("key"))) {
			JSONObject content = new JSONObject(query.get("content"));
			Order order = orders.get(content.getString("orderId"));
			boolean consumed = order != null && order.paid && order.userId.equals(content.getString("userId"));
			if (consumed) {
				order.consumed = true;
			}
			return new JSONObject().put("consumed", consumed).toString();
		}
		String userId = query.get("socialId"), productId = query.get("productId"), price = query.get("price");
		if (isEmpty(userId) || isEmpty(productId) || isEmpty(price)) {
			return new JSONObject().put("error", "socialId, productId and price are required").toString();
		}
		Order order = new Order("wt" + (orders.size() + 1), userId, productId, "wx" + uuid());
		orders.put(order.oid, order);
		TreeMap<String, String> fields = new TreeMap<>();
		fields.put("appid", appId);
		fields.put("partnerid", "1900000000");
		fields.put("prepayid", order.prepayId);
		fields.put("noncestr", uuid());
		fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		fields.put("package", "Sign=WXPay");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
		}
		signed.append("key=").append(API_KEY);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject(fields).put("oid", order.oid).put("sign", String.format("%032X", new BigInteger(1, md5))).toString();
	}

	/** WeChat's OAuth API: a login code for an access token of the user whose openid it derives from the code. */
	private String accessToken(Map<String, String> query) throws Exception {
		String code = query.get("code");
		// Only the code's presence and the appid are checked and the secret is ignored, whereas
		// WeChat's OAuth API also rejects a wrong secret.
		if (isEmpty(code) || !appId.equals(query.get("appid"))) {
			return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code").toString();
		}
		// Tokens and openid are built from the code so a test can tell which code arrived; WeChat
		// issues its own unrelated values.
		return new JSONObject().put("access_token", "at_" + code).put("expires_in", 7200)
				.put("refresh_token", "rt_" + code).put("openid", "o_" + code).put("scope", "snsapi_userinfo").toString();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
