/*
 * Displays a two-sided message list in which each row shows either a left or a right bubble
 * depending on the message's sendId. Right-side rows carry the current user's icon, loaded through
 * Volley with a shared bitmap cache when a row view is first inflated. Callers fill the list with
 * setData or addMessage; neither refreshes the view, so notifyDataSetChanged must follow.
 */
package com.brilevan.ucanwell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.db.UserMessageTable;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.ArrayList;
import java.util.List;

public class UserMessageAdapter extends BaseAdapter {

	private Context mContext;
	private List<UserMessageTable> mData;
	public UserMessageAdapter(Context context) {
		this.mContext = context;
		// Starting with an empty list lets addMessage and getCount work before setData is called.
		mData = new ArrayList<UserMessageTable>();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}
	/**
	 * Replaces the list reference itself, so later changes the caller makes to that list show up
	 * here; null is allowed and yields zero rows.
	 */
	public void setData(List<UserMessageTable> data){
		mData = data;
	}
	public List<UserMessageTable> getData(){
		return mData;
	}
	/**
	 * Appends at the end, so the new message becomes the last row once the list is refreshed.
	 */
	public void addMessage(UserMessageTable data){
		if(mData == null){
			mData = new ArrayList<UserMessageTable>();
		}
		mData.add(data);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder ;
		// Only new views get the user icon; recycled views keep the icon they were built with, so
		// an icon change shows only on freshly inflated rows.
		if(convertView==null){
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_voice, null);
			holder.leftLayout =  convertView.findViewById(R.id.leftLayout);
			holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
			holder.leftText = (TextView) convertView.findViewById(R.id.leftText);
			holder.rightLayout = convertView.findViewById(R.id.rightLayout);
			holder.rightIcon = (NetworkImageView) convertView.findViewById(R.id.rightIcon);
			holder.rightText = (TextView) convertView.findViewById(R.id.rightText);
			convertView.setTag(holder);
			String url = MyApp.getInstance().getCurrentUser().getIcon();
			holder.rightIcon.setDefaultImageResId(R.drawable.icon_failure);
			holder.rightIcon.setErrorImageResId(R.drawable.icon_failure);
			holder.rightIcon.setNeedRound(2);
			holder. rightIcon.setImageUrl(url, new ImageLoader(DtVolley.getInstance()
					.getRequestQueue(), BitmapCache.getInstace()));
		}else{
			// Reused views only switch which side is visible and replace its text.
			holder = (Holder) convertView.getTag();
		}
		UserMessageTable message = mData.get(position);
		// sendId "1" is shown on the left side, everything else on the right
		if(message.getSendId().equals("1")){
			holder.leftLayout.setVisibility(View.VISIBLE);
			holder.rightLayout.setVisibility(View.GONE);
			holder.leftText.setText(message.getContent());
		}else{
			holder.leftLayout.setVisibility(View.GONE);
			holder.rightLayout.setVisibility(View.VISIBLE);
			holder.rightText.setText(message.getContent());
		}
		return convertView;
	}
	class Holder{
		View leftLayout;
		ImageView leftIcon;
		TextView leftText;
		View rightLayout;
		NetworkImageView rightIcon;
		TextView rightText;
	}
}
