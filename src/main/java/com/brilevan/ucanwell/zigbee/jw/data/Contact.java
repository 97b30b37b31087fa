/*
 * A camera contact held as a plain Serializable bean. DataManager stores only the fields from
 * contactId to messageCount, so defencestate, isClickGetDefenceState, apModeState and
 * ipadressAddress live only in memory and are back at their defaults after a reload.
 */
package com.brilevan.ucanwell.zigbee.jw.data;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * 摄像头联系人
 */
public class Contact implements Serializable {
    public String contactId;
    public String contactName;
    /** EntryPassword 之后的密码，命令都用它 */
    public String contactPassword;
    /** 用户输入的密码 */
    public String userPassword;
    public int contactType;
    /** 所属的摄像头账号（NpcCommon.mThreeNum） */
    public String activeUser;
    public int messageCount;
    /** 布防状态：1 布防 */
    public int defencestate;
    public boolean isClickGetDefenceState;
    public int apModeState;
    /** 在局域网时的地址，否则为 null */
    public InetAddress ipadressAddress;

    public Contact() {
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }
}
