/*
 * Turns P2P call events into in-app broadcasts for the monitoring screen. It also stores the
 * accepted video mode and the viewer count in P2PConnect before each broadcast.
 */
package com.brilevan.ucanwell.zigbee.jw;

import android.content.Intent;

import com.brilevan.ucanwell.MyApp;
import com.p2p.core.IP2PListener;

/**
 * 监控通话的回调，转成监控界面注册的 com.sjg.yyt.P2P_* 广播
 */
public class P2PListener implements IP2PListener {

    private static void send(Intent intent) {
        intent.setPackage(MyApp.getInstance().getPackageName());
        MyApp.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onCallAccept(String callId, int type, int scale) {
        // The mode is stored before the broadcast, so a receiver that reads P2PConnect.getMode
        // already sees the accepted type.
        P2PConnect.setMode(type);
        Intent intent = new Intent("com.sjg.yyt.P2P_ACCEPT");
        // type and scale are packed into one int array under "type": index 0 is the type, index 1
        // is the scale.
        intent.putExtra("type", new int[]{type, scale});
        send(intent);
    }

    @Override
    public void onCallReady(String callId) {
        send(new Intent("com.sjg.yyt.P2P_READY"));
    }

    @Override
    public void onCallReject(String callId, int reason) {
        // A rejected call resets the viewer count to 0. The reason code is not forwarded.
        P2PConnect.setNumber(0);
        Intent intent = new Intent("com.sjg.yyt.P2P_REJECT");
        send(intent);
    }

    @Override
    public void onMonitorNumberChange(String callId, int number) {
        // The count is stored in P2PConnect and also sent under "number".
        P2PConnect.setNumber(number);
        Intent intent = new Intent("com.sjg.yyt.P2P_MONITOR_NUMBER_CHANGE");
        intent.putExtra("number", number);
        send(intent);
    }
}
