/*
 * Serializable record of a user's gateway: id, username, password and nickname.
 */
package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;

public class UserGatewayData implements Serializable{
    public String id;
    public String username;
    public String password;
    public String nickname;
}
