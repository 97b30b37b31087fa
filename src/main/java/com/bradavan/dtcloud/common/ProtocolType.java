/*
 * Holds integer protocol type codes as public constants; the class has no state or behaviour.
 */
package com.bradavan.dtcloud.common;

/**
 * ProtocolType
 */

public class ProtocolType {

    public static final int GET_ACCOUNT = 6;
    public static final int DELETE_ACCOUNT = 7;
    public static final int FIRMWARE_CHECK = 11;
    public static final int FIRMWARE_UPGRAD = 13;

    public static final int DEVICE_COMMAND = 0x0f;
}
