/*
 * Serializable user record with uid, nickname and image strings.
 */
package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;

public class UserData implements Serializable{
    public String uid;
    public String nickname;
    public String image;
}
