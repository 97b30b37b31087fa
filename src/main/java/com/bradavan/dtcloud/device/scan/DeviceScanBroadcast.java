/*
 * Broadcasts a fixed scan request over UDP every 10 seconds and listens on the same socket for
 * replies, handing each reply to DeviceDataHandle.handleDeviceScanPacket. The constructor resolves
 * the broadcast address and opens a broadcast-enabled socket. startScanDevice starts a send
 * thread, which builds the packet once and resends it to port 8090, and a receive thread that
 * blocks on the socket. stopScanDevice sets both stop flags, closes the socket and clears the
 * threads and socket, so an instance cannot be started again. The packet is a 13-byte header
 * (type, version, total length, checksum, extend) followed by the UTF-8 body.
 */
package com.bradavan.dtcloud.device.scan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.Constants;
import com.brilevan.ucanwell.utils.Debugger;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DeviceScanBroadcast {

    private final String TAG = DeviceScanBroadcast.class.getSimpleName();
    private final String BROADCAST_IP = Constants.SCAN_TARGET;
    private final int BROADCAST_INT_PORT = 8090;
    /**
     * Ten seconds, in milliseconds.
     */
    private final int PACKET_SEND_PERIOD = 10 * 1000;
    /**
     * 2 (type) + 1 (version) + 4 (length) + 2 (checksum) + 4 (extend) = 13 bytes.
     */
    private final int PACKET_HEADER_FIXED_LENGTH = 13;

    /**
     * mMessage writes into mBaos, which accumulates the whole packet for the send thread.
     */
    private ByteArrayOutputStream mBaos;
    private DataOutputStream mMessage;
    private InetAddress mBroadAddress;
    private DatagramSocket mDatagramSocket;
    // 用于接受服务端数据的线程
    private PacketReceiveThread mPacketReceiveThread;
    // 用于发送数据的线程
    private PacketSendThread mPacketSendThread;

    // 包头 protocol_type;2bytes
    private short mProtocolType = 5;
    // 包体 body[]
    private String mBody = "cmd$1";
    // 包头 version;1byte
    private int mVersion = 1;
    // 包头 extend;4bytes
    private int mExtend = 0;

    /**
     * A failure at any step is only logged and leaves the later fields null; if the socket cannot
     * be opened, both threads stay null and startScanDevice does nothing.
     */
    public DeviceScanBroadcast() {
        try {
            this.mBaos = new ByteArrayOutputStream();
            this.mMessage = new DataOutputStream(mBaos);
            this.mBroadAddress = getBroadcastAddress();
            this.mDatagramSocket = new DatagramSocket();
            this.mDatagramSocket.setBroadcast(true);
            this.mPacketReceiveThread = new PacketReceiveThread();
            this.mPacketSendThread = new PacketSendThread();
        } catch (Exception e) {
            Debugger.logD(TAG, "Init Error");
        }
    }

    public InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) DtCloudManager.getApplicationContex().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;

        InetAddress translateAddress;
        if (wifi != null && dhcp != null) {
            // broadcast = (ip & netmask) | ~netmask, bytes in low-to-high order
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
            translateAddress = InetAddress.getByAddress(quads);
        } else {
            // Falls back to the scan target setting when there is no Wi-Fi service or DHCP info.
            translateAddress = InetAddress.getByName(BROADCAST_IP);
        }
        return translateAddress;
    }

    /**
     * 组装数据
     */
    private void initPacketData() {

        // The header must be written before the body because both go into the same stream in wire
        // order.
        try {

            // 1、初始化包头
            this.initPacketHeader();

            // 2、初始化包体
            this.initPacketBody();

        } catch (Exception e) {
            Debugger.logD(TAG, "Init PacketData Error");
        }

    }

    /**
     * 重置缓冲区
     */
    private void reset() {
        this.mBaos.reset();
    }

    /**
     * 初始化包头
     *
     * @throws Exception
     */
    private void initPacketHeader() throws Exception {
        // 1、protocolType
        this.appendProtocolType();
        // 2、version
        this.appendVersion();
        // 3、packetTotleLen
        this.appendTotleLength();
        // 4、checksum
        this.appendCheckSum();
        // 5、extend
        this.appendExtend();
    }

    private void initPacketBody() throws IOException {
        byte[] bodyBytes = this.mBody.getBytes("utf-8");
        this.mMessage.write(bodyBytes);
    }

    /**
     * 添加协议类型 2bytes
     *
     * @throws IOException
     */
    private void appendProtocolType() throws IOException {
        // Writes the 2-byte form of protocol type 5 produced by BinaryUtils.shortToByte.
        this.mMessage.write(BinaryUtils.shortToByte(this.mProtocolType));
    }

    /**
     * 组装数据的总长度 4bytes；手动计算长度
     *
     * @throws IOException
     */
    private void appendTotleLength() throws IOException {
        byte[] bodyBytes = this.mBody.getBytes("utf-8");
        // For the body "cmd$1", 5 UTF-8 bytes + 13 gives a total length of 18.
        int totalLength = bodyBytes.length + PACKET_HEADER_FIXED_LENGTH;
        byte[] buffer = BinaryUtils.int2BytesByLH(totalLength);
        this.mMessage.write(buffer);
    }

    /**
     * 添加版本号 1byte
     *
     * @throws IOException
     */
    private void appendVersion() throws IOException {
        int v = this.mVersion;
        // writeByte keeps only the low 8 bits, so the version fits in one byte.
        this.mMessage.writeByte(v);
    }

    /**
     * endian: last high
     * 添加扩展字段 4bytes
     *
     * @throws IOException
     */
    private void appendExtend() throws IOException {
        byte[] buffer = BinaryUtils.int2BytesByLH(this.mExtend);
        this.mMessage.write(buffer);
    }

    /**
     * 添加校验和 2bytes
     *
     * @throws Exception
     */
    private void appendCheckSum() throws Exception {
        // The CRC-16/CCITT of the UTF-8 body comes back as a hex string and is turned into bytes.
        String checksum = BinaryUtils.CRC16CCITT(mBody, "utf-8");
        byte[] sumBytes = BinaryUtils.hexStringToBytes(checksum);
        byte[] bytes = new byte[2];
        // At most 2 bytes are copied; a shorter result is zero-padded so the header stays 13
        // bytes.
        for (int i = 0; i < sumBytes.length && i < 2; i++) {
            bytes[i] = sumBytes[i];
        }
        this.mMessage.write(bytes);
    }

    public void startScanDevice() {
        // Synchronized so that starting and stopping cannot interleave on the shared fields.
        synchronized (this) {
            if (this.mPacketSendThread != null) {
                try {
                    // Starting an already-started thread throws IllegalThreadStateException, which
                    // is caught here, so a second call only prints a stack trace.
                    this.mPacketSendThread.start();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (this.mPacketReceiveThread != null) {
                try {
                    this.mPacketReceiveThread.start();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopScanDevice() {
        synchronized (this) {
            // Flags are set before the socket is closed, so the receive thread, woken by the
            // exception from close, finds mStop set and leaves its loop.
            if (this.mPacketReceiveThread != null) {
                this.mPacketReceiveThread.stopReceive();
            }
            if (this.mPacketSendThread != null) {
                this.mPacketSendThread.stopReceive();
            }
            if (this.mDatagramSocket != null) {
                this.mDatagramSocket.close();
            }
            this.mPacketReceiveThread = null;
            this.mPacketSendThread = null;
            this.mDatagramSocket = null;
        }
    }

    /**
     * Blocks on the shared socket and passes each datagram to DeviceDataHandle until stopped.
     */
    class PacketReceiveThread extends Thread {

        /**
         * Volatile so a stop requested from another thread is seen by the run loop.
         */
        private volatile boolean mStop = false;

        public PacketReceiveThread() {
            super();
            this.setName("DeviceScan-ReceiveThread");
        }

        public void stopReceive() {
            this.mStop = true;
        }

        @Override
        public void run() {
            Debugger.logD(TAG, hashCode() + " DeviceScan Receive Start");
            while (!this.mStop) {
                try {
                    // A fresh 1024-byte buffer each time; getData returns the whole buffer
                    // regardless of how many bytes arrived.
                    DatagramPacket inPacket = new DatagramPacket(new byte[1024], 1024);
                    mDatagramSocket.receive(inPacket);
                    // Checked again after the blocking receive, so a datagram that arrives after a
                    // stop is dropped.
                    if (!mStop) {
                        LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);
                        DeviceDataHandle.getInstance().handleDeviceScanPacket(inPacket.getData(), logTrackingObject);
                        logTrackingObject.toLogString();
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // Errors, including the one raised when the socket is closed, are logged, and
                    // the loop then re-checks mStop.
                    Debugger.logD(TAG, hashCode() + " DeviceScan Receive Packet Error : " + e.toString());
                }
            }
            Debugger.logD(TAG, hashCode() + " DeviceScan Receive Stop");
        }
    }

    class PacketSendThread extends Thread {

        private volatile boolean mStop = false;

        public PacketSendThread() {
            super();
            this.setName("DeviceScan-SendThread");
        }

        public void stopReceive() {
            this.mStop = true;
        }

        @Override
        public void run() {
            Debugger.logD(TAG, hashCode() + " DeviceScan Send Start; broadAddress is " + (mBroadAddress == null ? "" : mBroadAddress.toString()));
            // The packet is built once, so the same bytes are sent every period.
            initPacketData();
            byte[] b = mBaos.toByteArray();
            while (!this.mStop) {
                try {
                    DatagramPacket packet = new DatagramPacket(b, b.length, mBroadAddress, BROADCAST_INT_PORT);
                    mDatagramSocket.send(packet);
                    Debugger.logD(TAG, hashCode() + " DeviceScan Send Packet OK, body is " + mBody + ", length is " + b.length);
                    // Stopping does not interrupt this sleep, so the thread can take up to 10
                    // seconds to exit after stopScanDevice.
                    Thread.sleep(PACKET_SEND_PERIOD);
                } catch (Throwable e) {
                    Debugger.logD(TAG, hashCode() + " DeviceScan Send Packet Error: " + e.toString());
                    try {
                        // Sleeping after a failure too keeps a persistent send error from retrying
                        // in a tight loop.
                        Thread.sleep(PACKET_SEND_PERIOD);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }
            }
            Debugger.logD(TAG, hashCode() + " DeviceScan Send Stop");
        }
    }

}
