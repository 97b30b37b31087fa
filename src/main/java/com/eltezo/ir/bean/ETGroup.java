package com.eltezo.ir.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of IR devices (a room), bound to the gateway IR device uid at a location.
 */
public class ETGroup {
    private String mGroupName;
    private int mGroupType;
    private int mGroupRes;
    private int mUid;
    private int mLocationId;
    private final List<ETDevice> mDeviceList = new ArrayList<ETDevice>();

    public String GetGroupName() {
        return mGroupName;
    }

    public void SetGroupName(String name) {
        mGroupName = name;
    }

    public int GetGroupType() {
        return mGroupType;
    }

    public void SetGroupType(int type) {
        mGroupType = type;
    }

    public int GetGroupRes() {
        return mGroupRes;
    }

    public void SetGroupRes(int res) {
        mGroupRes = res;
    }

    public int GetUid() {
        return mUid;
    }

    public void SetUid(int uid) {
        mUid = uid;
    }

    public int GetLocationId() {
        return mLocationId;
    }

    public void SetLocationId(int locationId) {
        mLocationId = locationId;
    }

    /**
     * The group's own list: changes to it change the group.
     */
    public List<ETDevice> GetDeviceList() {
        return mDeviceList;
    }

    public void AddDevice(ETDevice device) {
        mDeviceList.add(device);
    }

    public void RemoveDevice(ETDevice device) {
        mDeviceList.remove(device);
    }
}
