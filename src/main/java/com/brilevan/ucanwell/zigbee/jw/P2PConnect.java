/*
 * Static state of the current monitoring call: the viewer count, starting at 0, and the video
 * mode, starting at AppConfig.VideoMode. The setters are package-private, so only code in this
 * package changes these values. There is no locking.
 */
package com.brilevan.ucanwell.zigbee.jw;

/**
 * 当前监控通话的状态，由 P2PListener 更新
 */
public class P2PConnect {
    private static int number = 0;
    private static int mode = AppConfig.VideoMode;

    /** 正在观看的人数 */
    public static int getNumber() {
        return number;
    }

    static void setNumber(int number) {
        P2PConnect.number = number;
    }

    /** 当前视频画质 */
    public static int getMode() {
        return mode;
    }

    static void setMode(int mode) {
        P2PConnect.mode = mode;
    }
}
