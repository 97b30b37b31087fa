/*
 * Renders a list of TaskInfo rows for a swipe-menu RecyclerView, each showing the task name and a
 * checkbox image picked by isCheck. The swipe base class gets the row layout from
 * onCreateContentView and the holder from onCompatCreateViewHolder. onBindViewHolder then fills
 * the holder and passes switch and row clicks, with the row position, to the listener.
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
import com.brilevan.ucanwell.zigbee.listener.OnItemClickComplexListener;
import com.eltezo.zllctl.TaskInfo;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

public class SafeZoneEditAdapter extends SwipeMenuAdapter<SafeZoneEditAdapter.DefaultViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so the caller's later edits appear once rows are rebound;
     * null counts as an empty list.
     */
    private List<TaskInfo> datas;
    private OnItemClickComplexListener mOnItemClickListener;

    public SafeZoneEditAdapter(Context mContext, List<TaskInfo> mDataBeans) {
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
        // attachToRoot is false because the RecyclerView attaches the row itself, while passing
        // parent still lets the root element's layout params apply.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_zone_edit, parent, false);
    }

    @Override
    public DefaultViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new DefaultViewHolder(realContentView);
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        holder.setData(datas.get(position));
        // Handlers are attached only if a listener is already set, so register it before rows are
        // bound; each lambda keeps the position from this bind.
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
         * Both branches set the image because holders are recycled and would otherwise keep the
         * previous row's checkbox state.
         */
        public void setData(TaskInfo data) {
            tvName.setText(data.getTaskName());
            /**
             * 是否选中
             */
            if (data.isCheck()) {
                ivSwith.setImageResource(R.drawable.list_checkbox_sel);
            } else {
                ivSwith.setImageResource(R.drawable.list_checkbox_nor);
            }
        }

    }

}
