// Stand-in for android-spinnerwheel (no registry serves it):
// the whole numbers from min to max, optionally formatted.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;
	private int unitTextResourceId = NO_RESOURCE;
	private String unit;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/**
	 * The item layout's text view, and beside it a unit label: "时" for an hour wheel, "分" for a
	 * minute wheel.
	 */
	public void setItemTextResource(int itemTextResourceId, int unitTextResourceId, boolean isHour) {
		setItemTextResource(itemTextResourceId);
		this.unitTextResourceId = unitTextResourceId;
		this.unit = isHour ? "时" : "分";
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);
		if (view != null && unitTextResourceId != NO_RESOURCE) {
			TextView unitView = (TextView) view.findViewById(unitTextResourceId);
			if (unitView != null) {
				unitView.setText(unit);
			}
		}
		return view;
	}
}
