/*
 * Backs the list for picking one bound device. setData supplies the devices, and getView fills
 * each recycled row with the device name and the icon URL of the product row that matches the
 * device's type. An unset list counts as zero rows.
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
import com.brilevan.ucanwell.dao.ProductInfoDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.List;

/**
 * 选择一个已绑定设备：每行显示产品图标和设备名。
 */
public class ChooseDeviceAdapter extends BaseAdapter {

	private Context mContext;
	private List<DeviceTable> mData;
	private ImageLoader mImageLoader;

	public ChooseDeviceAdapter(Context context) {
		mContext = context;
		// Uses the shared Volley queue and the process-wide bitmap cache, so icons already fetched
		// by other lists come from memory.
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
	}

	public void setData(List<DeviceTable> data) {
		// The list is kept by reference and nothing redraws here, so the caller must call
		// notifyDataSetChanged after setting or changing it.
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public DeviceTable getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_choose, parent, false);
		}
		NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.device_icon);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		DeviceTable device = mData.get(position);
		// Stays empty when no product row matches the device's type, so setImageUrl still gets a
		// non-null URL.
		String iconUrl = "";
		ProductInfoTable product = ProductInfoDao.getInstance().queryProductInfoById(device.getType());
		if (product != null) {
			iconUrl = product.getIconUrl();
		}
		icon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
		icon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
		icon.setImageUrl(iconUrl, mImageLoader);
		name.setText(device.getDeviceName());
		return convertView;
	}
}
