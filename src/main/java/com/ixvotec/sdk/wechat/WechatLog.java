/*
 * Debug logging under the tag WechatSdk, written only while isLog is true, which starts false.
 */
package com.ixvotec.sdk.wechat;

import android.util.Log;

public class WechatLog {

	public static boolean isLog = false;

	public static void showLog(String msg) {
		if (isLog) {
			Log.d("WechatSdk", msg);
		}
	}
}
