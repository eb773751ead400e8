/*
 * Callback that gets pay results, with their product infos, and login results, as a status code
 * and a message.
 */
package com.ixvotec.sdk.wechat;

import java.util.ArrayList;

public interface IPayWechatBack {

	void onPayCallBack(int status, String msg, ArrayList<WTProductInfo> infos);

	void onLoginCallBack(int status, String msg);
}
