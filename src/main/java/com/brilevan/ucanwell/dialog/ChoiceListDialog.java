/*
 * Builds a custom-styled dialog with no window title and a list of the given strings. A tap first
 * closes the dialog, then hands the same parent, view, position and id to the caller's listener,
 * which may be null. setTitle writes to the layout's own title view rather than the window title.
 */
package com.brilevan.ucanwell.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

import java.util.List;

/**
 * 选择列表对话框：列出若干项，点一项后关闭对话框并把点击交给调用者。标题默认不显示。
 */
public class ChoiceListDialog extends Dialog {

	private TextView mTvTitle;

	/**
	 * items becomes the ArrayAdapter's backing list, so the position passed to the listener is an
	 * index into it.
	 */
	public ChoiceListDialog(Context context, List<String> items,
			final AdapterView.OnItemClickListener listener) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_choice_list, null);
		mTvTitle = (TextView) contentView.findViewById(R.id.title);
		ListView listView = (ListView) contentView.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.item_choice_list, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (listener != null) {
					listener.onItemClick(parent, view, position, id);
				}
			}
		});
		setContentView(contentView);
	}

	/**
	 * Overrides Dialog.setTitle, so the text goes to the layout's title view, and that view is
	 * made visible by the same call.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTvTitle.setText(title);
		mTvTitle.setVisibility(View.VISIBLE);
	}
}
