/*
 * Backs the product picker shown when adding a device. setData supplies the product rows, and
 * getView binds each recycled row to the product's name and icon URL. An unset list counts as zero
 * rows.
 */
package com.brilevan.ucanwell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.List;

/**
 * 添加设备时的产品列表：每行显示产品图标和产品名。
 */
public class DeviceAddAdapter extends BaseAdapter {

	private Context mContext;
	private List<ProductInfoTable> mData;
	private ImageLoader mImageLoader;

	public DeviceAddAdapter(Context context) {
		mContext = context;
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
	}

	public void setData(List<ProductInfoTable> data) {
		// Keeps the caller's list itself, and nothing redraws until the caller calls
		// notifyDataSetChanged.
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public ProductInfoTable getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_add, parent, false);
		}
		NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.device_icon);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		ProductInfoTable product = mData.get(position);
		icon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
		icon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
		// The URL comes straight from the product row, since the row already is the product and
		// needs no type lookup.
		icon.setImageUrl(product.getIconUrl(), mImageLoader);
		name.setText(product.getProductName());
		return convertView;
	}
}
