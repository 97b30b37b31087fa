/*
 * Serializable holder for a gateway's id, username and password strings.
 */
package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;

public class GatewayData implements Serializable{
    public String id;
    public String username;
    public String password;
}
