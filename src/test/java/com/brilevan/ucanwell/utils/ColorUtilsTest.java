/*
 * Checks that ColorUtils.parseColor returns 0, a fully transparent colour, both for text that is
 * not a colour and for null.
 */
package com.brilevan.ucanwell.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void unparsableColourIsTransparent() {
        assertEquals(0, ColorUtils.parseColor("not a colour"));
        assertEquals(0, ColorUtils.parseColor(null));
    }
}
