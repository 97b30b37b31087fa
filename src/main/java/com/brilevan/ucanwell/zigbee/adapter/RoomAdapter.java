/*
 * Shows one row per Room with its group name, minus the picture-number suffix after the last '#'.
 * setRoomList only stores the reference and does not refresh the view, so the caller has to call
 * notifyDataSetChanged afterwards. Until a list is set, the count is 0 and no rows are drawn.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.db.Room;

import java.util.List;

/**
 * 房间列表：每行显示房间名。
 */
public class RoomAdapter extends BaseAdapter {

    private Context mContext;
    private List<Room> mRoomList;

    public RoomAdapter(Context context) {
        mContext = context;
    }

    public void setRoomList(List<Room> roomList) {
        // The list is kept by reference, not copied, so changes the caller makes to it show on the
        // next redraw.
        mRoomList = roomList;
    }

    @Override
    public int getCount() {
        return mRoomList == null ? 0 : mRoomList.size();
    }

    @Override
    public Room getItem(int position) {
        return mRoomList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_room, parent, false);
        }
        // 组名存为 "<房间名>#<图片号>"，只显示房间名
        String roomName = mRoomList.get(position).groupName;
        // lastIndexOf is used so a '#' inside the room name stays: "a#b#3" shows "a#b". A name
        // with no '#' is shown whole.
        int sharpIndex = roomName.lastIndexOf("#");
        if (sharpIndex >= 0) {
            roomName = roomName.substring(0, sharpIndex);
        }
        ((TextView) convertView.findViewById(R.id.tv_room_name)).setText(roomName);
        return convertView;
    }
}
