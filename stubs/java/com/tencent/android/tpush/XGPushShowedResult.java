// Stand-in for the Tencent XG push SDK (not served by any registry; a remote push service):
// a notification the service has shown.
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private String content;

	public String getContent() {
		return content;
	}
}
