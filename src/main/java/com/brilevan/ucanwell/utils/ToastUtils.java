/*
 * Shows short toasts with the application context from any thread; off the main thread the toast
 * is posted to the main looper, because a toast needs a looper thread to be created.
 */
package com.brilevan.ucanwell.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brilevan.ucanwell.MyApp;

/**
 * 短时 Toast；在非主线程调用时转到主线程显示
 */
public class ToastUtils {

	public static void showToast(final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(MyApp.getInstance(), text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MyApp.getInstance(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Resolves the string resource on the calling thread before delegating.
	 */
	public static void showToast(int resId) {
		showToast(MyApp.getInstance().getString(resId));
	}
}
