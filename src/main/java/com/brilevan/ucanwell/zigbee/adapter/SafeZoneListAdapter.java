/*
 * Renders a list of SafeZoneBean rows for a swipe-menu RecyclerView, each showing the zone name
 * and an on or off switch image picked by isdefense. The swipe base class inflates the content
 * view and builds the holder in two separate steps. onBindViewHolder then fills the holder and
 * passes switch and row clicks, with the row position, to the listener.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.bean.SafeZoneBean;
import com.brilevan.ucanwell.zigbee.listener.OnItemClickComplexListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

public class SafeZoneListAdapter extends SwipeMenuAdapter<SafeZoneListAdapter.DefaultViewHolder> {
    private Context context;
    /**
     * Kept by reference, not copied, so changes the caller makes show up once rows are rebound;
     * null yields zero items.
     */
    private List<SafeZoneBean> datas;
    private OnItemClickComplexListener mOnItemClickListener;

    public SafeZoneListAdapter(Context mContext, List<SafeZoneBean> mDataBeans) {
        context = mContext;
        datas = mDataBeans;
    }

    public void setOnItemClickListener(OnItemClickComplexListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // attachToRoot stays false because the RecyclerView adds the row itself, while parent
        // still supplies the layout params.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_zone_list, parent, false);
    }

    @Override
    public DefaultViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new DefaultViewHolder(realContentView);
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        holder.setData(datas.get(position));
        // Clicks are wired only when a listener exists at bind time, and each lambda keeps the
        // position from that bind.
        if (mOnItemClickListener != null) {
            holder.ivSwith.setOnClickListener( v -> mOnItemClickListener.onSwitchClick(v, position));
            holder.root.setOnClickListener( v -> mOnItemClickListener.onItemClick(position));
        }
    }

    static class DefaultViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageView ivSwith;
        View root;

        public DefaultViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.name);
            ivSwith = (ImageView) itemView.findViewById(R.id.iv_open_or_close_safe);
            root = itemView.findViewById(R.id.root);
        }

        /**
         * Only isdefense equal to 1 shows switch_on; 0 or any other value, such as 2, shows
         * switch_off. Both branches set the image so a recycled holder never keeps the previous
         * zone's switch.
         */
        public void setData(SafeZoneBean data) {
            tvName.setText(data.zoneName);
            /**
             * 是否布防
             */
            if (data.isdefense == 1) {
                ivSwith.setImageResource(R.drawable.switch_on);
            } else {
                ivSwith.setImageResource(R.drawable.switch_off);
            }
        }

    }

}
