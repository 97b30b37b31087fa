// Stand-in for the Tencent XG push SDK (not served by any registry; a remote push service): the
// registration. The push service here is in this process: it gives the device a token and answers
// the registration with the FEEDBACK broadcast that the app's XGPushBaseReceiver takes.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	static final String EXTRA_TYPE = "type", EXTRA_ERROR_CODE = "errorCode", EXTRA_TOKEN = "token";
	static final int TYPE_REGISTER = 1;

	private static String token;

	public static void registerPush(Context context) {
		final Context app = context.getApplicationContext();
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		final Intent result = new Intent(ACTION_FEEDBACK).setPackage(app.getPackageName())
				.putExtra(EXTRA_TYPE, TYPE_REGISTER).putExtra(EXTRA_ERROR_CODE, 0).putExtra(EXTRA_TOKEN, token);
		new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(result));
	}
}
