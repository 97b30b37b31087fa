package com.eltezo.ir.bean;

import com.eltezo.ir.etclass.AIR;

/**
 * An air conditioner remote. Its AIR keeps the state the remote shows (power, mode, fan,
 * louvre, temperature), which each key pressed through getAir().search(...) changes.
 */
public class ETAirDevice extends ETDevice {
    private final AIR mAir;
    private int mState;

    public ETAirDevice(AIR air) {
        mAir = air;
    }

    public AIR getAir() {
        return mAir;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getPower() {
        return mAir.getPower();
    }

    public int getMode() {
        return mAir.getMode();
    }

    public byte getTemp() {
        return mAir.getTemp();
    }

    public int getWindRate() {
        return mAir.getWindRate();
    }

    public int getWindDir() {
        return mAir.getWindDir();
    }

    public int getAutoWindDir() {
        return mAir.getAutoWindDir();
    }
}
