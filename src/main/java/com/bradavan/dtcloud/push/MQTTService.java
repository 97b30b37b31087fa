/*
 * Keeps one MQTT client for the remote channel and drives it through commands sent as start
 * intents. Every command runs in order on a single worker thread, which owns the client and
 * connects lazily. A subscribe or publish command connects if needed, and each fresh connect
 * resubscribes every mac in the set. Incoming messages arrive on the client's own thread and go
 * straight to DeviceDataHandle. The set of subscribed macs lives apart from the client, so
 * subscriptions survive a lost connection and are restored on the next connect.
 */
package com.bradavan.dtcloud.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.brilevan.ucanwell.utils.Debugger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 远程通道：经 MQTT 服务器（设置 dtcloud.mqtt_broker）订阅设备上报主题 device/<mac>/up，
 * 向 device/<mac>/down 发布命令。extra_key_type：101 订阅、102 取消订阅、103 清除全部订阅、104 发布
 */
public class MQTTService extends Service {
    private static final String TAG = MQTTService.class.getSimpleName();

    /**
     * One worker thread runs every command and the shutdown in arrival order, so connect,
     * subscribe and publish never overlap.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * A concurrent set, so it can be read while another thread adds or removes macs.
     */
    private final Set<String> mMacs = ConcurrentHashMap.newKeySet();
    private MqttClient mClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is ignored.
        if (intent != null) {
            final int type = intent.getIntExtra("extra_key_type", 0);
            final String mac = intent.getStringExtra("extra_key_mac");
            final byte[] data = intent.getByteArrayExtra("extra_key_publish_data");
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handle(type, mac, data);
                }
            });
        }
        // Sticky, so the system restarts the service after it is killed; the mac set and the
        // connection then start empty.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued on the worker, so commands already waiting run before the disconnect; shutdown
        // then lets that queue drain.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mClient != null) {
                        try {
                            // A failed disconnect is logged and close still runs.
                            mClient.disconnect();
                        } catch (Exception e) {
                            Debugger.logD(TAG, "disconnect error: " + e.toString());
                        }
                        mClient.close();
                    }
                } catch (Exception e) {
                    Debugger.logD(TAG, "disconnect error: " + e.toString());
                }
            }
        });
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void handle(int type, String mac, byte[] data) {
        try {
            switch (type) {
                case 101:
                    // Added before connecting, so a fresh connection subscribes this mac in its
                    // resubscribe loop; when already connected, the subscribe call below does it.
                    mMacs.add(mac);
                    if (connect()) {
                        mClient.subscribe(upTopic(mac), 0);
                    }
                    break;
                case 102:
                    // Removed even when offline, so the next reconnect will not resubscribe it.
                    mMacs.remove(mac);
                    if (mClient != null && mClient.isConnected()) {
                        mClient.unsubscribe(upTopic(mac));
                    }
                    break;
                case 103:
                    // Unsubscribes only over a live connection, but the set is cleared either way.
                    if (mClient != null && mClient.isConnected()) {
                        for (String m : mMacs) {
                            mClient.unsubscribe(upTopic(m));
                        }
                    }
                    mMacs.clear();
                    break;
                case 104:
                    if (connect()) {
                        // Published at QoS 0 and not retained, so a message sent while the device
                        // is away is lost.
                        mClient.publish("device/" + mac + "/down", data, 0, false);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Debugger.logD(TAG, "type " + type + " error: " + e.toString());
        }
    }

    /**
     * 连接（或重连）服务器，连上后重新订阅全部设备主题
     */
    private boolean connect() {
        // Already connected means nothing to do; otherwise the same client is reused for the
        // reconnect.
        if (mClient != null && mClient.isConnected()) {
            return true;
        }
        try {
            if (mClient == null) {
                // Created once per service with a random 8-character id suffix and in-memory
                // persistence, so no state is kept on disk.
                mClient = new MqttClient(Constants.MQTT_BROKER, "app-" + UUID.randomUUID().toString().substring(0, 8),
                        new MemoryPersistence());
                mClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        Debugger.logD(TAG, "connection lost: " + cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // Runs on the MQTT client's thread, not the worker; catching everything
                        // keeps an exception from reaching the client, which would close the
                        // connection.
                        try {
                            LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);
                            DeviceDataHandle.getInstance().handleMqttPacket(message.getPayload(), logTrackingObject);
                            logTrackingObject.toLogString();
                        } catch (Throwable e) {
                            Debugger.logD(TAG, "bad message on " + topic + ": " + e.toString());
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session means the broker forgets subscriptions on disconnect, which is why
            // every mac is subscribed again below.
            options.setCleanSession(true);
            // Connection timeout is in seconds.
            options.setConnectionTimeout(5);
            mClient.connect(options);
            for (String m : mMacs) {
                mClient.subscribe(upTopic(m), 0);
            }
            return true;
        } catch (Exception e) {
            Debugger.logD(TAG, "connect error: " + e.toString());
            return false;
        }
    }

    private static String upTopic(String mac) {
        return "device/" + mac + "/up";
    }
}
