/*
 * Extends BaseResult with data parsed as a UserGatewayData array.
 */
package com.brilevan.ucanwell.zigbee.result;

public class UserGatewayResult extends BaseResult {
    public UserGatewayData[] data;
}
