/*
 * Supplies a wheel picker with UTC offsets from minValue to maxValue hours. The constructor builds
 * the sorted list of minute offsets once. getTimezoneAt formats one entry, and getItemText adds
 * the "UTC" prefix for the wheel.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

/**
 * 时区滚轮：min 到 max 的整点时区，按偏移顺序插入摄像头支持的半点时区
 * （-3:30、+3:30、+4:30、+5:30、+6:30、+9:30）。-11 到 12 时共 30 项，
 * 与 IpcTimeSettingsActivity 的 half_zone_time 一一对应。
 */
public class DataTimeZoneAdapter extends AbstractWheelTextAdapter {

    private static final int[] HALF_ZONE_MINUTES = {-210, 210, 270, 330, 390, 570};

    /** 各项相对 UTC 的分钟数，升序 */
    private final List<Integer> mOffsets = new ArrayList<>();

    public DataTimeZoneAdapter(Context context, int minValue, int maxValue) {
        super(context);
        for (int hour = minValue; hour <= maxValue; hour++) {
            mOffsets.add(hour * 60);
        }
        for (int minutes : HALF_ZONE_MINUTES) {
            // The bounds are strict, so a half-hour zone must lie inside the range. For a range of
            // 3 to 4, only 210 is kept, since 180 < 210 < 240.
            if (minutes > minValue * 60 && minutes < maxValue * 60) {
                mOffsets.add(minutes);
            }
        }
        // Sorting is needed because the half-hour zones were appended after all the whole hours.
        // Without it, -3:30 would appear after +12:00.
        Collections.sort(mOffsets);
    }

    /**
     * 第 index 项的时区，如 "+8:00"、"-3:30"（界面前面加 "UTC"）。
     */
    public String getTimezoneAt(int index) {
        int minutes = mOffsets.get(index);
        // The sign comes from minutes, and abs is used for both parts, so -210 gives 3 hours and
        // 30 minutes, "-3:30", rather than "-3:-30". An offset of 0 formats as "+0:00".
        return String.format("%s%d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return "UTC" + getTimezoneAt(index);
    }

    @Override
    public int getItemsCount() {
        return mOffsets.size();
    }
}
