/*
 * Adapter for a scene's device steps, showing each step's product name, on or off command and
 * delay. It is also the list's click listener, handing the clicked step back to AddSceneActivity.
 * setData only swaps the list reference, so the caller must call notifyDataSetChanged afterwards
 * for the view to redraw.
 */
package com.brilevan.ucanwell.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.bean.SceneDevice;
import com.brilevan.ucanwell.dao.ProductInfoDao;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.ui.AddSceneActivity;

import java.util.List;

/**
 * 场景中的设备步骤列表：每行显示产品名、开/关命令和延时；点击一行交给 AddSceneActivity 编辑。
 */
public class AddSceneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private AddSceneActivity mActivity;
	private List<SceneDevice> mData;

	public AddSceneAdapter(AddSceneActivity activity) {
		mActivity = activity;
	}

	public void setData(List<SceneDevice> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// Returns 0 before setData, so the list can be attached first.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public SceneDevice getItem(int position) {
		// Assumes setData has been called with a non-null list.
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Row views are recycled; the holder on the tag avoids looking up the three TextViews
		// again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_add_scene, parent, false);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.command = (TextView) convertView.findViewById(R.id.tv_command);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		SceneDevice device = mData.get(position);
		// type 是产品 id 的字符串形式，与 AddSceneDeviceActivity 的读法相同
		String name = device.getMac();
		// A missing or non-numeric type, including null, throws NumberFormatException; the row
		// then keeps the mac as its name, as it does when no product matches.
		try {
			ProductInfoTable product = ProductInfoDao.getInstance().queryProductInfoById(Integer.valueOf(device.getType()));
			if (product != null) {
				name = product.getProductName();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		holder.name.setText(name);
		// 与 AddSceneDeviceActivity 相同：除 "DT_TURN_ON" 外都算关
		holder.command.setText("DT_TURN_ON".equals(device.getCommand()) ? R.string.scene_device_power_on : R.string.scene_device_power_off);
		// The delay is formatted into the string resource with the step's time value.
		holder.time.setText(mActivity.getString(R.string.scene_device_delay, device.getTime()));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the step object itself from the list, not a copy.
		mActivity.editSceneDevice(mData.get(position));
	}

	static class Holder {
		TextView name;
		TextView command;
		TextView time;
	}
}
