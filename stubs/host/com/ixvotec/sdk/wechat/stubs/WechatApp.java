// Stand-in for the WeChat app on the phone (a billing and sign-in service is not rebuilt), under Robolectric beside
// WeChat's real OpenSDK: install() puts com.tencent.mm on the phone as the OpenSDK looks for it, and answer() reads the
// request the OpenSDK sent it and answers as WeChat would. Pay answers unpaid unless a test sets paid.
package com.ixvotec.sdk.wechat.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.UUID;

public class WechatApp {

	/** Whether WeChat Pay answers paid. */
	public static boolean paid = false;

	public static void install(Context context) throws Exception {
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = wechat.packageName;
		wechat.applicationInfo.metaData = new Bundle();
		wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
		wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		shadowOf(context.getPackageManager()).installPackage(wechat);
	}

	/** WeChat's answer to the last request that reached it, or null while none has. */
	public static BaseResp answer(Context context) {
		Intent intent = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Bundle request = intent.getExtras();
		if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayReq req = new PayReq();
			req.fromBundle(request);
			PayResp resp = new PayResp();
			resp.prepayId = req.prepayId;
			resp.extData = req.extData;
			// Only success or user cancel is answered, and at once; WeChat can answer other error
			// codes and waits for the user.
			resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
			if (paid) {
				GameServer.running.paid(req.prepayId);
			}
			return resp;
		}
		SendAuth.Req req = new SendAuth.Req(request);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.state = req.state;
		resp.code = UUID.randomUUID().toString().replace("-", "");
		return resp;
	}
}
