/*
 * Runs one Wi-Fi provisioning session at a time. It builds a type-5 frame from the stored SSID,
 * password and user, and a LinkThread sends it to the device UDP port on the LAN broadcast address
 * about once a second for up to 60 s. Each reply is parsed into BroadcastDeviceInfo, passed to
 * DeviceDataHandle and offered to the listener; a true return ends the session. Running out of
 * time, or an error, reports onConnectTimeOut on the main thread. setConnection and
 * setOnConnectedListener must come before startconnection, because the frame and listener are
 * captured when the thread is created.
 */
package com.bradavan.dtcloud.device.link;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.brilevan.ucanwell.utils.Debugger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * 设备配网：每秒向设备 UDP 端口发送配网报文（协议类型 5，报文体
 * cmd$2&ssid$<十六进制>&pwd$<十六进制>&user$<用户>），直到设备回复的设备信息被监听者接受，或超时
 */
public abstract class LinkManipulator {
    public static final long CONNECT_TIMEOUT = 60 * 1000;
    private static final long SEND_PERIOD = 1000;
    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private String mSsid;
    private String mPwd;
    private String mUser;
    private IDeviceConnectListener mListener;
    private LinkThread mThread;

    public synchronized void setConnection(Context context, String ssid, String pwd, String user) {
        this.mContext = context;
        this.mSsid = ssid;
        this.mPwd = pwd;
        this.mUser = user;
    }

    public synchronized void setOnConnectedListener(IDeviceConnectListener listener) {
        this.mListener = listener;
    }

    public synchronized void startconnection() {
        // Stopping first means a restart never leaves two threads sending.
        stopConnection();
        // Settings changed after this point do not affect the running thread.
        mThread = new LinkThread(buildPacket(), mListener);
        mThread.start();
    }

    public synchronized void stopConnection() {
        if (mThread != null) {
            mThread.stopLink();
            mThread = null;
        }
    }

    private byte[] buildPacket() {
        TcpPacket packet = new TcpPacket();
        packet.mProtocolType = 5;
        // SSID and password are hex-encoded from their default-charset bytes, while the user is
        // inserted unchanged. Example: SSID "ab" is sent as the hex of bytes 0x61 0x62.
        packet.mBodyBytes = ("cmd$2&ssid$" + hex(mSsid) + "&pwd$" + hex(mPwd) + "&user$" + mUser).getBytes();
        return packet.WrapPacketData();
    }

    private static String hex(String s) {
        String h = s == null ? null : BinaryUtils.bytesToHexString(s.getBytes());
        // A null input, or a null from the helper, becomes an empty field instead of "null".
        return h == null ? "" : h;
    }

    class LinkThread extends Thread {
        private final byte[] mPacket;
        private final IDeviceConnectListener mConnectListener;
        private volatile boolean mStop;
        private DatagramSocket mSocket;

        LinkThread(byte[] packet, IDeviceConnectListener listener) {
            super("DeviceLink");
            this.mPacket = packet;
            this.mConnectListener = listener;
        }

        void stopLink() {
            // Closing the socket makes a blocked receive throw at once; mStop is set first, so run
            // sees the stop and skips the timeout notice.
            mStop = true;
            if (mSocket != null) {
                mSocket.close();
            }
        }

        /** 超时在主线程通知 */
        private void postTimeOut() {
            if (mConnectListener == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mConnectListener.onConnectTimeOut();
                }
            });
        }

        @Override
        public void run() {
            long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
            try {
                mSocket = new DatagramSocket();
                mSocket.setBroadcast(true);
                // The receive timeout also sets the send interval. Each loop sends and then waits
                // up to one second, so any reply brings the next send sooner.
                mSocket.setSoTimeout((int) SEND_PERIOD);
                InetAddress target = DtCloudManager.getBroadcastAddress();
                while (!mStop && System.currentTimeMillis() < end) {
                    mSocket.send(new DatagramPacket(mPacket, mPacket.length, target, Constants.DEVICE_UDP_PORT));
                    try {
                        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                        mSocket.receive(in);
                        UdpReceivePacket packet = new UdpReceivePacket(in.getData(), new LogTrackingObject(TAG));
                        packet.parsePacket();
                        BroadcastDeviceInfo info = packet.parseBody(packet.body);
                        // Replies that arrive after stopLink are ignored.
                        if (info != null && !mStop) {
                            // Every parsed reply is passed on, whether or not the listener accepts
                            // it.
                            DeviceDataHandle.getInstance().handleDeviceConnectPacket(info);
                            // onConnect runs on this link thread, not the main thread as
                            // onConnectTimeOut does.
                            if (mConnectListener != null && mConnectListener.onConnect(info)) {
                                mStop = true;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // 本周期没有回复，重发
                    }
                }
                if (!mStop) {
                    postTimeOut();
                }
            } catch (Exception e) {
                // Any other failure ends the session, such as a bad reply frame, a send error or
                // the socket being closed. It is reported as a timeout unless a stop was already
                // set.
                Debugger.logD(TAG, "Link Error: " + e.toString());
                if (!mStop) {
                    postTimeOut();
                }
            } finally {
                if (mSocket != null) {
                    mSocket.close();
                }
            }
        }
    }
}
