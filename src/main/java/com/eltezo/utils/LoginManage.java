/*
 * Runs each gateway login on a new background thread and maps the integer result of the matching
 * connect call on MyApp's serial object to listener callbacks. The constants fix the codes: 1
 * success, -1 failure, -2 wrong user, -3 timeout. Callbacks therefore run on that worker thread,
 * not on the caller's thread.
 */
package com.eltezo.utils;

import com.brilevan.ucanwell.MyApp;

public class LoginManage {
	private final static int RET_CONNECT_TYPE_FAIL = -1;
	private final static int RET_CONNECT_TYPE_TIMEOUT = -3;
	private final static int RET_CONNECT_TYPE_SUC = 1;
	private final static int RET_CONNECT_TYPE_USER_ERROR = -2;
	
	public static void LANLogin(final LoginSelf.OnLANActionListener paramListener){
		new Thread(new Runnable() {
			
			public void run() {
				// Codes other than 1, values above 1, -1 and -3 fire no callback; for example 0 or
				// -2 leave the listener uncalled.
				int ret = MyApp.getInstance().getSerial().connectLANZll();
				if (ret == RET_CONNECT_TYPE_SUC) {
					paramListener.onSuccess();
				} else if (ret > RET_CONNECT_TYPE_SUC) {
					// several gateways found: ret is their count
					String[] ip = MyApp.getInstance().getSerial()
							.getGatewayIps(ret);
					String[] snid = MyApp.getInstance().getSerial()
							.getBoxSnids(ret);
					paramListener.OnResult(ip, snid);
				} else if (ret == RET_CONNECT_TYPE_FAIL) {
					paramListener.onFailure();
				} else if (ret == RET_CONNECT_TYPE_TIMEOUT) {
					paramListener.onTimeOut();
				}
			}
		}).start();
	}
	
	public static void LANByIpLogin(final String paramIp,final String paramSnid,final LoginSelf.OnLoginActionListener paramListener){
		
		new Thread(new Runnable() {
			
			public void run() {
				// Only 1, -1 and -3 are mapped here; any other return leaves the listener
				// uncalled.
				int ret = MyApp.getInstance().getSerial().connectLANZllByIp(paramIp, paramSnid);
				if (ret == RET_CONNECT_TYPE_SUC) {
					paramListener.onSuccess();
				} else if (ret == RET_CONNECT_TYPE_FAIL) {
					paramListener.onFailure();
				}else if (ret == RET_CONNECT_TYPE_TIMEOUT) {
					paramListener.onTimeOut();
				}
			}
		}).start();
		
	}
	
	public static void WANLogin(final String paramUserName,final String paramUserPasswd,final LoginSelf.OnWANActionListener paramListener){
		new Thread(new Runnable() {
			
			public void run() {
				// -2 is reported only by this method, through OnUserError. Codes outside the four
				// constants fire nothing.
				int ret = MyApp.getInstance().getSerial().connectRemoteZll(paramUserName, paramUserPasswd);
				if (ret == RET_CONNECT_TYPE_SUC) {
					paramListener.onSuccess();
				} else if (ret == RET_CONNECT_TYPE_FAIL) {
					paramListener.onFailure();
				} else if (ret == RET_CONNECT_TYPE_USER_ERROR) {
					paramListener.OnUserError();
				} else if (ret == RET_CONNECT_TYPE_TIMEOUT) {
					paramListener.onTimeOut();
				}
			}
		}).start();
		
	}

}
