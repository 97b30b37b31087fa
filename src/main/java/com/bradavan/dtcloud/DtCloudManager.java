/*
 * Sets up the SDK once per process and gives the other classes its shared context and checks.
 * initDtCloud stores the application context and package name, then verifies the package. On its
 * first successful call it registers a connectivity receiver, starts the LAN device scan and
 * starts a daemon thread that feeds device UDP broadcasts to DeviceDataHandle. Connectivity
 * broadcasts fan out to NetworkStateObserver instances held in a copy-on-write list, so observers
 * may be added or removed while a broadcast is being delivered. getBroadcastAddress gives the
 * subnet broadcast address that provisioning sends to.
 */
package com.bradavan.dtcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.device.scan.DeviceScanBroadcast;
import com.bradavan.dtcloud.net.NetworkStateObserver;
import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.brilevan.ucanwell.utils.Debugger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK 初始化与检查。应用在 Application.onCreate 中调用 initDtCloud(context, 包名)，
 * 包名是本 SDK 为之配置的应用包名；之后每个 SDK 入口都检查已初始化且应用包名与之相同
 */
public class DtCloudManager {
    private static final String TAG = DtCloudManager.class.getSimpleName();

    private static Context mContext;
    private static String mPackageName;
    private static DeviceScanBroadcast mDeviceScanBroadcast;
    private static Thread mBroadcastReceiveThread;
    private static final CopyOnWriteArrayList<NetworkStateObserver> mObservers = new CopyOnWriteArrayList<NetworkStateObserver>();

    private static final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (NetworkStateObserver observer : mObservers) {
                observer.onNetworkStateReceive(context, intent);
            }
        }
    };

    /**
     * 初始化 SDK：记下应用 Context 与配置的包名，开始局域网设备扫描，并接收设备上报广播。重复调用不再启动扫描
     */
    public static synchronized void initDtCloud(Context context, String packageName) {
        // The application context is kept instead of the caller's, so holding it in a static field
        // does not keep an Activity alive.
        mContext = context.getApplicationContext();
        mPackageName = packageName;
        // Runs before any receiver or thread is started, so a package mismatch throws with nothing
        // registered, though the context and package name stay stored.
        checkPackageValid();
        // mDeviceScanBroadcast is never cleared, so the receiver, the scan and the receive thread
        // start at most once per process, even when init is called again with other arguments.
        if (mDeviceScanBroadcast == null) {
            mContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mDeviceScanBroadcast = new DeviceScanBroadcast();
            mDeviceScanBroadcast.startScanDevice();
            startBroadcastReceive();
        }
    }

    public static void checkInit() {
        if (mContext == null) {
            throw new RuntimeException("DtCloud SDK is not initialized, call DtCloudManager.initDtCloud first!");
        }
    }

    /**
     * 应用的包名必须是 SDK 配置的包名
     */
    public static void checkPackageValid() {
        checkInit();
        // A null package name fails here just as a different one does.
        if (mPackageName == null || !mPackageName.equals(mContext.getPackageName())) {
            throw new RuntimeException("DtCloud SDK is not set up for package " + mContext.getPackageName());
        }
    }

    public static void checkNullCallBack(Object callback) {
        if (callback == null) {
            throw new RuntimeException("callback can not been null!");
        }
    }

    public static Context getApplicationContex() {
        return mContext;
    }

    public static void addNetworkStateObserver(NetworkStateObserver observer) {
        // Null and duplicate observers are ignored, so an observer is notified once per broadcast
        // however often it is added.
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public static void removeNetworkStateObserver(NetworkStateObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * 局域网广播地址（由 Wi-Fi DHCP 信息计算）；没有 DHCP 信息时为扫描目标设置 Constants.SCAN_TARGET
     */
    public static InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = mContext == null ? null
                : (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
        if (dhcp != null) {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
            }
            return InetAddress.getByAddress(quads);
        }
        // Reached when there is no context, no Wi-Fi service or no DHCP info.
        return InetAddress.getByName(Constants.SCAN_TARGET);
    }

    /**
     * 接收设备上报的 UDP 广播（类型 9 在线、12 固件下载通知）
     */
    private static void startBroadcastReceive() {
        mBroadcastReceiveThread = new Thread("DeviceBroadcast-ReceiveThread") {
            @Override
            public void run() {
                DatagramSocket socket;
                try {
                    // If the bind fails, for example because the port is already in use, the
                    // thread logs and ends, and device broadcasts are then never received.
                    socket = new DatagramSocket(Constants.BROADCAST_LISTEN_PORT);
                } catch (Exception e) {
                    Debugger.logD(TAG, "Broadcast Receive Init Error: " + e.toString());
                    return;
                }
                while (true) {
                    try {
                        // A fresh 1024-byte buffer is used for each datagram, so longer datagrams
                        // are cut to 1024 bytes. getData passes the whole buffer, not only
                        // getLength bytes.
                        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                        socket.receive(in);
                        LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);
                        DeviceDataHandle.getInstance().handleBroadcastPacket(in.getData(), logTrackingObject);
                        logTrackingObject.toLogString();
                    } catch (Exception e) {
                        // A failure on one packet is logged and the loop keeps reading; the loop
                        // has no exit.
                        Debugger.logD(TAG, "Broadcast Receive Error: " + e.toString());
                    }
                }
            }
        };
        // Daemon, so the endless receive loop does not keep the process alive.
        mBroadcastReceiveThread.setDaemon(true);
        mBroadcastReceiveThread.start();
    }
}
