/*
 * Builds the signed POST for the user's grants at URL_BASE + "index.php/grant/get_my". It sends
 * the stored uid and token with the base device fields and platform "1".
 */
package com.brilevan.ucanwell.net.http;

import android.content.Context;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取我的授权/grant/get_my
public class PostGetShare extends BasePostRequest {

	private String mUid, mToken;

	public PostGetShare(Context context, String uid, String token) {
		mUid = uid;
		mToken = token;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "index.php/grant/get_my";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();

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

		// getParams has no try block, so an exception from getMac, getVersion or getSign reaches
		// the caller instead of producing a partial map.
		paramsMap.put("sign", mSign);

		return paramsMap;
	}
}
