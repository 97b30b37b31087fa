/*
 * Volley request that sends form-encoded parameters and parses the reply body into a JSON object.
 * The constructor picks GET when the parameter map is null and POST otherwise. For a POST, Volley
 * builds the body from getParams, getParamsEncoding and getBodyContentType. It then calls
 * parseNetworkResponse on a worker thread to decode the bytes, and deliverResponse to hand the
 * parsed object to the listener.
 */
package com.brilevan.ucanwell.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DtJsonRequest extends Request<JSONObject> {

   /**
    * Charset for request.
    */
   private static final String PROTOCOL_CHARSET = "utf-8";

   /**
    * Sent as the Content-Type header; it names the same charset that getParamsEncoding gives
    * Volley for encoding the form fields.
    */
   private static final String PROTOCOL_CONTENT_TYPE = String.format(
      "application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);

   private Response.Listener<JSONObject> mListener = null;
   private Map<String, String> mParamsMap = null;

   public DtJsonRequest(String url, Map<String, String> paramsMap,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
      super(paramsMap == null ? Method.GET : Method.POST, url, errorListener);
      this.mListener = listener;
      this.mParamsMap = paramsMap;
   }
   
   @Override
   protected String getParamsEncoding() {
	   return PROTOCOL_CHARSET;
   }
   
   @Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParamsMap;
	}

   @Override
   protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
      try {
         // The charset comes from the response Content-Type header; Volley's HttpHeaderParser
         // falls back to ISO-8859-1 when the header gives none.
         String jsonString =
            new String(response.data, HttpHeaderParser.parseCharset(response.headers));
         return Response.success(new JSONObject(jsonString),
            HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
         return Response.error(new ParseError(e));
      } catch (JSONException je) {
         return Response.error(new ParseError(je));
      }
   }

   @Override
   protected void deliverResponse(JSONObject response) {
      // With a null listener the parsed response is dropped.
      if(mListener != null) {
    	  mListener.onResponse(response);
      }
   }
}
