/*
 * Shows a list of model names with a tick on the selected row, and filters that list by substring.
 * setData gives the full list; the filter builds a new list of matching names and swaps it in as
 * the shown data, while the full list is left as it was. The activity sets the selected row by its
 * position in the shown list.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

import java.util.ArrayList;
import java.util.List;

public class IRSelectModeAdapter extends BaseAdapter implements Filterable {

    /**
     * mWholeData is the full list the filter searches; mSnapshotData is what the list view shows,
     * and after setData both point at the same list.
     */
    private List<String> mWholeData;
    private List<String> mSnapshotData;
    /**
     * -1 means no row is selected, so no tick is shown.
     */
    private int mSelectedPosition = -1;//选中位置
    private Context mContext;

    /**
     * 设置选中位置
     *
     * @param position
     */
    public void setSelectedPosition(int position) {
        this.mSelectedPosition = position;
    }


    public IRSelectModeAdapter(Context contex){
        this.mContext = contex;
    }

    public void setData(List<String> data){
        this.mWholeData = data;
        this.mSnapshotData = mWholeData;
    }

    public List<String> getData(){
        return mSnapshotData;
    }

    @Override
    public int getCount() {
        return mSnapshotData == null ? 0 : mSnapshotData.size();
    }

    @Override
    public String getItem(int position) {
        return mSnapshotData == null ? null : mSnapshotData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the activity uses positions and items, not ids.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Rows are recycled: a new row is inflated only when none is passed in, and its views are
        // kept in a Holder tag.
        if (convertView == null ) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_ir_select_mode,null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.tick = convertView.findViewById(R.id.tick);
            convertView.setTag(holder);
        }else {
            holder = (Holder) convertView.getTag();
        }
        String name = mSnapshotData.get(position);
        holder.name.setText(name);
        // The tick and the row are both measured in the shown list, so the tick follows the
        // position, not the name.
        if (position == mSelectedPosition) {
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.tick.setVisibility(View.GONE);
        }
        return convertView;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }


    class Holder{
        TextView name;
        View tick;
    }

    @Override
    public Filter getFilter() {
        final Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering and replaces the shown list with the
                // matching names.
                mSnapshotData = (List<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // constraint is the search key
                FilterResults results = new FilterResults();
                List<String> result = new ArrayList<>();
                for (int i = 0; i < mWholeData.size(); i++) {
                    String name = mWholeData.get(i);
                    // Case-sensitive substring match; an empty search text matches every name,
                    // which brings back the full list.
                    if (name.contains(constraint.toString())) {
                        result.add(name);
                    }
                }
                results.count = result.size();
                results.values = result;
                Log.e("VALUES", results.values.toString());
                return results;
            }
        };
        return filter;
    }

}
