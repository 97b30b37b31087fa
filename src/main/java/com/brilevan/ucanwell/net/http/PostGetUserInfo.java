/*
 * Builds the signed POST for the user's profile at URL_BASE + "new/user/get_user_info". It sends
 * the stored uid and token with the device mac, app version, a fresh timestamp and platform "1".
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取用户信息/new/user/get_user_info
public class PostGetUserInfo extends BasePostRequest {

	private String mUid, mToken;

	public PostGetUserInfo(String uid, String token) {
		mUid = uid;
		mToken = token;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "new/user/get_user_info";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();

		try {
			// 获取本地基础信息
			String mac = this.getMac();
			String version = this.getVersion();
			String rtime = System.currentTimeMillis() + "";

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("mac", mac);
			paramsMap.put("version", version);
			paramsMap.put("rtime", rtime);
			paramsMap.put("platform", "1");
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);

			// 获取sign
			String mSign = this.getSign(paramsMap);

			// The sign is computed over every other field and put last, so a field added after
			// this line would not be part of the signed map.
			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			// Any exception is printed and the map built so far is returned.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
