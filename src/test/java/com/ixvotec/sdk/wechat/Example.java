package com.ixvotec.sdk.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixvotec.sdk.wechat.stubs.GameServer;
import com.ixvotec.sdk.wechat.stubs.WechatApp;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part, as Unity and the game's wxapi entry activities do, on the stand-ins in stubs/:
 * start-up, a pay that WeChat answers unpaid, a pay with no product id, and a login.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** Puts WeChat on the phone, starts the game's server and points the library at it. */
	static GameServer host(Context context) throws Exception {
		WechatApp.install(context);
		GameServer server = new GameServer("wx0000000000000000");
		// Both base URLs are static and read per request, so they must be set before the first
		// call; WX_API at the root lets the OAuth path land on the server's own route.
		HttpGetUtil.GAME_SERVER = server.url("/pay");
		HttpGetUtil.WX_API = server.url("/");
		return server;
	}

	/** Runs the main looper until what is awaited has come: a value, or true. */
	static <T> T await(Callable<T> what) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = what.call();
			// Any value other than null or false ends the wait, so one helper serves both Boolean
			// checks and calls that return an object once it exists; 500 rounds of 20 ms give
			// about ten seconds.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing came back");
	}

	static boolean heard(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void run() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		host(context);
		WechatSdk.initFromUnity(true, context, "player1", "WechatReceiver");

		WechatSdk.requestPayFromUnity("player1", WechatSdk.DIMOND_50, "50钻", "6");
		// answer is null until the OpenSDK has started WeChat's activity, and paid starts false,
		// so this pay is answered as cancelled.
		WechatSdk.getInstance().onPayResp(await(() -> WechatApp.answer(context)));

		WechatSdk.requestPayFromUnity("player1", "", "50钻", "6");
		await(() -> heard("UnityPlayer", "服务器下单失败!-02"));

		WechatSdk.getInstance().doLogin();
		WechatSdk.getInstance().onLoginResp(WechatApp.answer(context));
		await(() -> heard("WechatSdk-unity", "onLoginCallBack: msg"));

		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.startsWith("Unity") || item.tag.equals("WechatSdk-unity")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
	}
}
