/*
 * Posts a signed request to user/getCountdown for one device mac. Construction stores uid, token
 * and mac, fixes rtime, and computes the sign over productId, uid, token, mac and rtime followed
 * by SIGN_EXTRA. execute places these values in a map and queues a DtJsonRequest on the DtVolley
 * queue.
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

public class PostGetCountdown {
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    private DtJsonRequest mRequest;

    private static final String url = Constants.URL_BASE + "user/getCountdown";
    private String mUid;
    private String mToken;
    private String mMac;
    
    private String mRtime;
    private String mSign;

    public PostGetCountdown(String uid, String token, String mac) {
        try {
            mUid = uid;
            mToken = token;
            mMac = mac;
            // rtime is set once, so calling execute twice queues two requests with identical rtime
            // and sign.
            mRtime = "" + System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();
            // The parts are signed in the order they appear here. A null part becomes the text
            // null, while the map later holds a real null.
            builder.append(Constants.PRODUCT_ID + mUid + mToken + mMac + mRtime + Constants.SIGN_EXTRA);
            mSign = MD5Utils.stringToMD5(builder.toString());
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
            paramsMap.put("mac", mMac);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("sign", mSign);
            // The listener fields are read now, so set them before execute.
            mRequest = new DtJsonRequest(url, paramsMap, mListener, mErrorListener);
            DtVolley.getInstance().getRequestQueue().add(mRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(Response.Listener<JSONObject> listener) {
        this.mListener = listener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        this.mErrorListener = errorListener;
    }
}
