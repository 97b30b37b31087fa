// Stand-in for the JPush SDK (not served by any registry; a remote push service). The push server is
// PushServer in this process: init registers the device (a registration id), which can then set its
// tags, and a push to this device's registration id arrives as a custom message (ACTION_MESSAGE_RECEIVED).
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;

public final class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** JPush's code for a request that got no answer from the server in time. */
	private static final int ERROR_TIMEOUT = 6002;

	static Context sContext;
	static String sRegistrationId = "";

	private JPushInterface() {
	}

	/** Registers the device with the push server, which gives it a registration id. */
	public static void init(Context context) {
		sContext = context.getApplicationContext();
		if (sRegistrationId.isEmpty()) {
			sRegistrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
		}
	}

	/** "" until the device has registered with the push server. */
	public static String getRegistrationID(Context context) {
		return sRegistrationId;
	}

	/** Sets the device's tags; a device that never registered gets no answer in time. */
	public static void setTags(Context context, final Set<String> tags, final TagAliasCallback callback) {
		final boolean registered = !sRegistrationId.isEmpty();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(registered ? 0 : ERROR_TIMEOUT, null, tags));
		}
	}
}
