// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: call-backs of a live-video call.
// Named from the app's zigbee.jw.P2PListener, which implements it and turns each call-back into a com.sjg.yyt.P2P_* broadcast.
package com.p2p.core;

/**
 * What the camera answers to {@link P2PHandler#call}. Call-backs come on the main thread.
 */
public interface IP2PListener {
    /** The call ended for {@link #onCallReject}: the camera's password was refused. */
    int REJECT_PASSWORD = 0;
    /** The camera can't be reached (unknown id, not online, or not logged in). */
    int REJECT_NO_ANSWER = 1;
    /** This side hung up ({@link P2PHandler#reject()}). */
    int REJECT_HANG_UP = 2;

    /**
     * The camera took the call (P2P_ACCEPT, extra "type" = {type, scale}).
     *
     * @param type  the stream's video mode (5 standard, 6 normal, 7 high definition)
     * @param scale the frame's shape: 1 is 16:9, 0 is 4:3
     */
    void onCallAccept(String callId, int type, int scale);

    /** Video is flowing; the monitor view may start drawing (P2P_READY). */
    void onCallReady(String callId);

    /** The call ended or never came up (P2P_REJECT); reason is one of the REJECT_ values. */
    void onCallReject(String callId, int reason);

    /** The number of viewers watching this camera changed (P2P_MONITOR_NUMBER_CHANGE, extra "number"). */
    void onMonitorNumberChange(String callId, int number);
}
