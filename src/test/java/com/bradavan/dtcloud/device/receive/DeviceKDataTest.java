/*
 * Checks how DeviceKData splits '&'-separated key$value pairs and what it does with repeated,
 * missing and malformed keys.
 */
package com.bradavan.dtcloud.device.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DeviceKDataTest {

    @Test
    public void parsesDollarPairsAndKeepsTheLastOfARepeatedKey() {
        // k2 appears twice and the later "0" wins; getMac returns k1's value.
        DeviceKData data = DeviceKData.obtainDeviceResult("k1$ACCF23000001&k2$1&k2$0");
        assertEquals("ACCF23000001", data.getMac());
        assertEquals("0", data.get("k2"));
        assertNull(data.get("k3"));
    }

    /**
     * A pair without '$' throws rather than being skipped.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aPairWithoutDollarThrows() {
        DeviceKData.obtainDeviceResult("k1$ACCF23000001&k2");
    }
}
