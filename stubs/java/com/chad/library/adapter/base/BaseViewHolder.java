// Stand-in for BaseRecyclerViewAdapterHelper 1.x's BaseViewHolder (the registry serves only the 3.x/4.x
// line, whose API differs): finds views by id, chainable setters, and the ids whose taps count as child clicks.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseViewHolder extends RecyclerView.ViewHolder {
	private final SparseArray<View> views = new SparseArray<>();
	final Set<Integer> childClickViewIds = new LinkedHashSet<>();

	public BaseViewHolder(View view) {
		super(view);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = itemView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	public BaseViewHolder setText(int viewId, CharSequence value) {
		TextView view = getView(viewId);
		view.setText(value);
		return this;
	}

	public BaseViewHolder setImageResource(int viewId, int imageResId) {
		ImageView view = getView(viewId);
		view.setImageResource(imageResId);
		return this;
	}

	public BaseViewHolder setBackgroundRes(int viewId, int backgroundRes) {
		View view = getView(viewId);
		view.setBackgroundResource(backgroundRes);
		return this;
	}

	/** VISIBLE or INVISIBLE (the view keeps its place). */
	public BaseViewHolder setVisible(int viewId, boolean visible) {
		View view = getView(viewId);
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		return this;
	}

	public BaseViewHolder setChecked(int viewId, boolean checked) {
		Checkable view = getView(viewId);
		view.setChecked(checked);
		return this;
	}

	public Set<Integer> getChildClickViewIds() {
		return childClickViewIds;
	}

	/** A tap on this view reaches OnItemClickListener.onItemChildClick instead of the item click. */
	public BaseViewHolder addOnClickListener(int viewId) {
		childClickViewIds.add(viewId);
		return this;
	}
}
