/*
 * Extends BaseResult with one BindData object in its data field.
 */
package com.brilevan.ucanwell.zigbee.result;

public class BindResult extends BaseResult {
    public BindData data;
}
