// Stand-in for AndroidPicker's WheelView (no registry serves AndroidPicker): one column of strings
// to pick from, on Android's NumberPicker.
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.List;

public class WheelView extends NumberPicker {

	/**
	 * The divider lines around the selected row. ratio is the part of the line's length left out;
	 * NumberPicker draws full-length dividers, which is ratio 0.
	 */
	public static class LineConfig {
		final float ratio;

		public LineConfig(float ratio) {
			this.ratio = ratio;
		}
	}

	public WheelView(Context context) {
		super(context);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	/** Shows the items and selects index (0 when out of range). */
	public void setItems(List<String> items, int index, boolean cycle) {
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(Math.max(0, items.size() - 1));
		setDisplayedValues(items.isEmpty() ? new String[] { "" } : items.toArray(new String[0]));
		setValue(index >= 0 && index < items.size() ? index : 0);
		setWrapSelectorWheel(cycle);
	}
}
