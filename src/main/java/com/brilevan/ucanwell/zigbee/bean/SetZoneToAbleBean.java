/*
 * A serializable holder for a zone number, a result byte and a defense flag. Its constructors fill
 * none, two or all three of these fields.
 */
package com.brilevan.ucanwell.zigbee.bean;

import java.io.Serializable;

public class SetZoneToAbleBean implements Serializable{

    public byte zone;//区域

    public byte ret;

    public byte isdefense;

    public SetZoneToAbleBean() {
        super();
    }

    /**
     * isdefense keeps its default of 0 here.
     */
    public SetZoneToAbleBean(byte zone, byte ret) {
        super();
        this.zone = zone;
        this.ret = ret;
    }

    public SetZoneToAbleBean(byte zone, byte ret, byte isdefense) {
        super();
        this.zone = zone;
        this.ret = ret;
        this.isdefense = isdefense;
    }
}
