/*
 * Builds the signed POST that removes one of the user's device bindings at URL_BASE +
 * "device/del_user_device". It sends the uid, the token and the binding's data id as "id", with
 * the base device fields and platform "1".
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 移除用户设备绑定信息/device/del_user_device
public class PostRemoveBinding extends BasePostRequest {

	private String mUid, mToken, mDataId;

	public PostRemoveBinding(String uid, String token, String dataId) {
		try {
			mUid = uid;
			mToken = token;
			mDataId = dataId;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "device/del_user_device";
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
		// The caller's dataId is sent under the key "id".
		paramsMap.put("id", mDataId);

		// 获取sign
		String sign = this.getSign(paramsMap);

		// The sign is computed after all other fields are in place and put last.
		paramsMap.put("sign", sign);

		// With no try block, an exception from getMac, getVersion or getSign propagates to the
		// caller.
		return paramsMap;
	}

}
