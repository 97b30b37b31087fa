/*
 * Builds the signed POST that resets a password at URL_BASE + "new/user/reset_pwd". The username
 * and password are passed through AES256Cipher.AES_Encode in the constructor, the verification
 * code is sent as given, and the base device fields and platform "1" are added with the sign last.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.AES256Cipher;

import java.util.HashMap;
import java.util.Map;

// 重置密码/new/user/reset_pwd
public class PostResetPassword extends BasePostRequest {

	private String mUserName, mPassword, mVcode;

	public PostResetPassword(String username, String password, String vcode) {
		try {
			// 用户名和密码加密后上传
			mUserName = AES256Cipher.AES_Encode(username);
			mPassword = AES256Cipher.AES_Encode(password);
			// This runs only after both encodings succeed, so an encoding exception leaves mVcode
			// null as well.
			mVcode = vcode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "new/user/reset_pwd";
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
		paramsMap.put("username", mUserName);
		paramsMap.put("password", mPassword);
		paramsMap.put("vcode", mVcode);

		// 获取sign
		String mSign = this.getSign(paramsMap);

		// The sign covers the encoded username and password, not the plain text.
		paramsMap.put("sign", mSign);

		// Exceptions from getParams are not caught here and reach the caller.
		return paramsMap;
	}

}
