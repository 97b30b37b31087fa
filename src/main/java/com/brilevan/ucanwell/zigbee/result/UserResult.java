/*
 * Extends BaseResult with data parsed as a UserData array.
 */
package com.brilevan.ucanwell.zigbee.result;

public class UserResult extends BaseResult {
    public UserData[] data;
}
