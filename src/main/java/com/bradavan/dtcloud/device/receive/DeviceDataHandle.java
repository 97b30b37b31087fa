/*
 * Routes raw device packets from UDP broadcast, TCP and MQTT: each handler parses the bytes into a
 * packet object, handles a few type codes itself, and otherwise passes the parsed packet to every
 * filter in list order. UDP type 12 bodies go to the registered firmware-upgrade callbacks, and
 * MQTT type 3 updates remote state in the shared DeviceStateManager singleton. Scan, connect and
 * search packets pass the device MAC and module IP to
 * DeviceStateManager.broadcastMakeNearStateOnline. A single lazily created instance owns the
 * filter list and the callback list.
 */
package com.bradavan.dtcloud.device.receive;

import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.receive.filter.DeviceDataFilter;
import com.bradavan.dtcloud.device.receive.filter.GeneralDeviceDataFilter;
import com.bradavan.dtcloud.device.receive.filter.SmartPlugDeviceDataFilter;
import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.brilevan.ucanwell.utils.Debugger;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DeviceDataHandle
 */

public class DeviceDataHandle {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile DeviceDataHandle mInstance;

    /**
     * Copy-on-write lets onFirmwareData iterate a snapshot while callbacks are added or removed on
     * other threads, without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DTIFirmwareUpgradeCallback> mFirmwareUpgradeCallbacks = new CopyOnWriteArrayList<DTIFirmwareUpgradeCallback>();

    /**
     * Filled only in the constructor and only read afterwards.
     */
    private ArrayList<DeviceDataFilter> mDeviceDataFilters = new ArrayList<DeviceDataFilter>();

    /**
     * Order matters: the smart-plug filter sees each packet before the general filter.
     */
    private DeviceDataHandle() {
        mDeviceDataFilters.add(new SmartPlugDeviceDataFilter());
        mDeviceDataFilters.add(new GeneralDeviceDataFilter());
    }

    public static DeviceDataHandle getInstance() {
        if (mInstance == null) {
            synchronized (DeviceDataHandle.class) {
                if (mInstance == null) {
                    mInstance = new DeviceDataHandle();
                }
            }
        }
        return mInstance;
    }

    public void addFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback
                                                   callback) {
        // A callback equal to one already registered is ignored, so each callback is notified once
        // per firmware packet.
        if (!mFirmwareUpgradeCallbacks.contains(callback)) {
            mFirmwareUpgradeCallbacks.add(callback);
        }
    }

    public void removeFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
        mFirmwareUpgradeCallbacks.remove(callback);
    }

    public void onFirmwareData(BroadcastDeviceInfo deviceBasicInfo) {
        for (DTIFirmwareUpgradeCallback callback : mFirmwareUpgradeCallbacks) {
            // instance is called once per callback, inside the loop, not once per packet.
            DTFirmwareUpgradeResult upgradeResult = DTFirmwareUpgradeResult.instance(deviceBasicInfo);
            callback.onFirmwareData(upgradeResult);
        }

    }

    public void handleBroadcastPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            UdpReceivePacket udpReceivePacket = new UdpReceivePacket(data, logTrackingObject);
            udpReceivePacket.parsePacket();
            // protocol type 12: firmware data
            if (udpReceivePacket.protocolType == 12) {
                try {
                    BroadcastDeviceInfo deviceBasicInfo = udpReceivePacket.parseBody(udpReceivePacket.body);
                    if (deviceBasicInfo != null) {
                        // The body is decoded as UTF-8 only for the debug log.
                        String body = new String(udpReceivePacket.body, "utf-8");
                        Debugger.logD("onFirmwareData", "Firmware Data: " + body);
                        onFirmwareData(deviceBasicInfo);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                for (DeviceDataFilter dataFilter : mDeviceDataFilters) {
                    dataFilter.handleBroadcastPacket(logTrackingObject, udpReceivePacket);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * TCP has no type handled here: every parsed packet goes to all filters, and any exception is
     * printed and swallowed.
     */
    public void handleTcpPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            TcpReceivePacket tcpReceivePacket = new TcpReceivePacket(data);
            tcpReceivePacket.parsePacket();
            for (DeviceDataFilter dataFilter : mDeviceDataFilters) {
                dataFilter.handleTcpPacket(logTrackingObject, tcpReceivePacket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the UDP and TCP handlers there is no try/catch, so a parse exception here propagates
     * to the caller.
     */
    public void handleMqttPacket(byte[] data, LogTrackingObject logTrackingObject) {
        MqttReceivePacket mqttReceivePacket = new MqttReceivePacket(data);
        mqttReceivePacket.parsePacket();
        // type 3: device online notice
        if(mqttReceivePacket.mType==3){
            // Decoded with the platform default charset; type 3 packets are not passed to the
            // filters.
            DeviceOnlineNoticeData receiveData = DeviceOnlineNoticeData.obtainDeviceResult(new String(mqttReceivePacket.mData));
            DeviceStateManager.getInstance().updateRemoteStateMsg(receiveData);
        }else{
            for (DeviceDataFilter dataFilter : mDeviceDataFilters) {
                dataFilter.handleMqttPacket(logTrackingObject, mqttReceivePacket);
            }
        }

    }

    /**
     * 收到UDP配网广播，可能是连接配网
     *
     * @param deviceInfo
     */
    public void handleDeviceConnectPacket(BroadcastDeviceInfo deviceInfo) {
        // A null deviceInfo is ignored; a null module IP throws NullPointerException, which is
        // caught and printed.
        if (deviceInfo != null) {
            try {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceInfo.getMac(), deviceInfo.getModuleIp()
                        .getHostAddress());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 收到设备扫描广播包，可能是扫描设备
     */
    public void handleDeviceScanPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            UdpReceivePacket receivePacket = new UdpReceivePacket(data, logTrackingObject);
            receivePacket.parsePacket();
            // No protocol type check here: any packet whose body parses to device info marks that
            // device.
            BroadcastDeviceInfo deviceInfo = receivePacket.parseBody(receivePacket.body);
            if (deviceInfo != null) {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceInfo.getMac(), deviceInfo.getModuleIp()
                        .getHostAddress());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 收到设备搜索广播，可能是轮询设备
     *
     * @param deviceInfo
     */
    public void handleDeviceSearchPacket(BroadcastDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            try {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceInfo.getMac(), deviceInfo.getModuleIp()
                        .getHostAddress());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
