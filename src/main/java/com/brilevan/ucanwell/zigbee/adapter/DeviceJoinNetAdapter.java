/*
 * Lists newly joined devices in a ListView, with each row's name, a fixed icon and a room label. A
 * single click listener serves every room button: getView stores the row position in the button's
 * tag, and a click passes it to the activity's showRoomMenu. roomSelect writes a chosen room into
 * the device at that position and redraws the list.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.activity.DeviceJoinNetActivity;
import com.brilevan.ucanwell.zigbee.db.Device;

import java.util.List;

public class DeviceJoinNetAdapter extends BaseAdapter {

    private List<Device> mData;
    private DeviceJoinNetActivity mContex;
    private ImageLoader mImageLoader;
    /**
     * Shared by all rows. It reads the position from the clicked view's tag, which getView
     * refreshes on every bind, so recycled rows report their current position.
     */
    private View.OnClickListener roomOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mContex.showRoomMenu((Integer) v.getTag());
        }
    };

    public DeviceJoinNetAdapter(DeviceJoinNetActivity contex) {
        mContex = contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
    }

    public void setData(List<Device> data) {
        mData = data;
    }

    public List<Device> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        // Before setData is called the list has no rows, so getView is not asked to read the null
        // list.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Device getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContex).inflate(R.layout.adapter_device_join_net, null);
            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.room = convertView.findViewById(R.id.room);
            holder.roomName = (TextView) convertView.findViewById(R.id.room_name);
            // The listener is attached only when the row is inflated; reused views keep it.
            holder.room.setOnClickListener(roomOnClickListener);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Device device = mData.get(position);
        holder.name.setText(device.deviceName);
        holder.room.setTag(position);
        String roomName = device.room;
        // An empty room is replaced by a fixed default name and written back into the device, so
        // only devices whose rows have been drawn get this default.
        if (StringUtils.isEmpty(roomName)) {
            roomName = "客厅";
            device.room = roomName;
        }
        holder.roomName.setText(roomName);
        holder.deviceIcon.setImageResource(R.drawable.dev_icon_door);
        return convertView;
    }

    public void roomSelect(int position, String room) {
        Device device = mData.get(position);
        device.room = room;
        // A full redraw is needed for the new room name to appear in the row.
        notifyDataSetChanged();
    }

    class Holder {
        ImageView deviceIcon;
        TextView name;
        View room;
        TextView roomName;
    }
}
