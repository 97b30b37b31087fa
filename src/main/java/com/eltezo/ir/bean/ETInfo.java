package com.eltezo.ir.bean;

/**
 * Page-level selection state: the index of the device chosen on the page, -1 for none.
 */
public class ETInfo {
    private int mDeviceIndex = -1;

    public int GetDeviceIndex() {
        return mDeviceIndex;
    }

    public void SetDeviceIndex(int index) {
        mDeviceIndex = index;
    }
}
