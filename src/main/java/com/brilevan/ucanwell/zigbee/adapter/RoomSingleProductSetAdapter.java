/*
 * Shows a room's cloud-connected single products with an icon, a name and an on/off check, and
 * sends a switch command through DeviceManager when the check is tapped. getView loads the icon
 * with Picasso from the domain and the item's image path. It then asks DeviceManager for the
 * device's state by MAC and, when the device is online, reads its switch state from
 * DeviceInfoManager to set the check. The tap handler picks a command by product type and current
 * switch state, sends it as the current user's command user, and reports to a callback that
 * ignores both outcomes.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * @desc 房间设备单品适配器
 */
public class RoomSingleProductSetAdapter extends BaseAdapter {

    private Context mContext;
    private List<SingleProductDetailResult.DataBean> mDeviceList;
    private String domain;



    public RoomSingleProductSetAdapter(Context contex) {
        mContext = contex;
    }

    /**
     * 初始化设备列表
     * @param deviceList
     */
    public void setDeviceList(List<SingleProductDetailResult.DataBean> deviceList) {
        // Keeps the caller's list itself and does not request a redraw, so new data shows only
        // after notifyDataSetChanged.
        mDeviceList = deviceList;
    }

    /**
     * Needed before rows are drawn, as each icon URL is this domain followed by the item's image
     * path.
     */
    public void setDomain(String domain) {
        this.domain = domain;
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
        SingleProductDetailResult.DataBean device = mDeviceList.get(position);
        String mac = device.getMac();
        Picasso.with(mContext).load(domain +device.getImage()).into(holder.deviceIconIv);
        holder.deviceNameTv.setText(device.getDeviceName());
        // Set on every bind, since the row may be reused.
        holder.deviceToggleCheck.setVisibility(View.VISIBLE);
        // The state is read once per bind and captured by the click listener below. A tap
        // therefore uses the online status from the last time this row was drawn.
        DTDeviceState deviceState = DeviceManager.getDevicesState(mac);
        // The check is on only when the device is online and its switch state is exactly 1.
        // Offline devices and devices with no known state show unchecked.
        if (deviceState != null && deviceState.isOnline()) {
            DeviceInfo manager = DeviceInfoManager.getInstance().getDeviceInfo(mac);
            if (manager.getSwitchState() == 1) {
                holder.deviceToggleCheck.setChecked(true);

            } else {
                holder.deviceToggleCheck.setChecked(false);

            }
        } else {
            holder.deviceToggleCheck.setChecked(false);

        }
        // The tap does not change the check itself. The check shows a new state only when the row
        // is bound again.
        holder.deviceToggleCheck.setOnClickListener(v -> {
            // Taps on offline devices, or on devices with no known state, do nothing.
            if (deviceState != null && deviceState.isOnline()) {
                String cmdUser = MyApp.getInstance().getCurrentUser().getCmdUser();
                DeviceInfo manager = DeviceInfoManager.getInstance().getDeviceInfo(mac);
                // Types other than 1101, 1102 and 1103 send nothing.
                switch (device.getType()) {
                    case 1101:
                        // For each type the payload is picked by switch state: the value 1 selects
                        // one fixed payload and any other value selects the second.
                        if (manager.getSwitchState() == 1) {
                            // Type 1101 goes through sendMessage with a fixed byte string. Types
                            // 1102 and 1103 use sendOldMessage with argument 2 and key-value text.
                            DeviceManager.sendMessage(mac, cmdUser,
                                    "AA20100000000000000000001003000000000000000000000000000000000013".getBytes(),
                                    dtiOperateCallback);

                        } else {
                            DeviceManager.sendMessage(mac, cmdUser,
                                    "AA20100000000000000000001003000001000000000000000000000000000012".getBytes(),
                                    dtiOperateCallback);

                        }
                        break;
                    case 1102:
                        if (manager.getSwitchState() == 1) {
                            DeviceManager.sendOldMessage(device.getMac(), cmdUser, 2,
                                    "k0$1&k2$0&k6$13900000000".getBytes(), dtiOperateCallback);

                        } else {
                            DeviceManager.sendOldMessage(device.getMac(), cmdUser, 2,
                                    "k0$1&k2$1&k6$13900000000".getBytes(), dtiOperateCallback);

                        }
                        break;
                    // 1103 sends the same pair of payloads as 1102.
                    case 1103:
                        if (manager.getSwitchState() == 1) {
                            DeviceManager.sendOldMessage(device.getMac(), cmdUser, 2,
                                    "k0$1&k2$0&k6$13900000000".getBytes(), dtiOperateCallback);

                        } else {
                            DeviceManager.sendOldMessage(device.getMac(), cmdUser, 2,
                                    "k0$1&k2$1&k6$13900000000".getBytes(), dtiOperateCallback);

                        }
                        break;
                }
            }
        });
        return view;
    }

    /**
     * Both callbacks are empty, so neither success nor failure of a send changes the row.
     */
    private DTIOperateCallback dtiOperateCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object o, int i) {

        }

        @Override
        public void onFail(Object o, int i, String s) {

        }
    };



    class Holder {
        ImageView deviceIconIv;
        TextView deviceNameTv;
        CheckedTextView deviceToggleCheck;
    }
}
