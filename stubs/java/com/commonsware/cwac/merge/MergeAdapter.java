// Stand-in for CWAC MergeAdapter (no registry serves it): one ListAdapter made of plain views and
// other adapters, in the order they were added.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
	/** Each piece is either a View (one row, not clickable, not recycled) or a ListAdapter. */
	private final List<Object> pieces = new ArrayList<>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
	}

	/**
	 * The library also has an addView form that takes an enabled flag, but this stub has only this
	 * form, and the row it adds is always disabled.
	 */
	public void addView(View view) {
		pieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		if (!pieces.contains(adapter)) {
			adapter.registerDataSetObserver(observer);
		}
		pieces.add(adapter);
		notifyDataSetChanged();
	}

	private static int size(Object piece) {
		return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Object piece : pieces) {
			total += size(piece);
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Object piece : pieces) {
			int size = size(piece);
			if (position < size) {
				return piece instanceof View ? piece : ((ListAdapter) piece).getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (Object piece : pieces) {
			int size = size(piece);
			if (position < size) {
				return piece instanceof View ? -1 : ((ListAdapter) piece).getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				total += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(1, total);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Object piece : pieces) {
			int size = size(piece);
			if (position < size) {
				if (piece instanceof View) {
					return AdapterView.ITEM_VIEW_TYPE_IGNORE;
				}
				int type = ((ListAdapter) piece).getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			if (piece instanceof ListAdapter) {
				typeOffset += ((ListAdapter) piece).getViewTypeCount();
			}
			position -= size;
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Object piece : pieces) {
			int size = size(piece);
			if (position < size) {
				return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Object piece : pieces) {
			int size = size(piece);
			if (position < size) {
				return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
