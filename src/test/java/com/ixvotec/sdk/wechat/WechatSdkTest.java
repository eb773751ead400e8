package com.ixvotec.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvotec.sdk.wechat.stubs.GameServer;
import com.ixvotec.sdk.wechat.stubs.WechatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WechatSdkTest {

	private static final String USER = "player1";
	private final Context context = RuntimeEnvironment.getApplication();
	/** What the caller's callback hears, as "status message". */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private final IPayWechatBack callback = new IPayWechatBack() {
		@Override
		public void onPayCallBack(int status, String msg, ArrayList<WTProductInfo> infos) {
			heard.add(status + " " + msg);
		}

		@Override
		public void onLoginCallBack(int status, String msg) {
			heard.add(status + " " + msg);
		}
	};
	private GameServer server;

	@Before
	public void start() throws Exception {
		Field instance = WechatSdk.class.getDeclaredField("mInstance"); // each test is a fresh start of the game
		instance.setAccessible(true);
		instance.set(null, null);
		// paid is static and outlives a test, so it is reset before each one.
		WechatApp.paid = false;
		server = Example.host(context);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The nth message Unity hears, once it has come. */
	private JSONObject unity(final int n) throws Exception {
		Example.await(() -> ShadowLog.getLogsForTag("UnityPlayer").size() >= n);
		String msg = ShadowLog.getLogsForTag("UnityPlayer").get(n - 1).msg;
		// The stub logs "object.method message", so the JSON starts at the first brace; n counts
		// from 1.
		return new JSONObject(msg.substring(msg.indexOf('{')));
	}

	private void payAndAnswer(String productId) throws Exception {
		WechatSdk.requestPayFromUnity(USER, productId, "50钻", "6");
		WechatSdk.getInstance().onPayResp(Example.await(() -> WechatApp.answer(context)));
	}

	@Test
	public void startUpReissuesPaidOrderNeverDeliveredAndConsumesIt() throws Exception {
		WechatSdk.initFromUnity(false, context, USER, "Receiver");
		WechatApp.paid = true;
		WechatSdk.requestPayFromUnity(USER, "2", "无限钻", "30");
		Example.await(() -> WechatApp.answer(context)); // paid, but the game stopped before it heard so

		WechatSdk.initFromUnity(false, context, USER, "Receiver");
		// The second init asks the server for paid, unconsumed orders and hands this one to Unity
		// as 101, then consumes it.
		JSONObject reissued = unity(1);
		assertEquals(101, reissued.getInt("status"));
		assertEquals("2", reissued.getString("productId"));
		final GameServer.Order order = server.orders.get(reissued.getString("orderId"));
		assertEquals(USER, order.userId);
		// consumed is set on the server's thread after a background request, so it is polled
		// rather than read once.
		Example.await(() -> order.consumed);
	}

	@Test
	public void payReachesUnityAs100WhenPaidAnd204WhenNot() throws Exception {
		WechatSdk.initFromUnity(false, context, USER, "Receiver");
		WechatApp.paid = true;
		payAndAnswer("1");
		JSONObject paid = unity(1);
		assertEquals(100, paid.getInt("status"));
		assertEquals("1", paid.getString("productId"));
		final GameServer.Order order = server.orders.get(paid.getString("orderId"));
		assertEquals("1", order.productId);
		Example.await(() -> order.consumed);

		WechatApp.paid = false;
		payAndAnswer("1");
		assertEquals(204, unity(2).getInt("status"));
	}

	@Test
	public void loginHearsTheTokenForWechatsCode() throws Exception {
		WechatSdk.initFromUnity(false, context, USER, "Receiver");
		WechatSdk.getInstance().doLogin();
		SendAuth.Resp resp = (SendAuth.Resp) WechatApp.answer(context);
		WechatSdk.getInstance().onLoginResp(resp);
		Example.await(() -> Example.heard("WechatSdk-unity", "onLoginCallBack: msg"));
		assertTrue(Example.heard("WechatSdk-unity", "onLoginCallBack: status = 30"));
		assertTrue(Example.heard("WechatSdk-unity", "\"openid\":\"o_" + resp.code + "\""));
	}

	@Test
	public void payBeforeInitAnswers207() {
		WechatSdk.getInstance().requestPay("1", "50钻", "6", callback);
		// With no init, the failure comes straight back through the callback given here, so no
		// wait is needed.
		assertEquals("207 init failed", heard.poll());
	}

	@Test
	public void serverRefusalAndEmptyAnswerGive201() throws Exception {
		WechatSdk.getInstance().init(false, context, USER, callback);
		WechatSdk.getInstance().requestPay("", "50钻", "6");
		// An empty product id makes the server answer with an error object, which arrives later as
		// -02; requestWeixinPay with an empty string fails at once as -01.
		assertEquals("201 服务器下单失败!-02", Example.await(heard::poll));
		WechatSdk.getInstance().requestWeixinPay("");
		assertEquals("201 服务器下单失败!-01", heard.poll());
	}

	@Test
	public void wechatsPayAnswersMapToStatuses() throws Exception {
		WechatSdk.getInstance().init(false, context, USER, callback);
		int[][] answers = {{BaseResp.ErrCode.ERR_COMM, 206}, {BaseResp.ErrCode.ERR_USER_CANCEL, 204},
				{BaseResp.ErrCode.ERR_AUTH_DENIED, 202}, {BaseResp.ErrCode.ERR_SENT_FAILED, 404}};
		for (int[] answer : answers) {
			PayResp resp = new PayResp();
			resp.errCode = answer[0];
			WechatSdk.getInstance().onPayResp(resp);
			assertEquals(answer[1], Integer.parseInt(heard.poll().split(" ")[0]));
		}
		// A response that is not a PayResp falls to 404.
		WechatSdk.getInstance().onPayResp(new SendAuth.Resp());
		assertEquals("404 支付失败", heard.poll());
	}

	@Test
	public void oauthErrorAndUnreachableServerEndInTheirCodes() throws Exception {
		WechatSdk.getInstance().init(false, context, USER, callback);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "";
		WechatSdk.getInstance().onLoginResp(resp);
		assertEquals("33 登陆失败", Example.await(heard::poll));

		// With the server stopped, the connection fails, giving 21 for repairOrder and 11 for a
		// new order.
		server.stop();
		WechatSdk.getInstance().repairOrder();
		assertEquals("21 支付失败", Example.await(heard::poll));
		WechatSdk.getInstance().requestPay("1", "50钻", "6");
		assertEquals("11 支付失败", Example.await(heard::poll));
	}
}
