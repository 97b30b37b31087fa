/*
 * Feeds a swipe-menu RecyclerView with the XiaoBai device list. onCreateContentView inflates the
 * row body, and the library passes the view to be held to onCompatCreateViewHolder.
 * onBindViewHolder then sets the name and a click handler. Clicks go to the listener given to
 * setOnItemClickListener, if any, with the row's position.
 */
package com.brilevan.ucanwell.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.listener.OnItemClickListener;
import com.brilevan.ucanwell.zigbee.result.XiaoBaiListResult;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

/**
 * 小白设备列表（放在 SwipeMenuRecyclerView 里，侧滑菜单由界面创建）：每行显示名称，点击回调位置。
 */
public class XiaoBaiListAdapter extends SwipeMenuAdapter<XiaoBaiListAdapter.ViewHolder> {

	private Context mContext;
	private List<XiaoBaiListResult.DataBean> mData;
	private OnItemClickListener mOnItemClickListener;

	public XiaoBaiListAdapter(Context context, List<XiaoBaiListResult.DataBean> data) {
		mContext = context;
		mData = data;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public int getItemCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public View onCreateContentView(ViewGroup parent, int viewType) {
		return LayoutInflater.from(mContext).inflate(R.layout.item_xiaobai_list, parent, false);
	}

	@Override
	public ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
		return new ViewHolder(realContentView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.name.setText(mData.get(position).getName());
		// A fresh listener is set on every bind. It asks the holder for its position at click time
		// instead of using position, so a row moved by later inserts or removals reports where it
		// is now.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView name;

		ViewHolder(View itemView) {
			super(itemView);
			// Looked up once per holder, so binds skip findViewById.
			name = (TextView) itemView.findViewById(R.id.tv_name);
		}
	}
}
