// Stand-in for the JPush push server (a remote service that can't be had here), called by the cloud
// stand-in: a custom message pushed to a registration id reaches the phone that registered it, as the
// ACTION_MESSAGE_RECEIVED broadcast, posted on its main looper.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class PushServer {

	private PushServer() {
	}

	/** Pushes a custom message (text and extras JSON); false when no phone has this registration id. */
	public static boolean pushMessage(String registrationId, String message, String extras) {
		final Context phone = JPushInterface.sContext;
		if (phone == null || registrationId == null || !registrationId.equals(JPushInterface.sRegistrationId)) {
			return false;
		}
		final Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(phone.getPackageName())
				.addCategory(phone.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, extras);
		new Handler(Looper.getMainLooper()).post(() -> phone.sendBroadcast(intent));
		return true;
	}
}
