/*
 * Builds and queues a signed POST to user/addTimer. The constructor copies the timer fields,
 * stamps rtime with the current milliseconds and computes mSign once. execute later puts the same
 * fields into a map and hands it to a DtJsonRequest on the shared DtVolley queue, together with
 * whatever listeners are set at that moment. Set the listeners first, then call execute.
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

public class PostAddTimer {
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    private DtJsonRequest mRequest;

    private static final String url = Constants.URL_BASE + "user/addTimer";
    private String mUid;
    private String mToken;
    private String mType;
    private String mMac;
    private String mOpenTime;
    private String mOpenSwitch;
    private String mCloseTime;
    private String mCloseSwitch;
    private String mDays;
    private String mRtime;
    private String mSign;

    /**
     * 定时
     * @param uid
     * @param token
     * @param type
     * @param mac
     * @param openTime
     * @param openSwitch
     * @param closeTime
     * @param closeSwitch
     * @param days
     */
    public PostAddTimer(String uid, String token, String type, String mac, String openTime, String openSwitch, String closeTime, String closeSwitch, String days) {
        try {
            this.mUid = uid;
            this.mToken = token;
            this.mType = type;
            this.mMac = mac;
            this.mOpenTime = openTime;
            this.mOpenSwitch = openSwitch;
            this.mCloseTime = closeTime;
            this.mCloseSwitch = closeSwitch;
            this.mDays = days;
            // rtime is fixed here, so every execute call sends the same timestamp and sign.
            this.mRtime = "" + System.currentTimeMillis();
            StringBuilder build = new StringBuilder();
            // The signed string is built in this order: productId, uid, token, type, mac,
            // openTime, closeTime, days, rtime, then SIGN_EXTRA. openSwitch and closeSwitch are
            // not part of it.
            build.append(Constants.PRODUCT_ID + mUid + mToken + mType + mMac);
            // Null times become empty strings because concatenation would otherwise insert the
            // text null. For example, openTime null and closeTime 22:00 contribute 22:00, not
            // null22:00.
            if (mOpenTime == null) {
                mOpenTime = "";
            }
            if (mCloseTime == null) {
                mCloseTime = "";
            }
            build.append(mOpenTime + mCloseTime);
            build.append(mDays + mRtime + Constants.SIGN_EXTRA);
            mSign = MD5Utils.stringToMD5(build.toString());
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
            paramsMap.put("type", mType);
            paramsMap.put("mac", mMac);
            if (mOpenTime != null) {
                paramsMap.put("openTime", mOpenTime);
            }
            paramsMap.put("openSwitch", mOpenSwitch);
            if (mCloseTime != null) {
                paramsMap.put("closeTime", mCloseTime);
            }
            paramsMap.put("closeSwitch", mCloseSwitch);
            paramsMap.put("days", mDays);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("sign", mSign);
            // The listeners are read here, so setters called after execute do not affect the
            // queued request. A null listener is passed as is.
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
