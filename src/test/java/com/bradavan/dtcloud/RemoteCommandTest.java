/*
 * Runs a command from login to the plug's reply over a local MQTT broker and a stub cloud. The
 * steps run in order: log in, bind, set the plug's status, fetch the bound list, connect the
 * simulated plug, register for messages, then send. Each SDK call reports through one shared
 * callback, and the answers pile up in results in order. The broker lives for the whole class, and
 * stopServers stops both servers.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.start.LocalBroker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudServer;
import standin.wifiplug.SimulatedSmartPlug;

/** Remote path: a bound plug that is not near gets the command through the MQTT broker and its answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {

    /**
     * The same MAC is used for the binding, the cloud status, the simulated plug and the expected
     * reply.
     */
    private static final String MAC = "ACCF23000A01";

    @BeforeClass
    public static void startBroker() throws Exception {
        LocalBroker.start();
    }

    @AfterClass
    public static void stopServers() {
        CloudServer.stop();
        LocalBroker.stop();
    }

    @Test
    public void commandGoesThroughTheBrokerAndTheAnswerComesBack() throws Exception {
        CloudServer.start(0);
        AppDriver app = new AppDriver();
        // Each callback call adds "ok" or "fail code message", so index n-1 holds the n-th answer.
        final List<Object> results = new ArrayList<Object>();
        DTIOperateCallback callback = new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                results.add("ok");
            }

            @Override
            public void onFail(Object error, int code, String message) {
                results.add("fail " + code + " " + message);
            }
        };
        // The login is the first answer, checked by waitFor(…, 1).
        UserManager.loginUser("88888888", "88888888", callback);
        waitFor(app, results, 1);
        // the plug was bound earlier and the cloud knows it online; here it is away from the phone's LAN
        PostDeviceBinding bind = new PostDeviceBinding(UserManager.getUid(), UserManager.getToken(), "1102", MAC, "卧室插座", "1");
        final boolean[] bound = new boolean[1];
        // The listener only raises a flag, and app.await polls it, since the reply comes on
        // another thread.
        bind.setListener(answer -> bound[0] = true);
        bind.execute();
        app.await("the cloud's answer to the binding", () -> bound[0]);
        // The stub's state is set before getBindDevices, so the list the SDK fetches reflects it.
        CloudServer.state().setDeviceStatus(MAC, 1, 0);
        DeviceManager.getBindDevices(callback);
        // The bound-device list is the second answer.
        waitFor(app, results, 2);

        // 1102 is the same product number passed as "1102" in the binding.
        SimulatedSmartPlug plug = new SimulatedSmartPlug(MAC, 1102);
        plug.connectBroker(System.getProperty("dtcloud.mqtt_broker"));
        final List<String> answers = new ArrayList<String>();
        // The callback is registered before sending so that the plug's reply cannot arrive
        // unheard.
        DeviceManager.registerDeviceMessageCallback(new DTIDeviceMessageCallback() {
            @Override
            public void onMessageReceive(String mac, byte[] data) {
                answers.add(mac + "|" + new String(data));
            }
        });
        // as the device page's dt_plug_start_up sends it
        DeviceManager.sendOldMessage(MAC, UserManager.getUid(), 2,
                ("k0$1&k2$1&k6$" + UserManager.getUid()).getBytes(), callback);
        // results.get(2) is read right after sendOldMessage returns, so its success callback must
        // already have run; otherwise this throws IndexOutOfBoundsException.
        assertEquals("ok", results.get(2));
        app.await("the plug's answer through the broker", () -> !answers.isEmpty());
        assertTrue(plug.isSwitchOn());
        // The reply echoes k0, names the plug in k1 and reports the switch state in k2.
        assertEquals(MAC + "|k0$1&k1$" + MAC + "&k2$1", answers.get(0));
        plug.stop();
    }

    /**
     * Polls until at least n answers have come, then requires the n-th to be "ok".
     */
    private static void waitFor(AppDriver app, List<Object> results, int n) throws Exception {
        app.await("the cloud's answer " + n, () -> results.size() >= n);
        assertEquals("ok", results.get(n - 1));
    }
}
