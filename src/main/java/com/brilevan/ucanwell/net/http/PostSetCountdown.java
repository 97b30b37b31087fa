/*
 * Sends a countdown time for one device through the shared Volley request queue, without using
 * BasePostRequest. The constructor fixes every value, including the request timestamp, and
 * computes the MD5 signature at once. Listeners must be set before execute, because execute hands
 * their current values to a new DtJsonRequest and enqueues it. Calling execute again enqueues
 * another request with the same timestamp and signature.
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

public class PostSetCountdown {
    private DtJsonRequest mRequest;
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    /**
     * Built once when the class loads, from the base URL and this path.
     */
    private static final String url  = Constants.URL_BASE + "user/setCountdown";
    private String mUid;
    private String mToken;
    private String mMac;
    private String mTime;

    private String mRtime;
    private String mSign;

    public PostSetCountdown(String uid, String token, String mac, long time)
    {
        try {
            this.mUid  = uid;
            this.mToken = token;
            this.mMac   = mac;
            this.mTime  = "" + time;
            this.mRtime = "" + System.currentTimeMillis();

            // The signature input joins these values in this fixed order with no separators and
            // ends with Constants.SIGN_EXTRA; reordering or adding a field changes the digest. For
            // a time of 30 the time part is "30".
            String s = Constants.PRODUCT_ID + mUid + mToken + mMac + mTime + mRtime + Constants.SIGN_EXTRA;
            this.mSign = MD5Utils.stringToMD5("" + s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute()
    {
        try {
            // The map holds exactly the values that went into the signature string, plus the
            // signature itself; no version or platform entries are sent.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("productId", Constants.PRODUCT_ID);

            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("mac", mMac);
            paramsMap.put("time", mTime);
            paramsMap.put("rtime", mRtime);

            paramsMap.put("sign", mSign);

            // Listeners set after this line do not reach this request.
            mRequest = new DtJsonRequest(url, paramsMap, mListener, mErrorListener);
            DtVolley.getInstance().getRequestQueue().add(mRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(Response.Listener<JSONObject> listener)
    {
        this.mListener = listener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        this.mErrorListener = errorListener;
    }

}
