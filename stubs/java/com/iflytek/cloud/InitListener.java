// Stand-in for the iFlytek MSC speech SDK (not served by any registry; a remote speech engine):
// told the outcome of setting up a recognizer.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
