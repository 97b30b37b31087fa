/*
 * Vibrates the device once for 2000 milliseconds through the system vibrator service.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
	//震动指定时间
	public  static void vibrator(Context con) {
		Vibrator vib = (Vibrator) con.getSystemService(con.VIBRATOR_SERVICE);
		vib.vibrate(2000);
	}
}
