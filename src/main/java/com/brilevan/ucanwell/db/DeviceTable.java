package com.brilevan.ucanwell.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table "device": the Wi-Fi devices of each user. id is the row key and also the list
 * order (the sort screen swaps ids). A mac starting with "-1" is a device kept only locally.
 */
@DatabaseTable(tableName = "device")
public class DeviceTable implements Serializable {

    public static final String UID = "uid";

    public static final String MAC = "mac";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = UID)
    private String uid;

    @DatabaseField(columnName = MAC)
    private String mac;

    @DatabaseField
    private String ip;

    @DatabaseField
    private String deviceName;

    /**
     * Product type, e.g. 501.
     */
    @DatabaseField
    private int type;

    /**
     * 1 = added on this phone, 2 = bound in the cloud.
     */
    @DatabaseField
    private int bind;

    /**
     * 0 = this account has no access to the device.
     */
    @DatabaseField
    private int access;

    /**
     * Cloud binding id (device/del_user_device, device/share).
     */
    @DatabaseField
    private String dataId;

    /**
     * Cloud device id.
     */
    @DatabaseField
    private String deviceId;

    /**
     * Icon URL.
     */
    @DatabaseField
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBind() {
        return bind;
    }

    public void setBind(int bind) {
        this.bind = bind;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
