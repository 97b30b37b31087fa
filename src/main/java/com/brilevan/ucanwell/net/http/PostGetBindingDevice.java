/*
 * Posts a signed request to user/getUserAllDevice for the given user. The constructor stores uid
 * and token, fixes rtime, and signs productId, uid, token and rtime with SIGN_EXTRA appended.
 * execute puts those values in a new map and queues a DtJsonRequest on the shared DtVolley queue.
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

public class PostGetBindingDevice {
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    private DtJsonRequest mRequest;

    private static final String url = Constants.URL_BASE + "user/getUserAllDevice";
    private String mUid;
    private String mToken;
    
    private String mRtime;
    private String mSign;

    public PostGetBindingDevice(String uid, String token) {
        try {
            mUid = uid;
            mToken = token;
            mRtime = "" + System.currentTimeMillis();
            // A null uid or token enters this string as the text null. If anything throws, mSign
            // stays null and execute still queues the request with it.
            mSign = MD5Utils.stringToMD5(Constants.PRODUCT_ID + mUid + mToken + mRtime + Constants.SIGN_EXTRA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute() {
        try {
            // Each execute call queues a new request with the same rtime and sign.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("sign", mSign);
            
            // The request uses the listeners set before this call.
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
