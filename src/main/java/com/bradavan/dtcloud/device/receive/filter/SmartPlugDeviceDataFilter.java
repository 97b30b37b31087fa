/*
 * Reacts to UDP protocol type 9 by reporting the sender's MAC to DeviceStateManager, and to TCP or
 * MQTT type 1 by parsing the payload as DeviceKData text and forwarding the raw bytes to
 * DeviceControlCenter under the MAC held in key k1. Other type codes are ignored here.
 * DeviceDataHandle still passes every packet on to the next filter as well.
 */
package com.bradavan.dtcloud.device.receive.filter;

import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceKData;
import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.brilevan.ucanwell.utils.StringUtils;

/**
 * SmartPlugDeviceDataFilter
 */

public class SmartPlugDeviceDataFilter extends DeviceDataFilter {
    private String mTag = SmartPlugDeviceDataFilter.class.getSimpleName();

    @Override
    public void handleBroadcastPacket(LogTrackingObject logObject, UdpReceivePacket receivePacket) {
        if(receivePacket.protocolType == 9){
            BroadcastDeviceInfo deviceBasicInfo = null;
            try {
                // A parse failure is printed and leaves deviceBasicInfo null, which skips the
                // state update below.
                deviceBasicInfo = receivePacket.parseBody(receivePacket.body);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (deviceBasicInfo != null) {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceBasicInfo.getMac(), deviceBasicInfo.getModuleIp()
                        .getHostAddress());
                // The same MAC is reported twice, first with the module's IP address and then with
                // null.
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceBasicInfo.getMac(), null);
            }
        }
    }

    @Override
    public void handleTcpPacket(LogTrackingObject logObject, TcpReceivePacket receivePacket) {
        if(receivePacket.mType == 1){
            DeviceKData deviceKData = null;
            try {
                // Decoded with the platform default charset; a malformed pair throws, is caught,
                // and leaves deviceKData null so nothing is forwarded.
                deviceKData = DeviceKData.obtainDeviceResult(new String(receivePacket.mData));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (deviceKData != null && !StringUtils.isEmpty(deviceKData.getMac())) {
                // The original bytes are forwarded, not the parsed map, and only when the k1 value
                // is non-empty.
                DeviceControlCenter.onMessageReceive(deviceKData.getMac(), receivePacket.mData);
            }
        }
    }

    @Override
    public void handleMqttPacket(LogTrackingObject logObject , MqttReceivePacket receivePacket){
        if(receivePacket.mType == 1){
            DeviceKData deviceKData = null;
            try {
                // Same parsing and forwarding rule as the TCP handler, applied to MQTT type 1
                // payloads.
                deviceKData = DeviceKData.obtainDeviceResult(new String(receivePacket.mData));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (deviceKData != null && !StringUtils.isEmpty(deviceKData.getMac())) {
                DeviceControlCenter.onMessageReceive(deviceKData.getMac(), receivePacket.mData);
            }
        }
    }
}
