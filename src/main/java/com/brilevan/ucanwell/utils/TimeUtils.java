/*
 * Formats a Date as a relative Chinese label for display, choosing the form by comparing calendar
 * days in the default time zone.
 */
package com.brilevan.ucanwell.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * 友好时间：刚刚、N分钟前、N小时前（同一天内）、昨天 HH:mm，再早为 yyyy-MM-dd HH:mm
	 */
	public static String friendlyTime(Date time) {
		if (time == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - time.getTime();
		Calendar then = Calendar.getInstance();
		then.setTime(time);
		boolean sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		// A later time on the same day fails diff >= 0 and falls through to the dated forms.
		if (sameDay && diff >= 0) {
			long minutes = diff / 60000;
			if (minutes < 1) {
				return "刚刚";
			}
			if (minutes < 60) {
				return minutes + "分钟前";
			}
			// Integer division floors the hours: 150 minutes gives "2小时前".
			return (minutes / 60) + "小时前";
		}
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(time);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(time);
	}
}
