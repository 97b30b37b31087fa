/*
 * Starts the app's screens and dialogs through static helpers: login, the main screen, device web
 * pages, and the update and download dialogs. The main-screen helpers and returnLogin call
 * Activitystack.finishAll before starting the new activity. The dialog and web-page helpers catch
 * every Throwable, so a failure just shows nothing. showUpdateDialog sets MyApp's show-update flag
 * first, then hosts the dialog on Activitystack's first activity.
 */
package com.brilevan.ucanwell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dialog.DownloadApkDialog;
import com.brilevan.ucanwell.dialog.UpdateDialog;
import com.brilevan.ucanwell.ui.DeviceWebViewActivity;
import com.brilevan.ucanwell.ui.LoginActivity_;
import com.brilevan.ucanwell.ui.MainActivity_;

/**
 * 页面跳转工具类
 * 
 */
public class ActivityShowUtils {

	/**
	 * Leaves the current activities open; returnLogin is the variant that closes them first.
	 */
	public static void showLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity_.class);
		activity.startActivity(intent);
	}

	public static void showMainActivity(Activity activity) {
		Activitystack.finishAll();
		Intent intent = new Intent(activity, MainActivity_.class);
		// The main screen receives menu extra 1 from both overloads.
		intent.putExtra("extra_key_menu", 1);
		activity.startActivity(intent);
	}
	
	public static void showMainActivity(Context context) {
		Activitystack.finishAll();
		Intent intent = new Intent();
		// The target is named by package and class strings rather than a class literal, so
		// renaming MainActivity_ or the package means editing these strings too.
		intent.setClassName("com.brilevan.ucanwell", "com.brilevan.ucanwell.ui.MainActivity_");
		intent.putExtra("extra_key_menu", 1);
		// 从非 Activity 的 Context 启动，需要新任务标志
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showUpdateDialog() {
		// The flag is set even when no dialog appears: no activity, a finishing activity, or a
		// constructor that throws.
		MyApp.getInstance().setShowUpdate(true);
		Activity activity = Activitystack.getFirstActivity();
		// A dialog needs a live activity window, so a null or finishing activity is skipped.
		if (activity != null && !activity.isFinishing()) {
			try {
				UpdateDialog dialog = new UpdateDialog(activity);
				dialog.show();
			} catch (Throwable t) {
			}
		}
	}

	public static void showDownloadApkDialog(Context context) {
		try {
			DownloadApkDialog dialog = new DownloadApkDialog(context);
			dialog.show();
		} catch (Throwable t) {
		}
	}

	public static void showDeviceWebViewActivity(Context context, String url,
			String productFilesDir, boolean showBinding) {
		// Defaults the page path to "index" and delegates to the five-argument overload.
		String pagePath = "index";
		showDeviceWebViewActivity(context, url, pagePath, productFilesDir,
				showBinding);
	}
	
	public static void showDeviceWebViewActivity(Context context, String url,
			String pagePath, String productFilesDir, boolean showBinding) {
		try {
			Intent intent = new Intent(context, DeviceWebViewActivity.class);
			intent.putExtra("extra_web_url", url);
			intent.putExtra("extra_page_path", pagePath);
			intent.putExtra("extra_product_files_dir",
					productFilesDir);
			intent.putExtra("extra_key_show_binding",
					showBinding);
			context.startActivity(intent);
		} catch (Throwable t) {
		}
	}

	/**
	 * Sends the same extras as the five-argument overload plus device type and state; the key
	 * strings must match the ones the receiving activity reads.
	 */
	public static void showDeviceWebViewActivity(Context context, String url,
			String pagePath, String productFilesDir, boolean showBinding,
			int devType, int devState) {
		try {
			Intent intent = new Intent(context, DeviceWebViewActivity.class);
			intent.putExtra("extra_web_url", url);
			intent.putExtra("extra_page_path", pagePath);
			intent.putExtra("extra_product_files_dir",
					productFilesDir);
			intent.putExtra("extra_key_show_binding",
					showBinding);
			intent.putExtra("extra_dev_type", devType);
			intent.putExtra("extra_dev_state", devState);
			context.startActivity(intent);

		} catch (Throwable t) {
		}
	}

	/**
	 * Unlike showLoginActivity, calls finishAll first, so the login screen replaces the current
	 * activities.
	 */
	public static void returnLogin(Activity activity) {
		Activitystack.finishAll();
		Intent intent = new Intent(activity, LoginActivity_.class);
		activity.startActivity(intent);
	}
}
