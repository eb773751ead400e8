/*
 * Tells the game server, with key=12, that an order's product has been delivered, on a background
 * thread so the caller never waits on the network. The outcome is only logged, so a failed consume
 * is neither retried nor reported.
 */
package com.ixvotec.sdk.wechat;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PayConsumeWTOrder {

	private static PayConsumeWTOrder mInstance = null;

	private PayConsumeWTOrder() {
	}

	public static PayConsumeWTOrder getInstance() {
		if (mInstance == null) {
			mInstance = new PayConsumeWTOrder();
		}
		return mInstance;
	}

	/**
	 * 通知服务器订单已发放, 不再补发
	 */
	public void sendConsumeOrder(final String userId, final String orderId, final String productId, final int channelId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("userId", userId);
					jsonObject.put("orderId", orderId);
					jsonObject.put("productId", productId);
					jsonObject.put("channelId", channelId);
					jsonObject.put("gameCode", WechatSdk.getInstance().getGameCode());
					// The JSON is URL-encoded so its quotes and braces survive as one query
					// parameter; a non-200 reply is logged as null.
					String params = "key=12&content=" + URLEncoder.encode(jsonObject.toString(), "UTF-8");
					WechatLog.showLog("consume " + orderId + " = " + HttpGetUtil.httpGet(HttpGetUtil.GAME_SERVER + "?" + params));
				} catch (Exception e) {
					WechatLog.showLog("consume " + orderId + " failed: " + e);
				}
			}
		}).start();
	}
}
