/*
 * Serializable message record: id, title, content and ctime, all strings.
 */
package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;

public class MessageData implements Serializable{
    public String id;
    public String title;
    public String content;
    public String ctime;
}
