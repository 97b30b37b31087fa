package com.brilevan.ucanwell.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void secondColourIsThePressedStateAndFirstTheDefault() {
        ColorStateList list = ColorUtils.getColorStateList(new String[] { "#112233", "#445566" });
        assertEquals(Color.parseColor("#445566"),
                list.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
        assertEquals(Color.parseColor("#112233"), list.getDefaultColor());
    }

    @Test
    public void unparsableColourIsTransparent() {
        assertEquals(0, ColorUtils.parseColor("not a colour"));
        assertEquals(0, ColorUtils.parseColor(null));
    }
}
