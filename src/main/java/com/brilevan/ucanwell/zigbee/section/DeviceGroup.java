/*
 * Holds a named list of BridgeDevice children as one parent row for an expandable list, and always
 * reports itself as starting collapsed.
 */
package com.brilevan.ucanwell.zigbee.section;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;

import java.util.List;

public class DeviceGroup implements Parent<BridgeDevice> {
    private List<BridgeDevice> deviceList;
    private String groupName;

    public DeviceGroup(String groupName, List<BridgeDevice> deviceList) {
        this.groupName = groupName;
        this.deviceList = deviceList;
    }


    public String getName() {
        return groupName;
    }

    @Override
    public List<BridgeDevice> getChildList() {
        // Returns the stored list itself, so a caller that changes it changes this group's
        // children directly.
        return deviceList;
    }

    public void setChildList(List<BridgeDevice> deviceList) {
        this.deviceList = deviceList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    /**
     * The index must lie within the list, or List.get throws IndexOutOfBoundsException.
     */
    public BridgeDevice getDevice(int i) {
        return deviceList.get(i);
    }

}
