/*
 * Shows the whole numbers minValue through maxValue on a wheel, leaving counting and text to
 * NumericWheelAdapter.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

/**
 * 日期、时间滚轮的数字（min 到 max）。
 */
public class DateNumericAdapter extends NumericWheelAdapter {

    public DateNumericAdapter(Context context, int minValue, int maxValue) {
        super(context, minValue, maxValue);
    }
}
