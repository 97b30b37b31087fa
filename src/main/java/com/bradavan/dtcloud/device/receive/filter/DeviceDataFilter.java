/*
 * Declares one handler per transport: UDP broadcast, TCP reply and MQTT message. Every handler
 * receives every packet of its transport, so each subclass checks the packet type itself, ignores
 * the rest, and may leave a transport empty.
 */
package com.bradavan.dtcloud.device.receive.filter;

import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.LogTrackingObject;

/**
 * 设备数据过滤器：DeviceDataHandle 把每个收到的报文交给每个过滤器，过滤器只处理自己认得的报文
 */
public abstract class DeviceDataFilter {

    public abstract void handleBroadcastPacket(LogTrackingObject logObject, UdpReceivePacket receivePacket);

    public abstract void handleTcpPacket(LogTrackingObject logObject, TcpReceivePacket receivePacket);

    public abstract void handleMqttPacket(LogTrackingObject logObject, MqttReceivePacket receivePacket);
}
