// Stand-in for the Wi-Fi smart plug that the dtcloud SDK drives (a device, not present here): a simulated plug
// on loopback answering the SDK's UDP scan/search/provisioning, its TCP commands and its MQTT remote path.
// Its Wi-Fi network is the one it was provisioned with; over the LAN only a phone on that network reaches it
// (the phone's network: system property wifiplug.phone_network, unset: the same), the broker from anywhere.
package standin.wifiplug;

import com.bradavan.dtcloud.common.ProtocolType;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.DeviceKData;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.Constants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A smart plug: switch, indicator light, local accounts, firmware. UDP on 127.0.0.1:8090 (scan and search
 * "cmd$…", provisioning "cmd$2&ssid$hex&pwd$hex&user$u"), TCP on 127.0.0.1:8091 (types 2/4/10 K-text, 15
 * frames, 6/7 accounts, 11/13 firmware; the download notice follows as UDP type 12 to port 8092), MQTT topics
 * device/<mac>/down (commands: K-text or type 15 bodies) and device/<mac>/up (frames: type 1 data, type 3 online
 * notice).
 */
public class SimulatedSmartPlug {
    private final String mac;
    private final int type;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final Set<String> accounts = new LinkedHashSet<String>();
    private volatile boolean switchOn;
    private volatile String light = "0";
    private volatile String ssid;
    private volatile String password;
    private volatile boolean firmwareDownloaded;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private MqttClient mqtt;

    public SimulatedSmartPlug(String mac, int type) {
        this.mac = mac;
        this.type = type;
    }

    public synchronized void start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(loopback, Constants.DEVICE_UDP_PORT));
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(loopback, Constants.DEVICE_TCP_PORT));
        daemon("plug-udp", new Runnable() {
            public void run() {
                serveUdp();
            }
        });
        daemon("plug-tcp", new Runnable() {
            public void run() {
                serveTcp();
            }
        });
    }

    /** Joins the MQTT broker for the remote path: announces itself online, with an offline last will. */
    public synchronized void connectBroker(String brokerUrl) throws Exception {
        mqtt = new MqttClient(brokerUrl, "plug-" + mac, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // retained: whoever subscribes later learns whether it is online
        options.setWill("device/" + mac + "/up", frame(3, "k1$" + mac + "&online$0"), 1, true);
        mqtt.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String command = new String(message.getPayload(), "utf-8");
                System.out.println("[plug] by the broker: " + command);
                final String reply = command.startsWith("k") ? handleKText(command) : handleFrame(command);
                if (reply != null) {
                    // not on the callback thread: a blocking publish there waits for itself
                    daemon("plug-mqtt", new Runnable() {
                        public void run() {
                            try {
                                mqtt.publish("device/" + mac + "/up", frame(1, reply), 0, false);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        mqtt.connect(options);
        mqtt.subscribe("device/" + mac + "/down", 0);
        mqtt.publish("device/" + mac + "/up", frame(3, "k1$" + mac + "&online$1"), 1, true);
    }

    public synchronized void stop() {
        try {
            if (mqtt != null && mqtt.isConnected()) {
                mqtt.publish("device/" + mac + "/up", frame(3, "k1$" + mac + "&online$0"), 1, true);
                mqtt.disconnect();
            }
        } catch (Exception ignored) {
        }
        if (udp != null) {
            udp.close();
        }
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException ignored) {
        }
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public String getLight() {
        return light;
    }

    public String getSsid() {
        return ssid;
    }

    /** Puts the plug on this Wi-Fi network, as its provisioning does. */
    public void joinNetwork(String ssid) {
        this.ssid = ssid;
    }

    /** The LAN reaches the plug from the phone only while both are on one network (or the plug, unprovisioned, is on none). */
    private boolean nearThePhone() {
        String phone = System.getProperty("wifiplug.phone_network");
        return ssid == null || phone == null || phone.equals(ssid);
    }

    public String getPassword() {
        return password;
    }

    public synchronized Set<String> getAccounts() {
        return new LinkedHashSet<String>(accounts);
    }

    public synchronized void addAccount(String account) {
        accounts.add(account);
    }

    private String info() {
        return "k1$" + mac + "&ip$" + loopback.getHostAddress() + "&type$" + type;
    }

    private void serveUdp() {
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                udp.receive(in);
                if (!nearThePhone()) {
                    continue;
                }
                TcpReceivePacket packet = new TcpReceivePacket(in.getData());
                packet.parsePacket();
                if (packet.mType != 5) {
                    continue;
                }
                DeviceKData body = DeviceKData.obtainDeviceResult(new String(packet.mData, "utf-8"));
                if ("2".equals(body.get("cmd"))) {
                    ssid = text(body.get("ssid"));
                    password = text(body.get("pwd"));
                    addAccount(body.get("user"));
                }
                byte[] reply = frame(9, info());
                udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception e) {
                // a malformed datagram is ignored, like a real module would
            }
        }
    }

    private static String text(String hex) throws IOException {
        byte[] b = BinaryUtils.hexStringToBytes(hex);
        return b == null ? "" : new String(b, "utf-8");
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon("plug-conn", new Runnable() {
                    public void run() {
                        serveConnection(s);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveConnection(Socket s) {
        try {
            if (!nearThePhone()) {
                return; // not reached: the connection is dropped
            }
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[13];
            in.readFully(header);
            byte[] whole = new byte[BinaryUtils.bytes2IntByLH(header, 3)];
            System.arraycopy(header, 0, whole, 0, 13);
            in.readFully(whole, 13, whole.length - 13);
            TcpReceivePacket packet = new TcpReceivePacket(whole);
            packet.parsePacket();
            byte[] reply = handleTcp(packet.mType, new String(packet.mData, "utf-8"));
            if (reply != null) {
                s.getOutputStream().write(reply);
                s.getOutputStream().flush();
            }
        } catch (Exception e) {
            // bad frame: the connection is dropped
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] handleTcp(int protocol, String body) throws Exception {
        if (protocol == ProtocolType.DEVICE_COMMAND) {
            System.out.println("[plug] on the LAN: " + body);
            String reply = handleFrame(body);
            return reply == null ? null : frame(1, reply);
        }
        DeviceKData k = DeviceKData.obtainDeviceResult(body);
        String user = k.get("k6");
        switch (protocol) {
            case 2:
            case 4:
            case 10:
                System.out.println("[plug] on the LAN: " + body);
                String reply = handleKText(body);
                return reply == null ? null : frame(1, reply);
            case ProtocolType.GET_ACCOUNT:
                synchronized (this) {
                    if (!accounts.contains(user)) {
                        return frame(ProtocolType.GET_ACCOUNT, "result$2");
                    }
                    StringBuilder list = new StringBuilder();
                    for (String a : accounts) {
                        list.append(list.length() == 0 ? "" : ",").append(a);
                    }
                    return frame(ProtocolType.GET_ACCOUNT, "result$1&accounts$" + list);
                }
            case ProtocolType.DELETE_ACCOUNT:
                synchronized (this) {
                    if (!accounts.contains(user)) {
                        return frame(ProtocolType.DELETE_ACCOUNT, "result$2");
                    }
                    accounts.remove(k.get("k8"));
                    return frame(ProtocolType.DELETE_ACCOUNT, "result$1");
                }
            case ProtocolType.FIRMWARE_CHECK:
                // 1: a newer firmware can be installed; 0: up to date
                return frame(ProtocolType.FIRMWARE_CHECK, "k1$" + mac + "&result$" + (firmwareDownloaded ? 0 : 1));
            case ProtocolType.FIRMWARE_UPGRAD:
                daemon("plug-firmware", new Runnable() {
                    public void run() {
                        downloadFirmware();
                    }
                });
                return frame(ProtocolType.FIRMWARE_UPGRAD, "k1$" + mac + "&result$3");
            default:
                return null;
        }
    }

    /** K-text commands: k0 1 switch (k2), 3 query, 7 indicator light (k9). Returns the status reply. */
    private String handleKText(String body) {
        DeviceKData k = DeviceKData.obtainDeviceResult(body);
        String cmd = k.get("k0");
        if ("1".equals(cmd)) {
            switchOn = "1".equals(k.get("k2"));
        } else if ("7".equals(cmd)) {
            light = k.get("k9");
            return "k0$7&k1$" + mac + "&k9$" + light;
        } else if (!"3".equals(cmd)) {
            return null;
        }
        return "k0$" + cmd + "&k1$" + mac + "&k2$" + (switchOn ? 1 : 0);
    }

    /**
     * Type 15 bodies: the user prefix "LL01<user hex>" (LL: two hex digits, the user's bytes + 2), then a frame as
     * hex text: AA, length (all its bytes), type, data, check (all bytes sum to 0). Type 10 with command 10 03
     * (bytes 12-13) sets the switch from byte 16; any other frame asks for the state. Answers as the K-text switch
     * and query do; null for a malformed frame.
     */
    private String handleFrame(String body) {
        try {
            byte[] f = BinaryUtils.hexStringToBytes(body.substring(4 + (Integer.parseInt(body.substring(0, 2), 16) - 2) * 2));
            int sum = 0;
            for (byte b : f) {
                sum += b & 0xff;
            }
            if (f.length < 17 || (f[0] & 0xff) != 0xAA || (f[1] & 0xff) != f.length || (sum & 0xff) != 0) {
                return null;
            }
            boolean setSwitch = f[2] == 0x10 && f[12] == 0x10 && f[13] == 0x03;
            return handleKText(setSwitch ? "k0$1&k2$" + f[16] : "k0$3");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void downloadFirmware() {
        try {
            Thread.sleep(500);
            firmwareDownloaded = true;
            byte[] notice = frame(12, info() + "&result$5");
            DatagramSocket out = new DatagramSocket();
            out.send(new DatagramPacket(notice, notice.length, loopback, Constants.BROADCAST_LISTEN_PORT));
            out.close();
        } catch (Exception ignored) {
        }
    }

    private static byte[] frame(int protocol, String body) {
        TcpPacket packet = new TcpPacket();
        packet.mProtocolType = (short) protocol;
        try {
            packet.mBodyBytes = body.getBytes("utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return packet.WrapPacketData();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
