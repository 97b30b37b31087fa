/*
 * Converts dip to pixels with the screen density; the cast truncates, so 3 dip at density 1.5
 * yields 4, not 5.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.util.TypedValue;

public class TypedValueUtils {

	public static int dipToPixel(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}
}
