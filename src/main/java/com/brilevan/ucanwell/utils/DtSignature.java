/*
 * A lazily created singleton that loads the native library "brilevan" when the class initializes
 * and passes a JSON string to a native method that returns a signature code.
 */
package com.brilevan.ucanwell.utils;

public class DtSignature {

	static {
		// If the library cannot be loaded, class initialization fails, so getInstance can never
		// succeed.
		System.loadLibrary("brilevan");
	}
	private static DtSignature mInstance = null;

	public static DtSignature getInstance() {
		if (mInstance == null) {
			synchronized (DtSignature.class) {
				if (mInstance == null) {
					mInstance = new DtSignature();
				}
			}
		}
		return mInstance;
	}

	private DtSignature() {

	}

	public String generateSignCode(String jsonStr) {
		return generateSignCodeNative(jsonStr);
	}

	private native String generateSignCodeNative(String jsonStr);
}
