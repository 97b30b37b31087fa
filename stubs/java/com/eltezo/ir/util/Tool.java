// Stand-in for the IR vendor's code library (com.eltezo.ir.util), which can't be had here: the hex text of stored key codes.
package com.eltezo.ir.util;

public class Tool {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String BytesToHexString(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return text.toString();
    }

    /** Two hex digits a byte; throws on an odd length or a character that is not one. */
    public static byte[] HexStringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
