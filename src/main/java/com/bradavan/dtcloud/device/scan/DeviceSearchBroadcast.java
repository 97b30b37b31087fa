/*
 * Finds devices on the local network by broadcasting a frame every two seconds while a second
 * thread reads replies on the same socket. The frame has protocol type 5 and the body cmd$ plus
 * the given command. Each reply is parsed through UdpReceivePacket into BroadcastDeviceInfo, given
 * to DeviceDataHandle and then to the optional callback. startSearchDevice opens the socket and
 * starts both threads. stopSearchDevice sets the stop flag and closes the socket, which unblocks
 * receive and ends both loops.
 */
package com.bradavan.dtcloud.device.scan;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.brilevan.ucanwell.utils.Debugger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 设备搜索：与 DeviceScanBroadcast 同一帧（协议类型 5），报文体 cmd$<搜索命令>，每 2 秒发送一次；
 * 每个回复都交给 DeviceDataHandle 并回调
 */
public class DeviceSearchBroadcast {
    private final String TAG = DeviceSearchBroadcast.class.getSimpleName();
    private static final int SEND_PERIOD = 2000;

    private final String mCmd;
    private IDeviceSearchCallback mCallback;
    /**
     * Volatile so both worker threads see a stop set from the caller's thread.
     */
    private volatile boolean mStop;
    private DatagramSocket mSocket;

    public DeviceSearchBroadcast(String cmd) {
        this.mCmd = cmd;
    }

    public void setCallback(IDeviceSearchCallback callback) {
        this.mCallback = callback;
    }

    public synchronized void startSearchDevice() {
        mStop = false;
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (Exception e) {
            Debugger.logD(TAG, "Init Error: " + e.toString());
            return;
        }
        // The threads keep this local copy, so they still hold the socket they started with after
        // stopSearchDevice sets the field to null.
        final DatagramSocket socket = mSocket;
        TcpPacket packet = new TcpPacket();
        packet.mProtocolType = 5;
        packet.mBodyBytes = ("cmd$" + mCmd).getBytes();
        // The frame is built once before the threads start and then sent unchanged each round.
        final byte[] b = packet.WrapPacketData();
        new Thread("DeviceSearch-SendThread") {
            @Override
            public void run() {
                while (!mStop) {
                    try {
                        // The broadcast address is fetched again each round, so a network change
                        // takes effect on the next send.
                        InetAddress target = DtCloudManager.getBroadcastAddress();
                        socket.send(new DatagramPacket(b, b.length, target, Constants.DEVICE_UDP_PORT));
                        Thread.sleep(SEND_PERIOD);
                    } catch (Throwable e) {
                        // Only a closed socket ends the loop; other send failures wait one period
                        // and retry.
                        if (socket.isClosed()) {
                            break;
                        }
                        try {
                            Thread.sleep(SEND_PERIOD);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }.start();
        new Thread("DeviceSearch-ReceiveThread") {
            @Override
            public void run() {
                while (!mStop) {
                    try {
                        // A fresh 1024-byte buffer each time; getData returns the whole buffer,
                        // and PacketFrame ignores the zeros after the frame's total length.
                        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                        socket.receive(in);
                        UdpReceivePacket receivePacket = new UdpReceivePacket(in.getData(), new LogTrackingObject(TAG));
                        receivePacket.parsePacket();
                        BroadcastDeviceInfo info = receivePacket.parseBody(receivePacket.body);
                        // Checking mStop again drops a reply that was parsed after stop was
                        // requested, so no callback fires after stopSearchDevice.
                        if (info != null && !mStop) {
                            DeviceDataHandle.getInstance().handleDeviceSearchPacket(info);
                            if (mCallback != null) {
                                mCallback.onReceiveDevice(info);
                            }
                        }
                    } catch (Throwable e) {
                        // Closing the socket makes receive throw; that exit ends the thread, while
                        // bad packets are skipped and reading continues.
                        if (socket.isClosed()) {
                            break;
                        }
                    }
                }
            }
        }.start();
    }

    public synchronized void stopSearchDevice() {
        // The flag is set before closing, so a loop woken by the close sees it as well as the
        // closed socket.
        mStop = true;
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
