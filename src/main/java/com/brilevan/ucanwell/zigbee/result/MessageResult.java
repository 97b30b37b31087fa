/*
 * Extends BaseResult with data parsed as a MessageData array.
 */
package com.brilevan.ucanwell.zigbee.result;

public class MessageResult extends BaseResult {
    public MessageData[] data;
}
