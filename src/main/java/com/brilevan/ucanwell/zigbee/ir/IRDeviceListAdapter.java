package com.brilevan.ucanwell.zigbee.ir;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;

import java.util.List;

/**
 * Grid adapter of the IR devices in the current group. It reads ETGlobal.mCurrentGroup on every
 * call, so IRDeviceListActivity only has to call notifyDataSetChanged after a change.
 */
public class IRDeviceListAdapter extends BaseAdapter {

	private Context mContext;

	public IRDeviceListAdapter(Context context) {
		mContext = context;
	}

	private List<ETDevice> getDevices() {
		// The group is chosen on a worker thread after the adapter is built, so it may be null here.
		return ETGlobal.mCurrentGroup == null ? null : ETGlobal.mCurrentGroup.GetDeviceList();
	}

	@Override
	public int getCount() {
		List<ETDevice> list = getDevices();
		return list == null ? 0 : list.size();
	}

	@Override
	public ETDevice getItem(int position) {
		return getDevices().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_ir_device_list, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ETDevice device = getItem(position);
		holder.name.setText(device.GetDeviceName());
		// Icon by device type: 0x02000001 air, 0x02000002 cinema, 0x02000007 TV
		switch (device.GetDeviceType()) {
			case 0x02000001:
				holder.icon.setImageResource(R.drawable.ic_ir_device_air);
				break;
			case 0x02000002:
				holder.icon.setImageResource(R.drawable.ic_ir_device_cinema);
				break;
			default:
				holder.icon.setImageResource(R.drawable.ic_ir_device_tv);
				break;
		}
		return convertView;
	}

	class Holder {
		ImageView icon;
		TextView name;
	}
}
