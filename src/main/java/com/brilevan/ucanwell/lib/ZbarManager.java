/*
 * Exposes a native decode method backed by the zbar library.
 */
package com.brilevan.ucanwell.lib;

public class ZbarManager {

	static {
		System.loadLibrary("zbar");
	}

	public native String decode(byte[] yuvData, int w, int h, boolean output,
			int x, int y, int cropw, int croph);

}
