/*
 * Posts a QQ login for an openid to URL_BASE + "user/qqLogin" through the shared Volley queue. The
 * constructor reads the Wi-Fi mac from the context, fixes rtime, and hashes PRODUCT_ID + openid +
 * mac + rtime + SIGN_EXTRA into the sign. Listeners must be set before execute, which builds the
 * form and queues a DtJsonRequest holding them.
 */
package com.brilevan.ucanwell.net.http;

import android.content.Context;

import com.android.volley.Response;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.MD5Utils;
import com.brilevan.ucanwell.utils.WifiUtil;
import com.brilevan.ucanwell.volley.DtJsonRequest;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// QQ登录/user/qqLogin
public class PostQQLogin {

	private static final String url = Constants.URL_BASE + "user/qqLogin";

	private DtJsonRequest mRequest;
	private Response.Listener<JSONObject> mListener;
	private Response.ErrorListener mErrorListener;

	private String mOpenid;
	private String mMac;
	private String mRtime;
	private String mSign;

	public PostQQLogin(Context context, String openid) {
		try {
			mOpenid = openid;
			// The mac is read once at construction, and the same value is both hashed into the
			// sign and sent as the mac field.
			mMac = WifiUtil.getMacAddress(context);
			mRtime = System.currentTimeMillis() + "";
			mSign = MD5Utils.stringToMD5(Constants.PRODUCT_ID + mOpenid + mMac + mRtime
					+ Constants.SIGN_EXTRA);
		} catch (Exception e) {
			// If any step throws, the later fields stay null; for example, a failing mac read
			// leaves mMac, mRtime and mSign null.
			e.printStackTrace();
		}
	}

	public void execute() {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("openid", mOpenid);
			paramsMap.put("mac", mMac);
			paramsMap.put("rtime", mRtime);
			paramsMap.put("sign", mSign);

			mRequest = new DtJsonRequest(url, paramsMap, mListener,
					mErrorListener);
			// Each call queues one more request with the values fixed at construction.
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
