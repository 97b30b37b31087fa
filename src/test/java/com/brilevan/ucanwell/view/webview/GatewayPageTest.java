/*
 * Builds on GatewayMainBase, whose @Before runs first: it signs in, prepares the gateway session
 * and starts Main. Setup here then waits until the device state manager holds both a curtain and a
 * door lock. Each test opens one device's page through ActivityShowUtils and drives it with
 * DevicePage. A command is answered at once under its task id. The new device state arrives later
 * as a separate pushed call carrying an action name and no task id, which DevicePage.await finds
 * by its text.
 */
package com.brilevan.ucanwell.view.webview;

import static org.junit.Assert.assertEquals;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.zigbee.GatewayMainBase;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pages of Zigbee devices behind the gateway: the curtain page and the door lock page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class GatewayPageTest extends GatewayMainBase {
    /**
     * Device uids. The state manager keys them by their decimal text, hence "" + CURTAIN.
     */
    private static final int CURTAIN = 0x3A1C01, DOOR_LOCK = 0x3A1B01;

    /** Main is up: its device list keeps what the gateway's discovery and state reports say. */
    @Before
    public void gatewayDevices() throws Exception {
        waitFor("the curtain and the lock in the device list's states", () -> DeviceStateManager.getInstance().getDeviceInfo("" + CURTAIN) != null
                && DeviceStateManager.getInstance().getDeviceInfo("" + DOOR_LOCK) != null);
    }

    /** The states are kept for the process; the next test's Main reports them again. */
    @After
    public void forgetDevices() {
        // Without this, a later test's wait could pass on entries left by this one before its own
        // Main has reported anything.
        DeviceStateManager.getInstance().getDeviceInfoMap().clear();
    }

    @Test
    public void curtainPageOpensTheCurtain() throws Exception {
        DeviceInfo curtain = DeviceStateManager.getInstance().getDeviceInfoMap().get("" + CURTAIN);
        // as the device list's curtain row opens its page
        MyApp.mCurrentDeviceInfo = curtain;
        String url = "file:///android_asset/product/sjg";
        ActivityShowUtils.showDeviceWebViewActivity(RuntimeEnvironment.getApplication(), url + "/view_zh-cn/win.html",
                "view_zh-cn/win.html", url, false, 1, curtain.getDeviceState());
        DevicePage page = new DevicePage();

        // The command's own answer carries only the task id and state 200.
        assertEquals("dtNativeCallJs({\"taskId\":\"1\",\"state\":200})", page.call("1", "window_open"));
        // The curtain's new state is pushed separately as ACTION_CURTAIN_STATE_UPDATE, so it is
        // awaited by its text.
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_CURTAIN_STATE_UPDATE\",\"state\":200,\"result\":{\"state\":1}})",
                page.await("\"state\":1}"));
    }

    @Test
    public void doorPageUnlocksWithTheCode() throws Exception {
        Device lock = new Device();
        // The lock is given to the page by its uid alone.
        lock.deviceUId = DOOR_LOCK;
        MyApp.getInstance().setCurrentZigbeeDevice(lock);
        ActivityShowUtils.showDeviceWebViewActivity(RuntimeEnvironment.getApplication(),
                "file:///android_asset/trial_1001/view_zh-cn/index.html", "file:///android_asset/trial_1001", false);
        DevicePage page = new DevicePage();

        // Unlock and lock both take the gateway's door lock password as their argument.
        assertEquals("dtNativeCallJs({\"taskId\":\"2\",\"state\":200})", page.call("2", "door_unlock", Serial.doorLockPassword));
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_LOCK_STATE_UPDATE\",\"state\":200,\"result\":{\"lockstate\":1}})",
                page.await("lockstate"));
        // The status query follows the pushed lockstate: 1 after the unlock here, 0 after the lock
        // below.
        assertEquals("dtNativeCallJs({\"taskId\":\"3\",\"state\":200,\"result\":{\"status\":1}})", page.call("3", "door_query_status"));

        assertEquals("dtNativeCallJs({\"taskId\":\"4\",\"state\":200})", page.call("4", "door_lock", Serial.doorLockPassword));
        // Waiting for the push first means the lock has really changed before its status is asked.
        page.await("\"lockstate\":0");
        assertEquals("dtNativeCallJs({\"taskId\":\"5\",\"state\":200,\"result\":{\"status\":0}})", page.call("5", "door_query_status"));
    }
}
