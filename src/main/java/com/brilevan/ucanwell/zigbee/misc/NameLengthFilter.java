package com.brilevan.ucanwell.zigbee.misc;

import android.text.InputFilter;

/**
 * Limits a typed name (room, scene, device) to maxLen characters; input past the limit is cut off.
 */
public class NameLengthFilter extends InputFilter.LengthFilter {

    public NameLengthFilter(int maxLen) {
        super(maxLen);
    }
}
