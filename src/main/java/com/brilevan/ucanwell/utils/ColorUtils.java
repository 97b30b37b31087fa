/*
 * Turns color strings into ints, returning 0 when parsing fails, and builds ColorStateLists from
 * them. With one string, that color covers every state. With two or more, element 1 is used for
 * pressed, focused and selected, and element 0 is the default.
 */
package com.brilevan.ucanwell.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorUtils {

	public static int parseColor(String color) {
		int colorParse = 0;
		try {
			colorParse = Color.parseColor(color);
		} catch (Throwable tr) {

		}
		return colorParse;
	}

	public static ColorStateList getColorStateList(String[] colorsValue) {
		int states;
		if (colorsValue.length > 1) {
			states = 4;
		} else {
			states = 1;
		}
		int[][] stateSets = new int[states][];
		int[] colors = new int[states];
		try {
			if (colorsValue.length > 1) {
				stateSets[0] = new int[] { android.R.attr.state_pressed };
				colors[0] = parseColor(colorsValue[1]);

				stateSets[1] = new int[] { android.R.attr.state_focused };
				colors[1] = parseColor(colorsValue[1]);

				stateSets[2] = new int[] { android.R.attr.state_selected };
				colors[2] = parseColor(colorsValue[1]);

				// An empty state set matches every state, so it must come last, after the specific
				// states.
				stateSets[3] = new int[0];
				colors[3] = parseColor(colorsValue[0]);
			} else {
				stateSets[0] = new int[0];
				colors[0] = parseColor(colorsValue[0]);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new ColorStateList(stateSets, colors);
	}
}
