/*
 * Reads this app's versionCode through the package manager of the application singleton, falling
 * back to 0 if the package lookup fails.
 */
package com.brilevan.ucanwell.utils;

import android.content.pm.PackageManager;

import com.brilevan.ucanwell.MyApp;

public class VersionUtil {

	/**
	 * 本应用的 versionCode，取不到时为 0
	 */
	public static int getVersionCode() {
		try {
			MyApp app = MyApp.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
