/*
 * Sends blocking HTTP GETs to the game server and to WeChat's OAuth endpoint, and reports each
 * outcome as exactly one Message on the caller's Handler. Every public method goes through
 * httpGet, which yields the body only on a 200 and null otherwise. The method then picks a code:
 * the success code with the reply, a server-error code for null, a connection code for IOException
 * and, where JSON is parsed, a parse code. GAME_SERVER and WX_API are read at call time, so
 * repointing them redirects all later requests.
 */
package com.ixvotec.sdk.wechat;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetUtil {

	/** 游戏服务器 (下单, 补单 key=11, 消单 key=12) */
	public static String GAME_SERVER = "http://localhost/pay";
	/** 微信开放平台接口 */
	public static String WX_API = "https://api.weixin.qq.com/";
	/**
	 * Used for both connect and read, so one request can wait about 20 seconds before it fails
	 * with an IOException.
	 */
	private static final int TIMEOUT = 10000;

	/** 下单: PAY_REQUESTORDERID_10 带服务器的回复, data 带 productId, 失败 11: 连接失败, 12: 服务器错误 */
	public static void httpGetRequestGetOrdid(String params, String productId, Handler handler) {
		try {
			String body = httpGet(GAME_SERVER + "?" + params);
			// A non-200 reply gives 12; the productId rides in the message's data so the receiver
			// can tell which purchase the order belongs to.
			Message msg = Message.obtain(handler, body == null ? WechatSdk.PAY_REQUESTORDERID_12 : WechatSdk.PAY_REQUESTORDERID_10, body);
			msg.getData().putString("productId", productId);
			msg.sendToTarget();
		} catch (IOException e) {
			send(handler, WechatSdk.PAY_REQUESTORDERID_11, null);
		}
	}

	/** 补单: PAY_REPAIRORDERID_20 带 [{orderId, productCode}], 失败 21: 连接失败, 22: 服务器错误, 23: 回复无法解析 */
	public static void httpGetRequestRepairOrdid(String params, Handler handler) {
		try {
			String body = httpGet(GAME_SERVER + "?" + params);
			if (body == null) {
				send(handler, WechatSdk.PAY_REPAIRORDERID_22, null);
			} else {
				// The reply must be a JSON array; anything else throws and ends in 23 rather than
				// a partial success.
				send(handler, WechatSdk.PAY_REPAIRORDERID_20, new JSONArray(body));
			}
		} catch (IOException e) {
			send(handler, WechatSdk.PAY_REPAIRORDERID_21, null);
		} catch (JSONException e) {
			send(handler, WechatSdk.PAY_REPAIRORDERID_23, null);
		}
	}

	/** 微信登陆 code 换 access_token: LOGIN_SUCESSED 带回复, 失败 31: 连接失败, 32: 服务器错误, 33: 微信返回 errcode */
	public static void httpGetAccess_token(String code, Handler handler) {
		WechatSdk sdk = WechatSdk.getInstance();
		try {
			String body = httpGet(WX_API + "sns/oauth2/access_token?appid=" + sdk.getWTAppID()
					+ "&secret=" + sdk.getWTSECRET() + "&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&grant_type=authorization_code");
			if (body == null) {
				send(handler, WechatSdk.LOGIN_WECHAT_32, null);
			} else if (new JSONObject(body).has("errcode")) {
				send(handler, WechatSdk.LOGIN_WECHAT_33, body);
			} else {
				send(handler, WechatSdk.LOGIN_SUCESSED, body);
			}
		} catch (IOException e) {
			send(handler, WechatSdk.LOGIN_WECHAT_31, null);
		} catch (JSONException e) {
			send(handler, WechatSdk.LOGIN_WECHAT_33, null);
		}
	}

	/** GET, 返回回复内容; 非 200 返回 null */
	static String httpGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void send(Handler handler, int what, Object obj) {
		Message.obtain(handler, what, obj).sendToTarget();
	}
}
