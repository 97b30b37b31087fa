/*
 * Integer constants: five message codes from 0x100 to 0x104 and one request code 0x201, kept in
 * separate numeric ranges.
 */
package com.brilevan.ucanwell.lib.decode;

public class CaptureIDs {

    public static final int auto_focus      = 0x100;
    public static final int decode          = 0x101;
    public static final int decode_failed   = 0x102;
    public static final int decode_succeeded= 0x103;
    public static final int restart_preview = 0x104;

    public static final int REQUEST_CODE_SCAN_DEVICE   = 0x201;

}
