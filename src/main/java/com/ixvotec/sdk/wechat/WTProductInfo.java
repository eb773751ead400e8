/*
 * Mutable pair of a product id and an order id, both empty strings until set.
 */
package com.ixvotec.sdk.wechat;

public class WTProductInfo {

	private String pId = "";
	private String oId = "";

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getoId() {
		return oId;
	}

	public void setoId(String oId) {
		this.oId = oId;
	}
}
