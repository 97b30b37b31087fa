/*
 * Posts a request for the user's feedback to URL_BASE + "user/getUserFeedback" through the shared
 * Volley queue. The constructor fixes rtime and hashes PRODUCT_ID, uid, token, rtime and
 * SIGN_EXTRA, in that order, into the sign. setListener and setErrorListener must run before
 * execute, because execute copies the current listeners into the DtJsonRequest it queues.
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

// 获取用户反馈/user/getUserFeedback
public class PostGetFeedback {

	private static final String url = Constants.URL_BASE
			+ "user/getUserFeedback";

	private DtJsonRequest mRequest;
	private Response.Listener<JSONObject> mListener;
	private Response.ErrorListener mErrorListener;

	private String mUid;
	private String mToken;
	private String mRtime;
	private String mSign;

	public PostGetFeedback(String uid, String token) {
		try {
			mUid = uid;
			mToken = token;
			mRtime = System.currentTimeMillis() + "";
			// If this throws, the trace is printed and mSign stays null while the fields already
			// set keep their values.
			mSign = MD5Utils.stringToMD5(Constants.PRODUCT_ID + mUid + mToken + mRtime
					+ Constants.SIGN_EXTRA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void execute() {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);
			paramsMap.put("rtime", mRtime);
			paramsMap.put("sign", mSign);

			mRequest = new DtJsonRequest(url, paramsMap, mListener,
					mErrorListener);
			// Each execute call queues a new request that reuses the same rtime and sign from
			// construction.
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
