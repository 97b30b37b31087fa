// Stand-in for android-spinnerwheel (no registry serves it):
// an adapter whose items are a layout (or a plain TextView) showing getItemText(index).
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	/** The item is a plain TextView made here. */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/** The item layout has no text view to fill (or the item is the text view itself, for the text id). */
	protected static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView != null ? convertView : makeView(itemResourceId, parent);
		TextView text = textView(view, itemTextResourceId);
		if (text != null) {
			CharSequence s = getItemText(index);
			text.setText(s == null ? "" : s);
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				configureTextView(text);
			}
		}
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : makeView(itemResourceId, parent);
		TextView text = textView(view, itemTextResourceId);
		if (text != null) {
			text.setText("");
		}
		return view;
	}

	/** Looks of the plain TextView items. */
	protected void configureTextView(TextView view) {
		view.setTextColor(Color.DKGRAY);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(24);
		view.setLines(1);
	}

	private View makeView(int resource, ViewGroup parent) {
		if (resource == TEXT_VIEW_ITEM_RESOURCE) {
			return new TextView(context);
		}
		return inflater.inflate(resource, parent, false);
	}

	private static TextView textView(View view, int textResource) {
		if (textResource == NO_RESOURCE) {
			return view instanceof TextView ? (TextView) view : null;
		}
		return (TextView) view.findViewById(textResource);
	}
}
