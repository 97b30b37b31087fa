/*
 * Filterable list adapter that shows brand names as rows of a single TextView. It holds the full
 * list and a snapshot that drives the count, the items and the rows. setData points both at the
 * same list. The filter builds a new list of case-insensitive substring matches from the full list
 * and publishes it as the snapshot, so the full list itself is never changed.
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

public class IRSelectBrandAdapter extends BaseAdapter implements Filterable {
	
	private Context mContext;
	/**
	 * This is the list currently displayed, either the full list or the last filter result.
	 */
	private List<String> mSnapshotData;
	private List<String> mWholeData;
	
	public IRSelectBrandAdapter(Context contex) {
		mContext = contex;
	}
	
    public void setData(List<String> data) {
        mWholeData = data;
        mSnapshotData = data;
    }

    public List<String> getData() {
        return mWholeData;
    }
	
	@Override
	public int getCount() {
		// Before setData is called there is no list, so the adapter reports zero rows.
		return mSnapshotData == null ? 0 : mSnapshotData.size();
	}

	@Override
	public String getItem(int position) {
		return mSnapshotData == null ? null : mSnapshotData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflated rows keep a Holder in their tag, so reused rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_ir_select_brand, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		String name = mSnapshotData.get(position);
		
		holder.name.setText(name);
		return convertView;
	}
	
    class Holder {
    	TextView name;
    }

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// publishResults runs on the UI thread, so replacing the snapshot and notifying
				// the list is done here.
				mSnapshotData = (List<String>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<String> FilteredArrList = new ArrayList<String>();
				// Both sides are lowercased, so key "ab" matches "Abc" and "xAB" but not "ba"; an
				// empty key matches every entry and restores the full list.
				CharSequence key = constraint.toString().toLowerCase();
				for (int i = 0; i < mWholeData.size(); i++) {
					String data = mWholeData.get(i);
					if (data.toLowerCase().contains(key.toString())) {
						FilteredArrList.add(data);
					}
				}
				
				results.count = FilteredArrList.size();
				results.values = FilteredArrList;
				// Every filter pass logs the whole result list at error level.
				Log.e("VALUES", results.values.toString());
				return results;
			}
		};
		return filter;
	}

}
