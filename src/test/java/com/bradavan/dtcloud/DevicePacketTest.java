/*
 * Checks the frame that TcpPacket.WrapPacketData builds and TcpReceivePacket.parsePacket reads
 * back. frame() builds a frame from a type and a body text. The tests check the header's byte
 * layout, pin the checksum to a known check value, and parse a padded frame before flipping one
 * body bit.
 */
package com.bradavan.dtcloud;

import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The Wi-Fi device frame (13-byte header, CRC over the body). */
public class DevicePacketTest {

    /**
     * Only the type and body are set, so every other header byte comes from WrapPacketData.
     */
    private static byte[] frame(int type, String body) {
        TcpPacket packet = new TcpPacket();
        packet.mProtocolType = (short) type;
        packet.mBodyBytes = body.getBytes();
        return packet.WrapPacketData();
    }

    @Test
    public void headerCarriesTypeVersionLengthChecksumAndExtend() throws Exception {
        // "cmd$1" is 5 bytes, so 13 header bytes plus 5 gives 18.
        byte[] b = frame(0x0105, "cmd$1");
        assertEquals(18, b.length);
        // Type 0x0105 is stored low byte first (0x05, 0x01), then a byte 1, then the total length
        // 18 as four little-endian bytes.
        assertArrayEquals(new byte[]{0x05, 0x01, 1, 18, 0, 0, 0}, java.util.Arrays.copyOfRange(b, 0, 7));
        assertArrayEquals(BinaryUtils.hexStringToBytes(BinaryUtils.CRC16CCITT("cmd$1", "utf-8")),
                java.util.Arrays.copyOfRange(b, 7, 9));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, java.util.Arrays.copyOfRange(b, 9, 13));
        assertEquals("cmd$1", new String(b, 13, 5, "utf-8"));
    }

    @Test
    public void checksumIsCrc16Ccitt() throws Exception {
        assertEquals("29b1", BinaryUtils.CRC16CCITT("123456789", "utf-8"));
    }

    @Test
    public void parseKeepsBodyUpToTotalLengthAndRejectsBadChecksum() throws Exception {
        // Zero-padded to 64 bytes, so the parser must stop at the header's length (13 + 10 = 23),
        // not at the buffer's end.
        byte[] b = java.util.Arrays.copyOf(frame(1, "k0$3&k1$AA"), 64);
        TcpReceivePacket packet = new TcpReceivePacket(b);
        packet.parsePacket();
        assertEquals(1, packet.mType);
        assertEquals("k0$3&k1$AA", new String(packet.mData, "utf-8"));

        // Byte 14 is the body's '0' (0x30); the flip makes it '1', so the header CRC no longer
        // matches.
        b[14] ^= 1;
        try {
            new TcpReceivePacket(b).parsePacket();
            fail("a body that does not match its checksum must be rejected");
        } catch (IllegalArgumentException expected) {
        }
    }
}
