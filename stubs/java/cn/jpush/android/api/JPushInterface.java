// Stand-in for the JPush SDK (not served by any registry; a remote push service). No push server is
// reachable here: the device never gets a registration id, and setting tags fails with a timeout.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public final class JPushInterface {
	/** JPush's code for a request that got no answer from the server in time. */
	private static final int ERROR_TIMEOUT = 6002;

	private JPushInterface() {
	}

	/** "" until the device has registered with the push server, which never happens here. */
	public static String getRegistrationID(Context context) {
		return "";
	}

	public static void setTags(Context context, final Set<String> tags, final TagAliasCallback callback) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(ERROR_TIMEOUT, null, tags));
		}
	}
}
