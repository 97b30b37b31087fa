package com.brilevan.ucanwell.net.http;

import com.android.volley.Response;
import com.brilevan.ucanwell.volley.DtJsonRequest;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;

import java.util.Map;

import org.json.JSONObject;

/**
 * A signed form POST to the cloud through the Volley queue. Subclasses give the url and the
 * params map (common params plus their own, then "sign"); the common values and the sign are
 * ParamsHelper's, the same ones the Retrofit requests send.
 */
public abstract class BasePostRequest {

    private Response.Listener<JSONObject> mListener;

    private Response.ErrorListener mErrorListener;

    protected abstract String getUrl();

    protected abstract Map<String, String> getParams();

    /**
     * The phone's Wi-Fi MAC sent as "mac".
     */
    protected String getMac() {
        return ParamsHelper.getMac();
    }

    /**
     * The app version code sent as "version".
     */
    protected String getVersion() {
        return ParamsHelper.getVersion();
    }

    /**
     * MD5 of the key-sorted "k=v" pairs joined by "&" plus "&key=" and the sign suffix.
     */
    protected String getSign(Map<String, String> paramsMap) {
        return ParamsHelper.getSign(paramsMap);
    }

    /**
     * Must be set before execute(), which hands the listeners to the request it builds.
     */
    public void setListener(Response.Listener<JSONObject> listener) {
        mListener = listener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void execute() {
        DtJsonRequest request = new DtJsonRequest(getUrl(), getParams(), mListener, mErrorListener);
        DtVolley.getInstance().getRequestQueue().add(request);
    }
}
