// Stand-in for the QQ connect SDK (not served by any registry; a remote sign-in service):
// the callbacks of a QQ sign-in request.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
