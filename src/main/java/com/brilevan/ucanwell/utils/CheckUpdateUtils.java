/*
 * Sends the app's version code to the server through PostCheckUpdate and reads the JSON reply. It
 * stores the update state on MyApp and notifies an optional CheckListener. A result of "1" marks
 * the check as done. An update value of "1" means no update; any other value stores the release
 * notes and the direct URL, then shows the update dialog. A failed result, a missing or non-string
 * field, or a network error reaches onError with one generic message. Set the listener before
 * calling checkUpdate.
 */
package com.brilevan.ucanwell.utils;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.net.http.PostCheckUpdate;

import org.json.JSONObject;

public class CheckUpdateUtils {

	private static final String TAG = CheckUpdateUtils.class.getSimpleName();

	public CheckListener mListener;

	public void checkUpdate() {
		int versionCode = VersionUtil.getVersionCode();
		// The version code is sent as a decimal string; for example, 12 becomes "12".
		PostCheckUpdate check = new PostCheckUpdate("" + versionCode);
		check.setErrorListener(mCheckUpdateErrorListener);
		check.setListener(mCheckUpdateListener);
		check.execute();
	}

	private Response.Listener<JSONObject> mCheckUpdateListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response == null) {
				Debugger.logD(TAG, "response is null");
				if (mListener != null) {
					mListener.onError("网络繁忙，请稍后再试");
				}
				return;
			}

			try {
				// If the server sends a number rather than a string, the cast throws, and the
				// catch below reports an error.
				if (((String) response.get("result")).equals("1")) {
					// result 请求是否成功[1：成功]
					MyApp.getInstance().setCheckedUpdate(true);
					// update 更新标志[1:不需要 2：需要更新 3：强制更新]
					String update = (String) response.get("update");
					if (update.equals("1")) {
						MyApp.getInstance().setHasUpdate(false);
						if (mListener != null) {
							mListener.onUpdate(false);
						}
					} else {
						if (update.equals("2")) {
							MyApp.getInstance().setHasUpdate(true);
						} else if (update.equals("3")) {
							MyApp.getInstance().setHasUpdate(true);
							// "3" also sets the need-update flag, which marks a forced update.
							MyApp.getInstance().setNeedUpdate(true);
						}
						// news 更新说明
						String news = (String) response.get("news");
						// url_direct 更新地址
						String url_direct = (String) response.get("url_direct");
						MyApp.getInstance().setUpdateContent(news);
						MyApp.getInstance().setUpdateUrlDirect(url_direct);
						// The dialog is requested before the listener's onUpdate(true).
						showUpdateDialog(news);
						if (mListener != null) {
							mListener.onUpdate(true);
						}
					}
				} else {
					if (mListener != null) {
						mListener.onError("网络繁忙，请稍后再试");
					}
				}
			} catch (Throwable tr) {
				Debugger.logD(TAG, "Throwable: " + tr.toString());
				if (mListener != null) {
					mListener.onError("网络繁忙，请稍后再试");
				}
			}
		}
	};

	private Response.ErrorListener mCheckUpdateErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// For a null error, the listener is not notified.
			if (error != null) {
				// The toasts differ for no connection and for timeout, but the listener always
				// gets this same message.
				String errorMsg = "网络繁忙，请稍后再试";
				if (error instanceof NoConnectionError) {
					ToastUtils.showToast("网络异常，请检查网络是否可用");
				} else if (error instanceof TimeoutError) {
					ToastUtils.showToast("请求超时，请检查网络是否可用");
				}
				Debugger.logD(TAG, "VolleyError: " + error.toString());
				if (mListener != null) {
					mListener.onError(errorMsg);
				}
			}
		}
	};

	private void showUpdateDialog(String news) {
		ActivityShowUtils.showUpdateDialog();
	}

	public CheckListener getListener() {
		return mListener;
	}

	public void setListener(CheckListener mListener) {
		this.mListener = mListener;
	}

	public static interface CheckListener {
		public void onUpdate(boolean isUpdate);

		public void onError(String errorMsg);
	}
}
