/*
 * Feeds framed and parsed packets into SmartPlugDeviceDataFilter, passing null for the first
 * argument, and collects what reaches a callback registered on DeviceControlCenter. The main
 * looper is run before the check, so deliveries posted there arrive. The callback is unregistered
 * so the static registration does not carry into other tests.
 */
package com.bradavan.dtcloud;

import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.filter.SmartPlugDeviceDataFilter;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The smart plug filter forwards type-1 K-text that names a device (k1) to the message callbacks, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugDataFilterTest {

    /**
     * The frame is built with TcpPacket and parsed back, just as a packet read from a device would
     * be.
     */
    private static TcpReceivePacket packet(int type, String body) throws Exception {
        TcpPacket p = new TcpPacket();
        p.mProtocolType = (short) type;
        p.mBodyBytes = body.getBytes();
        TcpReceivePacket r = new TcpReceivePacket(p.WrapPacketData());
        r.parsePacket();
        return r;
    }

    @Test
    public void forwardsOnlyType1KTextWithMac() throws Exception {
        final List<String> got = new ArrayList<String>();
        DTIDeviceMessageCallback callback = new DTIDeviceMessageCallback() {
            @Override
            public void onMessageReceive(String mac, byte[] data) {
                got.add(mac + "|" + new String(data));
            }
        };
        DeviceControlCenter.registerDeviceMessageCallback(callback);
        SmartPlugDeviceDataFilter filter = new SmartPlugDeviceDataFilter();
        // Type 1 with k1 is the only one of the four expected through.
        filter.handleTcpPacket(null, packet(1, "k0$1&k1$ACCF23000001&k2$1"));
        // No k1, so no MAC to report, and it is dropped.
        filter.handleTcpPacket(null, packet(1, "k0$3&k2$1"));
        // Type 6 is dropped even though it names a device.
        filter.handleTcpPacket(null, packet(6, "k0$1&k1$ACCF23000002&k2$1"));
        // "k1" has no '$', and DeviceKData throws on that; the filter must neither forward it nor
        // let the exception out.
        filter.handleTcpPacket(null, packet(1, "k0$1&k1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DeviceControlCenter.unregisterDeviceMessageCallback(callback);

        // One message got through, keyed by k1's value, with the body passed on unchanged.
        assertEquals(1, got.size());
        assertEquals("ACCF23000001|k0$1&k1$ACCF23000001&k2$1", got.get(0));
    }
}
