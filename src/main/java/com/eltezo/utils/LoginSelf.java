/*
 * Defines the login listener interfaces and static entry points that forward to LoginManage, so
 * callbacks arrive on that class's worker threads.
 */
package com.eltezo.utils;

public class LoginSelf {

	public static interface OnLoginActionListener {
		void onTimeOut();

		void onFailure();

		void onSuccess();
	}

	/**
	 * Adds OnResult for when more than one gateway answers; both arrays are fetched for the same
	 * gateway count.
	 */
	public static interface OnLANActionListener extends OnLoginActionListener {
		void OnResult(String[] ip, String[] snids);
	}

	public static interface OnWANActionListener extends OnLoginActionListener {
		void OnUserError();
	}
	

	public static void LANLogin( final OnLANActionListener paramListener) {
		LoginManage.LANLogin(paramListener);
	}

	public static void LANByIpLogin(final String paramIp,
			final String paramSnid,
			final OnLoginActionListener paramListener) {

		LoginManage.LANByIpLogin(paramIp, paramSnid, paramListener);

	}

	public static void WANLogin(final String paramUserName,
			final String paramUserPasswd,
			final OnWANActionListener paramListener) {
		LoginManage.WANLogin(paramUserName, paramUserPasswd, paramListener);
	}

}
