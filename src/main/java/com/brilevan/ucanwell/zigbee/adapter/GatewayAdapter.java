/*
 * Lists the user's gateways in a swipe-menu RecyclerView, showing each entry's nickname.
 * SwipeMenuAdapter obtains each row's content from onCreateContentView and its holder from
 * onCompatCreateViewHolder. Binding sets the name and a click handler that reports the row's
 * position to the listener from setOnItemClickListener. The list is held by reference, so changes
 * the caller makes to it show on the next bind.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.listener.OnItemClickListener;
import com.brilevan.ucanwell.zigbee.result.UserGatewayData;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

/**
 * 用户的网关列表（放在 SwipeMenuRecyclerView 里）：每行显示网关昵称，点击回调位置。
 */
public class GatewayAdapter extends SwipeMenuAdapter<GatewayAdapter.ViewHolder> {

    private Context mContext;
    private List<UserGatewayData> mGatewayList;
    private OnItemClickListener mOnItemClickListener;

    public GatewayAdapter(Context context, List<UserGatewayData> gatewayList) {
        mContext = context;
        mGatewayList = gatewayList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows.
        return mGatewayList == null ? 0 : mGatewayList.size();
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(mContext).inflate(R.layout.item_gateway, parent, false);
    }

    @Override
    public ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new ViewHolder(realContentView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position here indexes the list directly, so it must be below the list's current
        // size.
        holder.name.setText(mGatewayList.get(position).nickname);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position is read when the click happens, not when the row was bound. It
                    // therefore follows later inserts and removals, and it can be
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    mOnItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
