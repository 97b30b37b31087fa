/*
 * Describes a POST to new/timer/save that updates the timer with the given id. The constructor
 * stores the timer settings and fixes rtime. getParams puts the common fields and the timer fields
 * into a new map, leaving out openTime, openSwitch and closeTime when they are null, then signs
 * it.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostEditTimer extends BasePostRequest {

	private String mUid;
	private String mToken;
	private String mId;
	private String mDeviceType;
	private String mDeviceMac;
	private String mOpenTime;
	private String mOpenSwitch;
	private String mCloseTime;
	private String mCloseSwitch;
	private String mDays;

    private String mRtime;

    /**
     * 修改定时
     * @param uid
     * @param token
     * @param id
     * @param deviceType
     * @param deviceMac
     * @param openTime
     * @param openSwitch
     * @param closeTime
     * @param closeSwitch
     * @param days
     */
	public PostEditTimer(String uid, String token, String id, String deviceType, String deviceMac, String openTime, String openSwitch,
			String closeTime, String closeSwitch, String days) {
		try {
			this.mUid = uid;
			this.mToken = token;
			this.mId = id;
			this.mDeviceType = deviceType;
			this.mDeviceMac = deviceMac;
			this.mOpenTime = openTime;
			this.mOpenSwitch = openSwitch;
			this.mCloseTime = closeTime;
			this.mCloseSwitch = closeSwitch;
			this.mDays = days;
			// rtime is fixed here, so every getParams call reuses the same value.
			this.mRtime = "" + System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "new/timer/save";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("productId", Constants.PRODUCT_ID);
		paramsMap.put("mac", getMac());
		paramsMap.put("version", getVersion());
		paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");

	    paramsMap.put("uid", mUid);
	    paramsMap.put("token", mToken);
        paramsMap.put("id", mId);
        paramsMap.put("type", mDeviceType);
	    paramsMap.put("device_mac", mDeviceMac);
	    // A skipped optional field is absent from both the request and the map getSign receives.
	    // For example, with only openTime null, getSign sees 14 entries instead of 15.
	    if (mOpenTime != null) {
	        paramsMap.put("openTime", mOpenTime);
        }
	    if (mOpenSwitch != null) {
	        paramsMap.put("openSwitch", mOpenSwitch);
        }
        if (mCloseTime != null) {
            paramsMap.put("closeTime", mCloseTime);
        }
        // closeSwitch and days are put even when they are null.
        paramsMap.put("closeSwitch", mCloseSwitch);
        paramsMap.put("days", mDays);
        
        // The sign is computed after every other entry is in place, so all of them, including any
        // optional ones present, go into getSign.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);
		return paramsMap;
	}

}
