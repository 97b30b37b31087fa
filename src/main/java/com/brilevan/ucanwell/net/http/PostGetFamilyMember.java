/*
 * Builds the signed POST that lists family members at URL_BASE + "family/get_list". It sends the
 * stored uid and token with the device mac, app version and a timestamp taken on each getParams
 * call.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取家人信息/family/get_list
public class PostGetFamilyMember extends BasePostRequest {

	private String mUid, mToken;

	public PostGetFamilyMember(String uid, String token) {
		mUid = uid;
		mToken = token;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "family/get_list";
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
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);

			// 获取sign
			String mSign = this.getSign(paramsMap);

			// The sign is computed from the map after every other field is in it and is put last,
			// so a new field must be added before the getSign call.
			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return paramsMap;
	}

}
