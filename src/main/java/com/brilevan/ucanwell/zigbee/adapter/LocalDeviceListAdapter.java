/*
 * Lists cameras from the last LAN search that are not yet saved contacts, reading them from the
 * FList singleton. Tapping a row opens the manual-add screen with that camera's id filled in. The
 * adapter keeps its own copy of the list, taken at construction and again on each updateData call,
 * so a newer search result appears only after updateData runs.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.ipc.IpcAddManuallyActivity_;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.LocalDevice;

import java.util.List;

/**
 * 局域网里搜到、尚未添加的摄像头；点一行打开填好其 id 的添加界面（添加成功后列表界面自行关闭）。
 */
public class LocalDeviceListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This is the fresh list that getLocalDevicesNoAP builds on each call. A later search does not
     * change it until updateData replaces it.
     */
    private List<LocalDevice> mDevices;

    public LocalDeviceListAdapter(Context context) {
        mContext = context;
        mDevices = FList.getInstance().getLocalDevicesNoAP();
    }

    /**
     * 重新读取搜索结果并刷新。
     */
    public void updateData() {
        mDevices = FList.getInstance().getLocalDevicesNoAP();
        // The list must be replaced before notifyDataSetChanged; otherwise the view redraws from
        // the old copy.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices == null ? 0 : mDevices.size();
    }

    @Override
    public LocalDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_local_device, parent, false);
        }
        final LocalDevice device = mDevices.get(position);
        // The listener is set on every bind, not only on inflation. A recycled row must open the
        // device it shows now, not the one it was first created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IpcAddManuallyActivity_.intent(mContext).extra("contactId", device.contactId).start();
            }
        });
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(device.name);
        ((TextView) convertView.findViewById(R.id.tv_id)).setText(device.contactId);
        return convertView;
    }
}
