package com.eltezo.ir.bean;

/**
 * The IR screens' shared selection: the page, the current group and device, and which kind of
 * remote is being set up (1 air conditioner, 2 DVD, 3 TV).
 */
public class ETGlobal {
    public static ETPage mPage;
    public static ETGroup mCurrentGroup;
    public static int mCurrentGroupIndex;
    public static ETDevice mCurrentDevice;
    public static int mCurrentOption;
}
