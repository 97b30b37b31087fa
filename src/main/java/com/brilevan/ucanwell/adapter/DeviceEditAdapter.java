/*
 * Backs the editable list of bound devices, where each row shows the product icon and the device
 * name plus rename and delete buttons. Two listeners are shared by all rows. getView stamps each
 * button with its row position as a tag, and a click reads that tag back to fetch the device from
 * mDeviceList and hand it to the activity's editDevice or deleteDevice. The list is held by
 * reference, so it must not shrink without notifyDataSetChanged; otherwise a stale tag would index
 * past its end.
 */
package com.brilevan.ucanwell.adapter;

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
import com.brilevan.ucanwell.ui.DeviceEditActivity;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.List;

/**
 * 已添加设备编辑列表：每行有重命名和删除，交给 DeviceEditActivity 处理。
 */
public class DeviceEditAdapter extends BaseAdapter {

	private DeviceEditActivity mActivity;
	private List<DeviceTable> mDeviceList;
	private ImageLoader mImageLoader;

	/**
	 * The tag is the autoboxed Integer stored by getView and the cast unboxes it; for example, tag
	 * 2 picks mDeviceList.get(2).
	 */
	private View.OnClickListener mRenameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.editDevice(mDeviceList.get((int) v.getTag()));
		}
	};

	private View.OnClickListener mDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.deleteDevice(mDeviceList.get((int) v.getTag()));
		}
	};

	public DeviceEditAdapter(DeviceEditActivity activity) {
		mActivity = activity;
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
	}

	public void setDeviceList(List<DeviceTable> deviceList) {
		mDeviceList = deviceList;
	}

	@Override
	public int getCount() {
		return mDeviceList == null ? 0 : mDeviceList.size();
	}

	@Override
	public DeviceTable getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_device_edit, parent, false);
			// Listeners are attached only when the row is inflated, because they are shared and
			// take the position from the tag rather than capturing it.
			convertView.findViewById(R.id.tv_rename).setOnClickListener(mRenameListener);
			convertView.findViewById(R.id.tv_delete).setOnClickListener(mDeleteListener);
		}
		// 行被复用，位置每次绑定时重写
		convertView.findViewById(R.id.tv_rename).setTag(position);
		convertView.findViewById(R.id.tv_delete).setTag(position);

		DeviceTable device = mDeviceList.get(position);
		NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.device_icon);
		// Stays empty when no product row matches the device's type.
		String iconUrl = "";
		ProductInfoTable product = ProductInfoDao.getInstance().queryProductInfoById(device.getType());
		if (product != null) {
			iconUrl = product.getIconUrl();
		}
		icon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
		icon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
		icon.setImageUrl(iconUrl, mImageLoader);
		((TextView) convertView.findViewById(R.id.name)).setText(device.getDeviceName());
		return convertView;
	}
}
