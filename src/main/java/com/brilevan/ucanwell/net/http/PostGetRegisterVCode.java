/*
 * Requests a registration verification code for a phone number from URL_BASE +
 * "user/getRegisterVCode" through the shared Volley queue. The constructor fixes rtime and hashes
 * PRODUCT_ID + telphone + rtime + SIGN_EXTRA into the sign, so reordering the concatenation
 * changes the sign. Listeners must be set before execute, which passes them to the DtJsonRequest
 * it queues.
 */
package com.brilevan.ucanwell.net.http;

import com.android.volley.Response;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.MD5Utils;
import com.brilevan.ucanwell.volley.DtJsonRequest;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 获取注册验证码/user/getRegisterVCode
public class PostGetRegisterVCode {

	private static final String url = Constants.URL_BASE
			+ "user/getRegisterVCode";

	private DtJsonRequest mRequest;
	private Response.Listener<JSONObject> mListener;
	private Response.ErrorListener mErrorListener;

	private String mTelphone;
	private String mRtime;
	private String mSign;

	public PostGetRegisterVCode(String telphone) {
		try {
			mTelphone = telphone;
			// For example, at 1500000000000 ms since the epoch, rtime becomes "1500000000000".
			mRtime = System.currentTimeMillis() + "";
			mSign = MD5Utils.stringToMD5(Constants.PRODUCT_ID + mTelphone + mRtime
					+ Constants.SIGN_EXTRA);
		} catch (Exception e) {
			// If hashing throws, mSign stays null and the request is later sent with a null sign.
			e.printStackTrace();
		}
	}

	public void execute() {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("telphone", mTelphone);
			paramsMap.put("rtime", mRtime);
			paramsMap.put("sign", mSign);

			mRequest = new DtJsonRequest(url, paramsMap, mListener,
					mErrorListener);
			// Calling execute again queues another request that carries the same rtime and sign.
			DtVolley.getInstance().getRequestQueue().add(mRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(Response.Listener<JSONObject> listener) {
		mListener = listener;
	}

	public void setErrorListener(Response.ErrorListener errorListener) {
		mErrorListener = errorListener;
	}

}
