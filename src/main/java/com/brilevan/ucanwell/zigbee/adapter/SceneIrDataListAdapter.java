/*
 * Lists infrared data entries by name in a RecyclerView whose rows can carry swipe menus.
 * onCreateContentView inflates the row content, onCompatCreateViewHolder wraps it in a Holder, and
 * onBindViewHolder sets the name and forwards taps on the row root to the listener with the bound
 * position.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.eltezo.zllctl.IRDataInfo;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

/**
 * @desc 红外数据列表Adapter
 */
public class SceneIrDataListAdapter extends SwipeMenuAdapter<SceneIrDataListAdapter.Holder> {
	private Context mContext;
	private List<IRDataInfo> datas;
	private MyItemClickListener listener;
    public SceneIrDataListAdapter(Context mContext, List<IRDataInfo> datas) {
		this.mContext = mContext;
		this.datas = datas;
    }

    /**
     * Set this before rows are bound, because a row bound while the listener is null gets no click
     * handler.
     */
    public void setListener(MyItemClickListener listener) {
		this.listener = listener;
	}

	public interface MyItemClickListener{
		public void itemClick(View view, int position);
	}

	@Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply, but the view is not attached
        // here.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_ir_data_list, parent, false);
    }

    @Override
    public Holder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new Holder(realContentView);
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
		final IRDataInfo item = datas.get(position);
		holder.name.setText(item.IRDataName);
		if (listener != null)holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured at bind time, so it is the row's index when it was last
				// bound.
				listener.itemClick(v, position);
			}
		});
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes if datas is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    class Holder extends RecyclerView.ViewHolder {
		public TextView name;
		public View root;


        public Holder(View itemView) {
            super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			root = itemView.findViewById(R.id.root);
        }
    }
}
