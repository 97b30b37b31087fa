/*
 * Merges a base adapter's rows with section header rows in one RecyclerView. setSections sorts the
 * sections and records each header's merged position. Each lookup then maps a merged position
 * either to a header or back to a base position, by subtracting the headers before it. View types
 * from the base adapter are shifted up by one so that type 0 belongs to headers alone. Headers are
 * built and bound here, and every other row is passed to the base adapter.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

import java.util.Arrays;

/**
 * 在设备列表（baseAdapter）之上插入分组标题行。每个分组从 baseAdapter 的 firstPosition 行开始；
 * 删除设备后调用方把后面分组的 firstPosition 减一，再 setSections。
 */
public class DeviceSectionedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final Context mContext;
    private final RecyclerView.Adapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    public static class Section {
        public int firstPosition;
        /** 分组标题行在本列表中的位置，由 setSections 算出 */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public DeviceSectionedRecyclerAdapter(Context context, RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mBaseAdapter = baseAdapter;
    }

    public Section[] getSections() {
        return mSections;
    }

    public void setSections(Section[] sections) {
        // The caller's array is sorted in place and kept, not copied. Edits to its firstPosition
        // values therefore take effect only when setSections is called again.
        Arrays.sort(sections, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        // 每个标题前面已有 i 个标题
        for (int i = 0; i < sections.length; i++) {
            // For example, sections starting at base rows 0 and 3 get headers at 0 and 4, and base
            // row 3 then shows at merged position 5.
            sections[i].sectionedPosition = sections[i].firstPosition + i;
        }
        mSections = sections;
    }

    private boolean isSectionHeader(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本列表中的位置在 baseAdapter 中的位置；标题行返回 RecyclerView.NO_POSITION。
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        // offset counts the headers that sit before the position. With headers at 0 and 4,
        // position 5 has offset 2 and maps to base row 3.
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition == sectionedPosition) {
                return RecyclerView.NO_POSITION;
            }
            if (section.sectionedPosition < sectionedPosition) {
                offset++;
            }
        }
        return sectionedPosition - offset;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row to the base count.
        return mBaseAdapter.getItemCount() + mSections.length;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_device_section, parent, false);
            return new SectionViewHolder(view);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeader(position)) {
            for (Section section : mSections) {
                if (section.sectionedPosition == position) {
                    ((SectionViewHolder) holder).title.setText(section.title);
                }
            }
        } else {
            // The holder reaching this branch was created by the base adapter, because non-header
            // types are routed there.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_section);
        }
    }
}
