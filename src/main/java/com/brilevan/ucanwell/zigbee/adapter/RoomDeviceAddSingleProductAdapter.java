/*
 * Binds NoGroupResult.DataBean items to the room device row layout, for picking single products to
 * add to a room. The caller sets the image domain and the list. getView then loads each icon over
 * the network with Picasso from the domain joined to the item's image path, shows its name and
 * reflects its isCheck flag. No click handling is attached here, so the check state changes only
 * when the beans change and the list is redrawn.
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
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.result.NoGroupResult;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 创建房间添加单品的adapter
 */

public class RoomDeviceAddSingleProductAdapter extends BaseAdapter {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<NoGroupResult.DataBean> mDeviceList;

    private String domain;

    public RoomDeviceAddSingleProductAdapter(Context contex) {
        mContext = contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
    }

    /**
     * Must be set before rows are drawn. While it is still null, Java string joining puts the text
     * "null" in front of every image path.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDeviceList(List<NoGroupResult.DataBean> deviceList) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show after the
        // next notifyDataSetChanged.
        mDeviceList = deviceList;
        notifyDataSetChanged();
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder;
        // A row is inflated only when Android hands over no recycled view. The Holder kept in the
        // tag lets reused rows skip the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_room_device_list, null);
            holder = new RoomDeviceAddSingleProductAdapter.Holder();
            holder.iconIv = (ImageView)view.findViewById(R.id.iv_device_icon);
            holder.deviceTv = (TextView)view.findViewById(R.id.device_tv);
            holder.addToRoomCheck = (CheckedTextView)view.findViewById(R.id.add_to_room_check);
            view.setTag(holder);
        } else {
            holder = (RoomDeviceAddSingleProductAdapter.Holder)view.getTag();
        }
        NoGroupResult.DataBean device = mDeviceList.get(position);
        Picasso.with(mContext).load(domain + device.getImage()).into(holder.iconIv);
        holder.deviceTv.setText(device.getDeviceName());
        holder.addToRoomCheck.setChecked(device.isCheck());
        return view;
    }

    class Holder {
        ImageView iconIv;
        TextView deviceTv;
        CheckedTextView addToRoomCheck;
    }
}
