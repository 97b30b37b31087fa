// Stand-in for the Tencent XG push SDK (not served by any registry; a remote push service):
// the receiver base class the app's MessageReceiver extends. It hands the registration result that
// XGPushManager's stand-in service broadcasts to onRegisterResult; no message is ever pushed here.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (XGPushManager.ACTION_FEEDBACK.equals(intent.getAction())
				&& intent.getIntExtra(XGPushManager.EXTRA_TYPE, 0) == XGPushManager.TYPE_REGISTER) {
			onRegisterResult(context, intent.getIntExtra(XGPushManager.EXTRA_ERROR_CODE, -1),
					new XGPushRegisterResult(intent.getStringExtra(XGPushManager.EXTRA_TOKEN)));
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
