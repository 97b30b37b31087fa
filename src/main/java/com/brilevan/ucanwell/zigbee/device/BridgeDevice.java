/*
 * Holds one device's three possible records (a DeviceTable row, a zigbee Device and a Contact)
 * plus an integer type, all public mutable fields set by the constructor.
 */
package com.brilevan.ucanwell.zigbee.device;

import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

public class BridgeDevice {

    public DeviceTable legacyDevice;
    public Device zigBeeDevice;
    public Contact ipcDevice;
    public int type;

    public BridgeDevice(DeviceTable legacyDevice, Device zigBeeDevice, Contact ipcDevice, int type) {
        this.legacyDevice = legacyDevice;
        this.zigBeeDevice = zigBeeDevice;
        this.ipcDevice = ipcDevice;
        this.type = type;
    }
}
