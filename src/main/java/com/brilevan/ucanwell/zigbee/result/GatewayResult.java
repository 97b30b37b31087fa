/*
 * Extends BaseResult with a single GatewayData object as data.
 */
package com.brilevan.ucanwell.zigbee.result;

public class GatewayResult extends BaseResult {
    public GatewayData data;
}
