/*
 * Adapter over SingleProductDetailResult.DataBean items that inflates the room device row layout.
 * It keeps a Holder of the icon, name and check views in each row's tag. setDeviceList takes a
 * copy of the list and requests a redraw, and getCount follows that copy. getView creates or
 * reuses the row with its Holder and returns it.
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
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间设备列表adapter
 */

public class RoomDeviceEditSingleProductAdapter extends BaseAdapter {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<SingleProductDetailResult.DataBean> mDeviceList;
    private String domain;
    public RoomDeviceEditSingleProductAdapter(Context contex) {
        mContext = contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDeviceList(List<SingleProductDetailResult.DataBean> deviceList) {
        // The copy is shallow: adds or removes on the caller's list do not reach the adapter, but
        // the beans are shared. A null argument throws here.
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
        // Inflating only when no recycled view is given, and storing the Holder as the tag, lets
        // reused rows skip the view lookups.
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
        return view;
    }

    class Holder {
        ImageView iconIv;
        TextView deviceTv;
        CheckedTextView addToRoomCheck;
    }
}
