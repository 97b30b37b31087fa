/*
 * Lists the devices of a room with an icon, a name and an on/off check, and sends a switch command
 * over the serial link when the check is tapped. getView picks the icon from the two icon maps and
 * hides the check for some device ids and control types. It shows the check as on when toggleState
 * is positive. The tap handler works on a background thread and only acts for control type 1,
 * asking the Serial object from MyApp to set the device state by its UId.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.List;

public class RoomDeviceSetAdapter extends BaseAdapter {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<Device> mDeviceList;

    public RoomDeviceSetAdapter(Context contex) {
        mContext = contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
    }

    /**
     * 初始化设备列表
     * @param deviceList
     */
    public void setDeviceList(List<Device> deviceList) {
        // Keeps the caller's list itself and does not request a redraw, so the list view shows new
        // data only after notifyDataSetChanged runs.
        mDeviceList = deviceList;

    }

    @Override
    public int getCount() {
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_room_device_set, null);
            holder = new Holder();
            holder.deviceIconIv = (ImageView)view.findViewById(R.id.icon);
            holder.deviceNameTv = (TextView)view.findViewById(R.id.name);
            holder.deviceToggleCheck = (CheckedTextView)view.findViewById(R.id.toggle);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // A null entry is allowed; its row is returned with whatever the reused view last showed.
        Device device = mDeviceList.get(position);
        if (device != null) {
            // The deviceId lookup wins over zoneType. Clearing the image otherwise stops a reused
            // row from keeping an old icon.
            if (Constants.FbeeIconMap.get(device.deviceId) != null) {
                holder.deviceIconIv.setImageResource(Constants.FbeeIconMap.get(device.deviceId));

            } else if (Constants.HaimanIconMap.get(device.zoneType) != null) {
                holder.deviceIconIv.setImageResource(Constants.HaimanIconMap.get(device.zoneType));

            } else {
                holder.deviceIconIv.setImageDrawable(null);
            }
            holder.deviceNameTv.setText(device.deviceName);
            // 显示开关
            if (device.deviceId == 0x0161 || device.controlType == 2 || device.controlType == 5
                    || device.controlType == 6) {
                holder.deviceToggleCheck.setVisibility(View.GONE);

            } else {
                holder.deviceToggleCheck.setVisibility(View.VISIBLE);
            }
            // 设置状态
            holder.deviceToggleCheck.setChecked(device.toggleState > 0 ? true : false);
            holder.deviceToggleCheck.setOnClickListener(v -> {

                // Runs the send off the main thread, since the 150 ms sleep and the serial call
                // would otherwise block the UI.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (device != null) {
                            if (device.controlType == 1) {
                                DeviceInfo deviceInfo = new DeviceInfo();
                                deviceInfo.setUId(device.deviceUId);
                                SystemClock.sleep(150);
                                Serial serial = MyApp.getInstance().getSerial();
                                CheckedTextView toggle = (CheckedTextView) v;
                                // The tap does not flip the check, so it still holds the state set
                                // at bind time. A checked toggle sends 0 and an unchecked one
                                // sends 1; for example, a device bound with toggleState 1 is sent
                                // 0.
                                serial.setDeviceState(deviceInfo, toggle.isChecked() ? 0 : 1);
                            }
                        }
                    }
                }).start();
            });
        }
        return view;
    }

    class Holder {
        ImageView deviceIconIv;
        TextView deviceNameTv;
        CheckedTextView deviceToggleCheck;
    }
}
