// Stand-in for the QQ connect SDK (not served by any registry; a remote sign-in service):
// the error a failed QQ request reports.
package com.tencent.tauth;

public class UiError {
	public String errorDetail;
}
