// Stand-in for AndroidPicker's LinkagePicker (no registry serves AndroidPicker): a bottom dialog of two
// or three linked columns (each column's items depend on the choices left of it); 确定 hands the chosen
// strings to the OnLinkageListener.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.qqtheme.framework.widget.WheelView;

/**
 * Builds and shows a bottom dialog: a 取消/确定 bar above two or three WheelView columns, each filled
 * from the DataProvider. Turning the first wheel reloads the second wheel, and any third wheel,
 * from index 0. Turning the second wheel reloads the third. 确定 reads each wheel's index back into
 * the lists loaded last. The setters only store values, which show() reads when it builds the
 * dialog.
 */
public class LinkagePicker {

	public interface DataProvider {
		boolean isOnlyTwo();

		List<String> provideFirstData();

		List<String> provideSecondData(int firstIndex);

		List<String> provideThirdData(int firstIndex, int secondIndex);
	}

	public interface OnLinkageListener {
		void onPicked(String first, String second, String third);
	}

	private final Activity activity;
	private final DataProvider provider;
	private String[] labels = { "", "", "" };
	private boolean cycleDisable;
	private int selectedFirst, selectedSecond;
	/** NumberPicker draws full-length dividers, which is what the ratio 0 the app passes asks for. */
	private WheelView.LineConfig lineConfig;
	private OnLinkageListener onLinkageListener;
	private List<String> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();

	public LinkagePicker(Activity activity, DataProvider provider) {
		this.activity = activity;
		this.provider = provider;
	}

	public void setLabel(String firstLabel, String secondLabel, String thirdLabel) {
		labels = new String[] { firstLabel, secondLabel, thirdLabel };
	}

	public void setCycleDisable(boolean cycleDisable) {
		this.cycleDisable = cycleDisable;
	}

	public void setSelectedIndex(int firstIndex, int secondIndex) {
		selectedFirst = firstIndex;
		selectedSecond = secondIndex;
	}

	public void setLineConfig(WheelView.LineConfig config) {
		lineConfig = config;
	}

	public void setOnLinkageListener(OnLinkageListener listener) {
		onLinkageListener = listener;
	}

	public void show() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout bar = new LinearLayout(activity);
		TextView cancel = barButton("取消");
		TextView ok = barButton("确定");
		TextView gap = new TextView(activity);
		bar.addView(cancel);
		bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
		bar.addView(ok);
		root.addView(bar);

		LinearLayout columns = new LinearLayout(activity);
		columns.setGravity(Gravity.CENTER);
		final boolean onlyTwo = provider.isOnlyTwo();
		final WheelView firstView = column(columns, labels[0]);
		final WheelView secondView = column(columns, labels[1]);
		final WheelView thirdView = onlyTwo ? null : column(columns, labels[2]);
		root.addView(columns);

		boolean cycle = !cycleDisable;
		first = provider.provideFirstData();
		firstView.setItems(first, selectedFirst, cycle);
		second = provider.provideSecondData(firstView.getValue());
		secondView.setItems(second, selectedSecond, cycle);
		if (thirdView != null) {
			third = provider.provideThirdData(firstView.getValue(), secondView.getValue());
			thirdView.setItems(third, 0, cycle);
		}
		firstView.setOnValueChangedListener((picker, oldVal, newVal) -> {
			second = provider.provideSecondData(newVal);
			secondView.setItems(second, 0, cycle);
			if (thirdView != null) {
				third = provider.provideThirdData(newVal, 0);
				thirdView.setItems(third, 0, cycle);
			}
		});
		secondView.setOnValueChangedListener((picker, oldVal, newVal) -> {
			if (thirdView != null) {
				third = provider.provideThirdData(firstView.getValue(), newVal);
				thirdView.setItems(third, 0, cycle);
			}
		});

		cancel.setOnClickListener(v -> dialog.dismiss());
		ok.setOnClickListener(v -> {
			dialog.dismiss();
			if (onLinkageListener != null) {
				onLinkageListener.onPicked(item(first, firstView), item(second, secondView),
						thirdView == null ? "" : item(third, thirdView));
			}
		});

		dialog.setContentView(root);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dialog.show();
	}

	private static String item(List<String> items, WheelView view) {
		int i = view.getValue();
		return i >= 0 && i < items.size() ? items.get(i) : "";
	}

	private TextView barButton(String text) {
		TextView button = new TextView(activity);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		button.setPadding(pad, pad, pad, pad);
		button.setText(text);
		button.setTextSize(16);
		button.setTextColor(0xFF1E6FD9);
		return button;
	}

	private WheelView column(LinearLayout columns, String label) {
		WheelView wheel = new WheelView(activity);
		columns.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (label != null && !label.isEmpty()) {
			TextView text = new TextView(activity);
			text.setText(label);
			text.setTextColor(Color.DKGRAY);
			columns.addView(text);
		}
		return wheel;
	}
}
