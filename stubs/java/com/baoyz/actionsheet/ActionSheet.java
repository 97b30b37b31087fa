// Stand-in for baoyz ActionSheet (no registry serves it): a sheet of buttons over the bottom of the
// activity with a cancel button below them; its colours come from the activity theme (the
// ActionSheetStyleiOS7 style in stubs/res), whose attributes live in the app's R.
package com.baoyz.actionsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

public class ActionSheet extends Fragment {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private String cancelTitle;
	private String[] otherTitles = new String[0];
	private boolean cancelableOnTouchOutside = true;
	private ActionSheetListener listener;
	private FragmentManager fragmentManager;
	private ViewGroup overlay;
	private boolean isCancel = true;
	private boolean dismissed;

	public ActionSheet() {
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public void dismiss() {
		if (!dismissed) {
			dismissed = true;
			fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.ActionSheet);
		int background = a.getColor(R.styleable.ActionSheet_actionSheetBackground, 0x80000000);
		int buttonBackground = a.getColor(R.styleable.ActionSheet_actionSheetButtonBackground, Color.WHITE);
		int otherColor = a.getColor(R.styleable.ActionSheet_actionSheetOtherTextColor, Color.BLUE);
		int cancelColor = a.getColor(R.styleable.ActionSheet_actionSheetCancelTextColor, Color.RED);
		a.recycle();

		// Unlike the library, whose panel slides up over a fading backdrop and slides away again
		// on dismiss, this stub shows and removes the backdrop and panel at once, with no
		// animation.
		FrameLayout root = new FrameLayout(context);
		View dim = new View(context);
		dim.setBackgroundColor(background);
		dim.setOnClickListener(v -> {
			if (cancelableOnTouchOutside) {
				dismiss();
			}
		});
		root.addView(dim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		int gap = dp(8);
		panel.setPadding(gap, gap, gap, gap);
		for (int i = 0; i < otherTitles.length; i++) {
			final int index = i;
			TextView button = button(context, otherTitles[i], buttonBackground, otherColor);
			button.setOnClickListener(v -> {
				if (listener != null) {
					listener.onOtherButtonClick(this, index);
				}
				isCancel = false;
				dismiss();
			});
			// Each button here is a flat colour block 48dp high with 16sp text and fixed gaps,
			// while the library draws its buttons from theme drawables and takes its padding,
			// spacing and text size from the theme as well.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
			lp.topMargin = i == 0 ? 0 : 1;
			panel.addView(button, lp);
		}
		TextView cancel = button(context, cancelTitle, buttonBackground, cancelColor);
		cancel.setOnClickListener(v -> dismiss());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
		lp.topMargin = gap;
		panel.addView(cancel, lp);
		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		overlay = root;
		((ViewGroup) getActivity().getWindow().getDecorView()).addView(root);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		if (overlay != null) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
			overlay = null;
		}
		super.onDestroyView();
		if (listener != null) {
			listener.onDismiss(this, isCancel);
		}
	}

	private TextView button(Context context, String text, int background, int textColor) {
		TextView button = new TextView(context);
		button.setGravity(Gravity.CENTER);
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setTextColor(textColor);
		button.setBackgroundColor(background);
		return button;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public static class Builder {
		private final Context context;
		private final FragmentManager fragmentManager;
		private final ActionSheet sheet = new ActionSheet();

		Builder(Context context, FragmentManager fragmentManager) {
			this.context = context;
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(int strId) {
			sheet.cancelTitle = context.getString(strId);
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			sheet.otherTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			sheet.cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			sheet.listener = listener;
			return this;
		}

		public ActionSheet show() {
			sheet.fragmentManager = fragmentManager;
			fragmentManager.beginTransaction().add(sheet, "actionSheet").commitAllowingStateLoss();
			return sheet;
		}
	}
}
