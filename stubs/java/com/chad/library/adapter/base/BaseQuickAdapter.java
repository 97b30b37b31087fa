// Stand-in for BaseRecyclerViewAdapterHelper 1.x's BaseQuickAdapter (the registry serves only the 3.x/4.x
// line, whose API differs): one item layout, a list of data, convert() binding each item.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected int mLayoutResId;
	protected List<T> mData;
	private boolean animate;
	private int lastAnimatedPosition = -1;

	public BaseQuickAdapter(int layoutResId, List<T> data) {
		this.mLayoutResId = layoutResId;
		this.mData = data == null ? new ArrayList<T>() : data;
	}

	protected abstract void convert(BaseViewHolder helper, T item);

	public List<T> getData() {
		return mData;
	}

	/** Items fade in the first time they are shown. */
	public void openLoadAnimation() {
		animate = true;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
		return new BaseViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		BaseViewHolder helper = (BaseViewHolder) holder;
		helper.childClickViewIds.clear();
		convert(helper, mData.get(position));
		if (animate && position > lastAnimatedPosition) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(300);
			holder.itemView.startAnimation(fade);
			lastAnimatedPosition = position;
		}
	}
}
