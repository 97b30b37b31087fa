/*
 * Builds the signed POST that fetches device types from URL_BASE + "device/get_type". The
 * constructor keeps the uid and token, and getUrl and getParams supply the address and fields for
 * the base request.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取设备分类列表/device/get_type
public class PostGetDeviceType extends BasePostRequest {

	private String mUid, mToken;

	public PostGetDeviceType(String uid, String token) {
		mUid = uid;
		mToken = token;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "device/get_type";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();

		try {
			// 获取本地基础信息
			String mac = this.getMac();
			String version = this.getVersion();
			// Milliseconds since the epoch as a decimal string, read again on each getParams call,
			// so each built request carries a new rtime and sign.
			String rtime = System.currentTimeMillis() + "";

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("mac", mac);
			paramsMap.put("version", version);
			paramsMap.put("rtime", rtime);
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);

			// 获取sign
			String mSign = this.getSign(paramsMap);

			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			// On any exception the trace is printed and the map is returned as filled so far,
			// which may lack sign.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
