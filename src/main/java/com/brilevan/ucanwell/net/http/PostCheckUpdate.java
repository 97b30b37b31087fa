/*
 * Sends a signed POST to system/checkUpdate with the given version. The constructor fixes rtime
 * and the mac, then signs productId, version, mac and rtime followed by SIGN_EXTRA. execute puts
 * the same values in a map and queues a DtJsonRequest with the listeners set at that time.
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

public class PostCheckUpdate {
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    private DtJsonRequest mRequest;

    private static final String url = Constants.URL_BASE + "system/checkUpdate";
    private String mVersion;
    private String mRtime;
    private String mMac;
    private String mSign;

    public PostCheckUpdate(String version) {
        try {
            mVersion = version;
            mRtime = "" + System.currentTimeMillis();
            // The mac is this fixed literal, not a parameter, and it feeds both the sign and the
            // mac field.
            mMac = "38:BC:1A:9E:3B:24";
            // A null version enters the signed string as the text null, while the map holds a real
            // null.
            mSign = MD5Utils.stringToMD5(Constants.PRODUCT_ID + mVersion + mMac + mRtime + Constants.SIGN_EXTRA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute() {
        try {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("version", mVersion);
            paramsMap.put("mac", mMac);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("sign", mSign);
            // The listeners are captured at this point, so set them before calling execute.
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
