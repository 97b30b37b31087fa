/*
 * Prints debug messages to logcat and stdout while the level is below INFO, and queues them to
 * FileLogsUtils when file logging is on.
 */
package com.brilevan.ucanwell.utils;

import android.util.Log;

/** 日志打印统一管理类 */
public class Debugger {
	public static final int NO_LOG = 7;
	public static final int ERROR = 6;
	public static final int WARN = 5;
	public static final int INFO = 4;
	public static final int DEBUG = 3;
	public static final int VERBOSE = 2;
	private static int mLevel = VERBOSE;
	private static final int TAG_MAX_LENGTH = 23;

	// 是否将日志写入文件
	private static boolean isWriteLogFile = false;
	public static void logD(String tag, String msg) {
		// A tag of 23 or more characters is cut to its first 23.
		if (tag != null && tag.length() >= TAG_MAX_LENGTH) {
			tag = tag.substring(0, TAG_MAX_LENGTH);
		}
		// With the default level VERBOSE (2) output is on; set mLevel to INFO or above to silence
		// it.
		if (mLevel < INFO) {
			Log.d(tag, msg);
			System.out.println(tag + ": " + msg);
		}
		if (isWriteLogFile) {
			FileLogsUtils.getInstance().putLog(tag, msg);
		}
	}
}
