/*
 * Backs the message list. The caller's list is kept by reference, so it can be changed in place
 * and redrawn with notifyDataSetChanged. getView binds each recycled row to a message's title,
 * content and a friendly form of its creation time.
 */
package com.brilevan.ucanwell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.TimeUtils;
import com.brilevan.ucanwell.zigbee.result.MessageData;

import java.util.Date;
import java.util.List;

/**
 * 消息列表：每行显示标题、内容和时间。列表由 MessageActivity 持有并就地更新。
 */
public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	private List<MessageData> mData;

	public MessageAdapter(Context context, List<MessageData> data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public MessageData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
		}
		MessageData message = mData.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(message.title);
		((TextView) convertView.findViewById(R.id.tv_content)).setText(message.content);
		// ctime is epoch seconds as text
		((TextView) convertView.findViewById(R.id.tv_time)).setText(TimeUtils.friendlyTime(new Date(Long.parseLong(message.ctime) * 1000)));
		return convertView;
	}
}
