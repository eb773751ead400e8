/*
 * Connects a Unity game to the WeChat open SDK for login and in-app payment. A lazily created
 * singleton holds the settings read from assets/wechat_sdk.txt, the IWXAPI and a background
 * HandlerThread. HttpGetUtil calls run on that thread and return their results as Messages to
 * ResponseHandler, which sends them by msg.what to requestWeixinPay, repairWeixinPay or the
 * callbacks. Results from the WeChat app come back through onPayResp and onLoginResp and reach
 * IPayWechatBack. The Unity implementation turns them into JSON for UnitySendMessage. init must
 * run first, and the order fields are shared across steps, so only one purchase is tracked at a
 * time.
 */
package com.ixvotec.sdk.wechat;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WechatSdk {

	/**
	 * Message codes for the order request. 10 carries the server order JSON in msg.obj and a
	 * "productId" bundle entry. ResponseHandler reports 11 to 19 to the callback as payment
	 * failures under their own numbers.
	 */
	public static final int PAY_REQUESTORDERID_10 = 10;
	public static final int PAY_REQUESTORDERID_11 = 11;
	public static final int PAY_REQUESTORDERID_12 = 12;
	public static final int PAY_REQUESTORDERID_13 = 13;
	public static final int PAY_REQUESTORDERID_14 = 14;
	public static final int PAY_REQUESTORDERID_15 = 15;

	/**
	 * Message codes for the repair request. 20 carries a JSONArray of unfinished orders in
	 * msg.obj, and 21 to 26 are reported as payment failures.
	 */
	public static final int PAY_REPAIRORDERID_20 = 20;
	public static final int PAY_REPAIRORDERID_21 = 21;
	public static final int PAY_REPAIRORDERID_22 = 22;
	public static final int PAY_REPAIRORDERID_23 = 23;
	public static final int PAY_REPAIRORDERID_24 = 24;
	public static final int PAY_REPAIRORDERID_25 = 25;
	public static final int PAY_REPAIRORDERID_26 = 26;
	
	/**
	 * Status values passed to IPayWechatBack.onPayCallBack. PAY_REISSUE marks orders found again
	 * by repairOrder rather than by a live payment.
	 */
	public static final int PAY_REISSUE = 101;
	public static final int PAY_SUCESSED = 100;		//支付成功
	public static final int PAY_FAILED_OTHER = 404;		//非微信引起的错误
	public static final int PAY_INIT_FAILED = 207;		//初始化失败
	public static final int PAY_FAILED = 200;			//支付失败
	public static final int PAY_FAILED_server = 201;	//服务器下单失败
	public static final int PAY_FAILED_WECHAT_DENIED = 202; //微信登陆过期
	public static final int PAY_FAILED_WECHAT_NOTSUPPORT = 203; //微信不支持微信支付服务
	public static final int PAY_FAILED_WECHAT_CANCEL = 204; //用户取消微信支付
	public static final int PAY_FAILED_WECHAT_COMM = 206; //支付一般性问题(微信提示)
	
	
	
	/**
	 * Login message codes. 30 carries a String in msg.obj that is passed to onLoginCallBack. Any
	 * code from 31 to 39 is reported as a login failure.
	 */
	public static final int LOGIN_SUCESSED = 30;		//微信登陆成功
	public static final int LOGIN_WECHAT_31 = 31;		//微信登陆失败
	public static final int LOGIN_WECHAT_32 = 32;		//微信登陆失败
	public static final int LOGIN_WECHAT_33 = 33;		//微信登陆失败
	public static final int LOGIN_WECHAT_34 = 34;		//微信登陆失败
	public static final int LOGIN_WECHAT_35 = 35;		//微信登陆失败

	
	
	public static final String DIMOND_50 = "1";		//50钻
	public static final String DIMOND_UNLIMIT = "2";	//无限钻
	/**
	 * These are filled by init from the asset file. They are static, so the getters return the
	 * same values whichever reference is used.
	 */
	private static String mGameCode = "";
	private static String mWTAppID = "";
	private static String mWTSECRET = "";
	public  static String userid = "";
	public  static final String SP_NAME = "save_wx ";
	public  static final String WX_PID = "save_wx_pid ";
	/**
	 * Unity game object that receives "onPayCallBack". While it is empty, results are logged but
	 * never sent to Unity.
	 */
	public static String UNITY_MSG_RECEIVER = "";
	
	
	
	
	private String currentpName = "";
	private String currentpPrice = "";
	private String currentpId = "";
	/**
	 * Order id from the server's order JSON, set in requestWeixinPay. onPayResp reads it when the
	 * payment succeeds, so a second purchase started before the first completes would overwrite
	 * it.
	 */
	private String oid = "";
	/**
	 * Set by ResponseHandler from the order message's bundle and paired with oid on success.
	 */
	private String oidpId = "";	//oid 的商品

	
	
	private static WechatSdk mInstance = null;
	private HandlerThread mThread;
	private Handler mBackgroundHandler;
	private Handler mResponseHandler;
	private String muserId;
	private Context mContext;
	private IPayWechatBack mPayCallBack;
	private IWXAPI mWxApi;

	
	
	public String getWTAppID(){
		return mWTAppID;
	}
	
	
	public String getWTSECRET(){
		return mWTSECRET;
	}
	public String getGameCode(){
		return mGameCode;
	}
	
	private WechatSdk() {
	}

	/**
	 * This API can be used by other Modules to get a object of this mInstance.
	 * @return A Reference to WechatSdk
	 */
	public static WechatSdk getInstance() {
		// Lazy creation with no locking, so the first call should come from a single thread.
		if (mInstance == null) {
			mInstance = new WechatSdk();
		}
		return mInstance;
	}
	
	public static void initFromUnity(boolean isLog, Context mContext, final String userId,String unityMsgReceiver){
		Log.i("WechatSdk-unity","into initFromUnity");
		Log.i("WechatSdk-unity","into initFromUnity: isDebug ="+isLog);
		Log.i("WechatSdk-unity","into initFromUnity: userId ="+userId);
		Log.i("WechatSdk-unity","into initFromUnity: unity_msg_receiver ="+unityMsgReceiver);
		UNITY_MSG_RECEIVER = unityMsgReceiver;
		userid = userId;
		// This callback serves both live payments and repaired orders. Every successful order
		// reaches Unity only after consumerId has been sent for it.
		getInstance().init(isLog, mContext, userid, new IPayWechatBack() {
			@Override
			public void onPayCallBack(final int status, final String msg, final ArrayList<WTProductInfo> infos) {
				Log.i("WechatSdk-unity","into onPayCallBack: status ="+status);
				Log.i("WechatSdk-unity","into onPayCallBack: msg ="+msg);
				
					try{
						// Sends one Unity message per product. For example, a repair that returns
						// two orders produces two messages, and each order is consumed before its
						// message is sent.
						if ((status == PAY_SUCESSED || status == PAY_REISSUE) && infos != null && infos.size() > 0) {
							for (int i = 0; i < infos.size(); i++) {
								JSONObject obj = new JSONObject();
								obj.put("status", status);
								obj.put("message", msg);
								obj.put("count", 0);
								obj.put("isSandBox",0);
								obj.put("userId",userId);
								String orderId = infos.get(i).getoId();
								obj.put("productId",infos.get(i).getpId());
								obj.put("orderId",orderId);
								obj.put("originalTransactionId",orderId);
								Log.i("WechatSdk-unity","into onPayCallBack consumerId");
								getInstance().consumerId(orderId);
								if(!TextUtils.isEmpty(UNITY_MSG_RECEIVER)){
									UnityPlayer.UnitySendMessage(UNITY_MSG_RECEIVER, "onPayCallBack", obj.toString());
								}
							}
						} else {
							JSONObject obj = new JSONObject();
							obj.put("status", status);
							obj.put("message", msg);
							obj.put("count", 0);
							obj.put("isSandBox",0);
							obj.put("userId",userId);
							
							// Failure results usually carry no product list, so "0" is sent for
							// productId and orderId. When a list is present, its first entry is
							// used.
							String pid = "0",oId = "0";
							if(infos != null && infos.size() > 0){
								oId = infos.get(0).getoId();
								pid = infos.get(0).getpId();
							}
							obj.put("productId",pid);
							obj.put("orderId",oId);
							obj.put("originalTransactionId",oId);
							
							if(!TextUtils.isEmpty(UNITY_MSG_RECEIVER)){
								UnityPlayer.UnitySendMessage(UNITY_MSG_RECEIVER, "onPayCallBack", obj.toString());
							}
						}
					}catch(Exception e){
						Log.i("WechatSdk-unity","into onPayCallBack Exception ="+e.getMessage());
					}
			}

			@Override
			public void onLoginCallBack(final int status, final String msg) {
				Log.i("WechatSdk-unity","into onLoginCallBack: status = "+status);
				Log.i("WechatSdk-unity","into onLoginCallBack: msg = "+msg);
			}
		});
	}
	
	public static void requestPayFromUnity(String userId,String productId,String productName, String price){
		Log.i("WechatSdk-unity","into requestPayFromUnity: uId = "+userId);
		Log.i("WechatSdk-unity","into requestPayFromUnity: proId = "+productId);
		Log.i("WechatSdk-unity","into requestPayFromUnity: productName = "+productName);
		Log.i("WechatSdk-unity","into requestPayFromUnity: price = "+price);
		getInstance().requestPay(userId,productId,productName,price);
	}
	



	public void init(boolean isLog, Context mContext, String userId,IPayWechatBack mPayCallBack) {
		WechatLog.isLog = isLog;
		WechatLog.showLog("init");
		this.muserId = userId;
		this.mContext = mContext;
		///////////加载数据
		String result = getJson("wechat_sdk.txt",mContext);
		try {
			JSONObject jsonObject = new JSONObject(result);
			this.mGameCode = jsonObject.getString("gamecode");
			this.mWTAppID = jsonObject.getString("wx_appid");
			this.mWTSECRET = jsonObject.getString("appsecret");
		} catch (JSONException e) {
		}
		
		WechatLog.showLog("mGameCode = "+mGameCode+"  mWTAppID = "+mWTAppID);
		
		if(TextUtils.isEmpty(mGameCode) || TextUtils.isEmpty(mWTAppID) || TextUtils.isEmpty(mWTSECRET)){
			throw new RuntimeException("assets/wechat_sdk.txt 未配置正确");
		} 
		
		mWxApi = WXAPIFactory.createWXAPI(mContext, mWTAppID);
		
		// The background thread must be started before its looper is used for mBackgroundHandler.
		// ResponseHandler uses the default Handler constructor, so it is bound to the looper of
		// the thread that calls init, and that thread must have one.
		this.mThread = new HandlerThread("midas_thread");
		this.mThread.start();
		this.mBackgroundHandler = new Handler(this.mThread.getLooper());
		this.mResponseHandler = new ResponseHandler();
		this.mPayCallBack = mPayCallBack;
		// Runs only if isInit passes, which needs a non-empty userId. init with an empty userId
		// therefore skips the order repair.
		repairOrder();
	}
	
	public void repairOrder(){
		if(isInit()) repairOrder(2);
	}

	private String getJson(String fileName, Context context) {
		StringBuilder sb = new StringBuilder();
		AssetManager am = context.getAssets();
		// Lines are joined with no separator between them. That is enough for single-object JSON
		// but would merge tokens that span line breaks.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(am.open(fileName)))) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private boolean isInit() {
		// Requires the app id, context, API object and a non-empty user id. All of these are set
		// by init, or by requestPay for the user id.
		if (!TextUtils.isEmpty(mWTAppID) && mContext != null && mWxApi != null && !TextUtils.isEmpty(muserId)) {
			return true;
		}
		return false;
	}

	/**
	 * 微信登陆
	 */
	public void doLogin() {

		// Uses mWxApi, so calling this before init throws instead of returning.
		if(!isWXAppInstalled()){
			WechatLog.showLog("您还未安装微信客户端");
			return;
		}
		
		WechatLog.showLog("doLogin");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "diandi_wx_login";
		WechatSdk.getInstance().mWxApi.sendReq(req);
	}
	
	public void getAccess_token(final String code) {
		WechatLog.showLog("getAccess_token");
        // Runs the HTTP exchange on the background thread. Its outcome comes back to
        // ResponseHandler as code 30 or as a code from 31 to 39.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
    			HttpGetUtil.httpGetAccess_token(code,mResponseHandler);
            }
        });
	}


	public void requestPay(String proId, String productName,String price) {
		this.requestPay(this.muserId, proId,productName,price);
	}

	public void requestPay(String proId, String productName,String price, IPayWechatBack mPayCallBack) {
		this.mPayCallBack = mPayCallBack;
		this.requestPay(this.muserId, proId,productName,price);
	}

	/**
	 * 支付
	 * @param userId
	 * @param proId
	 * @param productName
	 * @param price
	 */
	public void requestPay(final String userId, final String proId, final String productName, final String price) {
		// The product fields are stored before the checks because requestLocalOrder reads them
		// from the instance. The given userId also replaces the one set in init.
		this.currentpId = proId;
		this.currentpName = productName;
		this.currentpPrice = price;
		this.muserId = userId;
		
		if (!isInit()) {
			this.sendPayCallBack(PAY_INIT_FAILED, "init failed", null);
			return;
		}
		
		if(!isWXAppInstalled() || !isPaySupported()){
			this.sendPayCallBack(PAY_FAILED_WECHAT_NOTSUPPORT, "wechat_notsupport", null);
			return;
		}
		this.requestLocalOrder();
	}

	public void requestWeixinPay(final String json) {
		WechatLog.showLog("requestWeixinPay json = " + json);
		try {
			// Each early exit carries its own suffix (-01 empty body, -02 no oid, -03 unparsable
			// JSON), so the failure point can be told apart from the message.
			if(TextUtils.isEmpty(json)){
				sendPayCallBack(PAY_FAILED_server, "服务器下单失败!-01", null);
				return ;
			}
			JSONObject jsonObject = new JSONObject(json);
			// optString returns an empty string for a missing key, so a reply without "oid" ends
			// here with a failure instead of an exception.
			this.oid = jsonObject.optString("oid");
			if(TextUtils.isEmpty(this.oid)){
				sendPayCallBack(PAY_FAILED_server, "服务器下单失败!-02", null);
				return ;
			}
			PayReq req = new PayReq();
			req.appId = jsonObject.optString("appid");
			req.partnerId = jsonObject.optString("partnerid");
			req.prepayId = jsonObject.optString("prepayid");
			req.nonceStr = jsonObject.optString("noncestr");
			req.timeStamp = jsonObject.optString("timestamp");
			req.packageValue = jsonObject.optString("package");
			req.sign = jsonObject.optString("sign");
			req.extData = "app data"; // optional
			WechatLog.showLog(req.appId+"----"+req.partnerId+"----"+req.prepayId+"----"+req.nonceStr+"----"+req.timeStamp+"----"+req.packageValue+"----"+req.sign);
			// The outcome arrives later through onPayResp, not as a return value.
			mWxApi.sendReq(req);
		} catch (JSONException e) {
			this.sendPayCallBack(PAY_FAILED_server, "服务器下单失败!-03", null);
			e.printStackTrace();
		}
	}

	public void repairWeixinPay(JSONArray idArray) {

		// An empty or null array sends no callback at all, so Unity hears nothing when there are
		// no orders to repair.
		if (idArray == null || idArray.length() <= 0) {
			return;
		}
		
		final ArrayList<WTProductInfo> infos = new ArrayList<WTProductInfo>();
		for (int i = 0; i < idArray.length(); i++) {
			try {
				// Malformed entries are skipped one at a time, and the valid ones are still
				// reported together under PAY_REISSUE.
				JSONObject jsonObject = idArray.getJSONObject(i);
				WTProductInfo info = new WTProductInfo();
				info.setpId(jsonObject.optString("productCode"));
				info.setoId(jsonObject.optString("orderId"));
				infos.add(info);
			} catch (JSONException e) {
			}
		}

		sendPayCallBack(PAY_REISSUE, "success", infos);
	}
	

	/**
	 * 支付返回
	 * @param resp
	 */
	public void onPayResp(BaseResp resp) {
		WechatLog.showLog("onResp----" + resp.getType());
		
		// A response of any other type, and any pay error code not matched below, falls through to
		// the PAY_FAILED_OTHER report.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) { // 微信支付
			int errorCode = resp.errCode;
			switch (errorCode) {
			case BaseResp.ErrCode.ERR_COMM:
				sendPayCallBack(PAY_FAILED_WECHAT_COMM,
						"支付异常,请检查微信或恢复购买!", null);
				return;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				sendPayCallBack(PAY_FAILED_WECHAT_CANCEL, "用户取消", null);
				return;
			case BaseResp.ErrCode.ERR_OK:
				// Builds the single-product list from the most recent order's oid and oidpId, and
				// the Unity callback consumes that order.
				final ArrayList<WTProductInfo> infos = new ArrayList<WTProductInfo>();
				WTProductInfo info = new WTProductInfo();
				info.setoId(this.oid);
				info.setpId(this.oidpId);
				infos.add(info);
				sendPayCallBack(PAY_SUCESSED, "success", infos);
				return;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				sendPayCallBack(PAY_FAILED_WECHAT_DENIED, "微信登陆过期", null);
				return;
			default:
			}
		}
		sendPayCallBack(PAY_FAILED_OTHER, "支付失败", null);
	}
	


	public void onLoginResp(BaseResp resp) {
		WechatLog.showLog("onResp----" + resp.getType());
		
		// The SDK's own error code is passed through as the status, not mapped into the 31 to 35
		// login codes.
		if(resp.errCode != BaseResp.ErrCode.ERR_OK){
			WechatLog.showLog("登录失败");
			sendLoginCallBack(resp.errCode,"登陆失败");
			return;
		}
		// The cast assumes every response routed here comes from a SendAuth request.
		String code = ((SendAuth.Resp)resp).code;
		WechatLog.showLog("code = "+code);
		WechatSdk.getInstance().getAccess_token(code);
	}

	private void sendPayCallBack(final int status, final String msg, final ArrayList<WTProductInfo> infos) {
		// Without a registered callback, results are dropped after logging nothing.
		if(this.mPayCallBack!=null){
			WechatLog.showLog("status = "+status+", msg="+msg);
			this.mPayCallBack.onPayCallBack(status, msg, infos);
		}
	}
	private void sendLoginCallBack(final int status, final String msg) {
		if(this.mPayCallBack!=null){
			WechatLog.showLog("status = "+status+", msg="+msg);
			this.mPayCallBack.onLoginCallBack(status, msg);
		}
	}
	
	private boolean isPaySupported() {
		// True when the installed app reports an API level at least as high as the SDK's payment
		// minimum.
		return mWxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}

	private boolean isWXAppInstalled() {
		return mWxApi.isWXAppInstalled();
	}

	private class ResponseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			System.out.println("ResponseHandler----" + msg.what);
			if (msg.what == PAY_REQUESTORDERID_10) {
				oidpId = msg.getData().getString("productId");
				requestWeixinPay((String) msg.obj);
			} else if (msg.what == PAY_REPAIRORDERID_20) {
				repairWeixinPay((JSONArray) msg.obj);
			} else if(msg.what == LOGIN_SUCESSED) {
				sendLoginCallBack(LOGIN_SUCESSED, (String)msg.obj);
			}  else if (PAY_REQUESTORDERID_10 < msg.what
					&& msg.what < PAY_REPAIRORDERID_20) {
				sendPayCallBack(msg.what, "支付失败", null);
			}  else if (PAY_REPAIRORDERID_20 < msg.what
					&& msg.what <= PAY_REPAIRORDERID_26) {
				sendPayCallBack(msg.what, "支付失败", null);
			} else if(LOGIN_SUCESSED < msg.what
					&& msg.what < LOGIN_SUCESSED+10) {
				sendLoginCallBack(msg.what,"登陆失败");
			}
		}
	}

	private void requestLocalOrder() {

		WechatLog.showLog("checkLocalOrder");
		// The product id is captured now, so the background request carries the id of this
		// purchase even if the fields change before it runs.
		final String pId = currentpId;
		// Only productName is URL-encoded. The user id, product id, game code and price go into
		// the query string as they are.
		final String params ="socialId="+muserId
				+"&productId="+currentpId
				+"&gameCode="+getGameCode()
				+"&productName="+URLEncoder.encode(currentpName)
				+"&price="+currentpPrice;
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				
				System.out.println("params"+params);
			HttpGetUtil.httpGetRequestGetOrdid(params, pId, mResponseHandler);
			}
		});
	}

	private void repairOrder(final int channelid) {

		WechatLog.showLog("checkLocalOrder");
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				String mparams = "";
				JSONObject jsonObject = new JSONObject();
				try {
					// Both channels put the same userId. For example, channel 2 with user "u1" and
					// game "g" encodes {"userId":"u1","channelId":2,"gameCode":"g"} as the content
					// value.
					if (channelid == 2) { // 微信
						jsonObject.put("userId", muserId);
					} else if (channelid == 1) {
						jsonObject.put("userId", muserId);
					}
					jsonObject.put("channelId", channelid);
					jsonObject.put("gameCode", getGameCode());
					// If encoding fails, mparams stays empty and the request is still sent with an
					// empty content value.
					mparams = URLEncoder.encode(jsonObject.toString(), "UTF-8");
				} catch (Exception e) {
					WechatLog.showLog( e.getMessage());
				}
				String params = "key=11&content=" + mparams;
				HttpGetUtil.httpGetRequestRepairOrdid(params, mResponseHandler);
			}
		});
	}
	
	/**
	 * Called by the Unity callback for each successful order. Channel 2 matches the channel that
	 * repairOrder() queries.
	 */
	public void consumerId(String orderId){
		PayConsumeWTOrder.getInstance().sendConsumeOrder(muserId, orderId, null,2);
	}

}
