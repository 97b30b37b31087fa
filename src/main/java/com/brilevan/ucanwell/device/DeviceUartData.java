package com.brilevan.ucanwell.device;

import com.brilevan.ucanwell.utils.BinaryUtils;

/**
 * A serial (UART) frame of a general Wi-Fi device, as the device sends it: hex text
 * "AA" + length + type + body + check, one byte (two hex digits) each but the body. The length
 * counts every byte of the frame. parseData() fills msgTypeHex and msgBodyHex (upper-case hex).
 */
public class DeviceUartData {

    public static final String HEADER = "AA";

    private final byte[] mData;

    public String msgTypeHex;

    public String msgBodyHex;

    public DeviceUartData(byte[] data) {
        mData = data;
    }

    /**
     * Throws IllegalArgumentException when the text is not a frame of its stated length.
     */
    public void parseData() {
        String frame = new String(mData).trim().toUpperCase();
        if (!frame.startsWith(HEADER) || frame.length() < 8) {
            throw new IllegalArgumentException("not a UART frame: " + frame);
        }
        int length = Integer.parseInt(frame.substring(2, 4), 16);
        if (frame.length() != length * 2) {
            throw new IllegalArgumentException("UART frame length " + length + ": " + frame);
        }
        msgTypeHex = frame.substring(4, 6);
        msgBodyHex = frame.substring(6, frame.length() - 2);
    }

    /**
     * The frame text of a type and body: header, length, type, body and the check that makes
     * all the frame's bytes sum to 0 (as the app's own switch frames have it).
     */
    public static String buildFrame(String typeHex, String bodyHex) {
        String head = HEADER + String.format("%02X", (bodyHex.length() / 2) + 4) + typeHex.toUpperCase()
                + bodyHex.toUpperCase();
        int check = 0;
        for (byte b : BinaryUtils.hexStringToBytes(head)) {
            check += b & 0xff;
        }
        return head + String.format("%02X", -check & 0xff);
    }
}
