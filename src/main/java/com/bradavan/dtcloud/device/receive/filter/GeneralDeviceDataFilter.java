/*
 * Takes DEVICE_COMMAND frames that arrive over TCP or MQTT, strips the MAC prefix and hands the
 * MAC and the remaining bytes to DeviceControlCenter. UDP broadcasts are ignored.
 */
package com.bradavan.dtcloud.device.receive.filter;

import com.bradavan.dtcloud.common.ProtocolType;
import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.util.Arrays;

/**
 * 通用设备（非 K 文本）数据：协议类型 0x0f，报文体以 ASCII 的 "LL02<MAC 的十六进制>" 开头
 * （与发往设备的 "LL01<用户的十六进制>" 同一格式，LL 为两位十六进制的 MAC 字节数 + 2），其后为设备数据
 */
public class GeneralDeviceDataFilter extends DeviceDataFilter {

    @Override
    public void handleBroadcastPacket(LogTrackingObject logObject, UdpReceivePacket receivePacket) {
    }

    @Override
    public void handleTcpPacket(LogTrackingObject logObject, TcpReceivePacket receivePacket) {
        if (receivePacket.mType == ProtocolType.DEVICE_COMMAND) {
            dispatch(receivePacket.mData);
        }
    }

    @Override
    public void handleMqttPacket(LogTrackingObject logObject, MqttReceivePacket receivePacket) {
        if (receivePacket.mType == ProtocolType.DEVICE_COMMAND) {
            dispatch(receivePacket.mData);
        }
    }

    /**
     * 前缀不完整或不是 MAC 字段时丢弃
     */
    private void dispatch(byte[] data) {
        try {
            String text = new String(data, "utf-8");
            // Example: MAC text A1B2C3D4E5F6 is 12 bytes, so the prefix is "0E02" plus 24 hex
            // digits. l is 14 and end is 4 + 12 * 2 = 28, so bytes 28 onward are the device data.
            int l = Integer.parseInt(text.substring(0, 2), 16);
            String title = text.substring(2, 4);
            int end = 4 + (l - 2) * 2;
            // l of 2 or less means no MAC bytes. end is compared with the byte length while
            // substrings count characters; the two match as long as the prefix is ASCII.
            if (!"02".equals(title) || l <= 2 || end > data.length) {
                return;
            }
            String mac = new String(BinaryUtils.hexStringToBytes(text.substring(4, end)), "utf-8");
            // The payload is sliced from the original bytes, not the decoded text, so binary data
            // after the prefix is kept as it is.
            DeviceControlCenter.onMessageReceive(mac, Arrays.copyOfRange(data, end, data.length));
        } catch (Throwable e) {
            // Short text, non-hex digits or bad lengths throw above; the frame is dropped after
            // the trace is printed.
            e.printStackTrace();
        }
    }
}
