package com.eltezo.ir.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An IR remote: its brand and code group in the code tables (or learnt keys) and its keys.
 */
public class ETDevice {
    private String mDeviceName;
    private int mDeviceType;
    private int mDeviceState;
    private int mDeviceRes;
    private int mBrandIndex;
    private int mBrandPos;
    private int mCodeGroupIndex;
    private String mCmdData;
    private final List<ETKey> mKeyList = new ArrayList<ETKey>();

    public String GetDeviceName() {
        return mDeviceName;
    }

    public void SetDeviceName(String name) {
        mDeviceName = name;
    }

    public int GetDeviceType() {
        return mDeviceType;
    }

    public void SetDeviceType(int type) {
        mDeviceType = type;
    }

    public int GetDeviceState() {
        return mDeviceState;
    }

    public void SetDeviceState(int state) {
        mDeviceState = state;
    }

    public int GetDeviceRes() {
        return mDeviceRes;
    }

    public void SetDeviceRes(int res) {
        mDeviceRes = res;
    }

    public int GetBrandIndex() {
        return mBrandIndex;
    }

    public void SetBrandIndex(int index) {
        mBrandIndex = index;
    }

    public int GetBrandPos() {
        return mBrandPos;
    }

    public void SetBrandPos(int pos) {
        mBrandPos = pos;
    }

    public int GetCodeGroupIndex() {
        return mCodeGroupIndex;
    }

    public void SetCodeGroupIndex(int index) {
        mCodeGroupIndex = index;
    }

    public String GetCmdData() {
        return mCmdData;
    }

    public void SetCmdData(String cmdData) {
        mCmdData = cmdData;
    }

    public List<ETKey> getKeyList() {
        return mKeyList;
    }

    public void AddKey(ETKey key) {
        mKeyList.add(key);
    }

    /**
     * Puts the key at slot index: replaces the key there, or appends when the list is shorter.
     */
    public void AddKey(int index, ETKey key) {
        if (index < mKeyList.size()) {
            mKeyList.set(index, key);
        } else {
            mKeyList.add(key);
        }
    }

    /**
     * The first key with this key code, or null.
     */
    public ETKey Found(int keyCode) {
        for (ETKey key : mKeyList) {
            if (key.GetKey() == keyCode) {
                return key;
            }
        }
        return null;
    }

    /**
     * The key with this id, or null.
     */
    public ETKey FoundById(long id) {
        for (ETKey key : mKeyList) {
            if (key.GetKeyId() == id) {
                return key;
            }
        }
        return null;
    }
}
