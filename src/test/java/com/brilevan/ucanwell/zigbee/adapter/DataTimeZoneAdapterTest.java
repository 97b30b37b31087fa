package com.brilevan.ucanwell.zigbee.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera's time-zone wheel: IpcTimeSettingsActivity sends half_zone_time[position], whose
 * codes 0..23 are UTC-11..+12 and 24..29 the half-hour zones +5:30, +3:30, +4:30, +6:30, +9:30,
 * -3:30. The wheel must list the zones in that same order.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTimeZoneAdapterTest {

    @Test
    public void wheelPositionsMatchTheDeviceTimezoneCodes() {
        DataTimeZoneAdapter adapter = new DataTimeZoneAdapter(RuntimeEnvironment.getApplication(), -11, 12);
        assertEquals(30, adapter.getItemsCount());
        assertEquals("-11:00", adapter.getTimezoneAt(0));
        assertEquals("-3:30", adapter.getTimezoneAt(8));   // code 29
        assertEquals("+3:30", adapter.getTimezoneAt(16));  // code 25
        assertEquals("+5:30", adapter.getTimezoneAt(20));  // code 24
        assertEquals("+8:00", adapter.getTimezoneAt(24));  // code 19
        assertEquals("+9:30", adapter.getTimezoneAt(26));  // code 28
        assertEquals("+12:00", adapter.getTimezoneAt(29));
    }
}
