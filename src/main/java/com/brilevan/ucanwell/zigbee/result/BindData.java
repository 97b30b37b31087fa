/*
 * Serializable holder for a bind response's id and gateway_id strings.
 */
package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;

public class BindData implements Serializable{
    public String id;
    public String gateway_id;
}
