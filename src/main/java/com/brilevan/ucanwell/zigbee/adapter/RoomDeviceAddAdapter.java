/*
 * Shows a checklist of Device rows for choosing which devices go into a room. setDeviceList copies
 * the list and asks for a redraw. getView then inflates or reuses a row, picks an icon, shows the
 * name and mirrors each device's checkMark. Tapping the check flips it and writes the new state
 * back into checkMark on the same Device object, so the caller can read the selection from the
 * Device instances it passed in.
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

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.db.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 房间的设备选择adapter
 */
public class RoomDeviceAddAdapter extends BaseAdapter {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<Device> mDeviceList;

    public RoomDeviceAddAdapter(Context contex) {
        mContext = contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
    }

    /**
     * 初始化设备列表
     * @param deviceList
     */
    public void setDeviceList(List<Device> deviceList) {
        // The copy is shallow. Later adds or removes on the caller's list do not reach the
        // adapter, but the Device objects are shared, so checkMark changes are seen by the caller.
        // A null argument throws here.
        mDeviceList = new ArrayList<>(deviceList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero rows until setDeviceList has been called.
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_room_device_list, null);
            holder = new Holder();
            holder.iconIv = (ImageView)view.findViewById(R.id.iv_device_icon);
            holder.deviceTv = (TextView)view.findViewById(R.id.device_tv);
            holder.addToRoomCheck = (CheckedTextView)view.findViewById(R.id.add_to_room_check);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }
        Device device = mDeviceList.get(position);
        // The deviceId lookup wins over zoneType, so a device found in both maps gets its
        // FbeeIconMap icon.
        if (Constants.FbeeIconMap.get(device.deviceId) != null) {
            holder.iconIv.setImageResource(Constants.FbeeIconMap.get(device.deviceId));
        } else if (Constants.HaimanIconMap.get(device.zoneType) != null) {
            holder.iconIv.setImageResource(Constants.HaimanIconMap.get(device.zoneType));
        } else {
            // Clearing is needed because a reused row would otherwise keep the previous device's
            // icon.
            holder.iconIv.setImageDrawable(null);
        }
        holder.deviceTv.setText(device.deviceName);
        holder.addToRoomCheck.setChecked(device.checkMark);
        // The listener is replaced on each bind, so a reused row writes to the device at its
        // current position, not the one it first showed.
        holder.addToRoomCheck.setOnClickListener(v -> {
            CheckedTextView checkTv = (CheckedTextView) v;
            checkTv.toggle();
            if (checkTv.isChecked()) {
                if (position >= 0) {
                    mDeviceList.get(position).checkMark = true;
                }

            } else {
                if (position >= 0) {
                    mDeviceList.get(position).checkMark = false;
                }

            }
        });
        return view;
    }

    class Holder {
        ImageView iconIv;
        TextView deviceTv;
        CheckedTextView addToRoomCheck;
    }
}
