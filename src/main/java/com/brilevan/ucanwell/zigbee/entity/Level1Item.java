/*
 * Second-level row of the expandable list, carrying one device's display data (name, state text,
 * icon URL or resource id, zone type, id, toggle flags) and its BridgeDevice; it reports item type
 * and level 1.
 */
package com.brilevan.ucanwell.zigbee.entity;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;

public class Level1Item extends AbstractExpandableItem<String> implements MultiItemEntity {


    public BridgeDevice bridgeDevice;
    public String name;
    public String state;
    public String devIconUrl;
    public int devIconResId;
    public int zoneType;
    public int deviceId;
    public Boolean toggleable;
    public Boolean isToggleOn;
    public Level1Item(String name,String state){
        this.name=name;
        this.state=state;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public int getLevel() {
        return 1;
    }

}
