// Stand-in for the iFlytek MSC speech SDK (not served by any registry; a remote speech engine):
// the speech engine can't be reached here, so setting up reports that error to the InitListener and
// every dictation session ends with it through the RecognizerListener; nothing is ever recognized.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
	/** MSC's code for "no network connection to the speech service". */
	private static final int ERROR_NO_NETWORK = 20001;
	private static final String NO_NETWORK = "无有效的网络连接";

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, String> parameters = new HashMap<>();
	private Runnable pending;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			recognizer.main.post(() -> listener.onInit(ERROR_NO_NETWORK));
		}
		return recognizer;
	}

	/** A null value removes the parameter; "params" with null clears them all. */
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			parameters.clear();
		} else if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
		return true;
	}

	/** Starts a session (0); the session then ends with the no-network error. */
	public int startListening(final RecognizerListener listener) {
		stopListening();
		pending = () -> {
			pending = null;
			listener.onError(new SpeechError(ERROR_NO_NETWORK, NO_NETWORK));
		};
		main.post(pending);
		return 0;
	}

	public void stopListening() {
		if (pending != null) {
			main.removeCallbacks(pending);
			pending = null;
		}
	}

	/** Ends any session and releases the recognizer. */
	public boolean destroy() {
		stopListening();
		return true;
	}
}
