// Stand-in for the Tencent XG push SDK (not served by any registry; a remote push service):
// the result of a device registration (the device token).
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private String token;

	XGPushRegisterResult(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}

	public String getToken() {
		return token;
	}
}
