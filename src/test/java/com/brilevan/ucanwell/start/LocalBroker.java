package com.brilevan.ucanwell.start;

import io.moquette.broker.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The MQTT broker of the Wi-Fi SDK's remote path for the start and the tests: Moquette embedded on
 * a free loopback port, in memory, its telemetry off; the setting dtcloud.mqtt_broker points the
 * SDK (com.bradavan.dtcloud.utils.Constants.MQTT_BROKER) at it. Start it before the SDK is loaded.
 */
public class LocalBroker {
    private static Server server;
    private static int port;

    public static synchronized String start() throws IOException {
        if (server == null) {
            ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            port = free.getLocalPort();
            free.close();
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(port));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            server = new Server();
            server.startServer(p);
        }
        String url = "tcp://127.0.0.1:" + port;
        System.setProperty("dtcloud.mqtt_broker", url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }
}
