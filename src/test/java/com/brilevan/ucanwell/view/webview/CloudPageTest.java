/*
 * Drives a device page against the local cloud server. Setup starts the server, signs in the demo
 * account through AppDriver, makes a device the current control device and opens its page as
 * ActivityShowUtils does. It then binds the device with task 0, so every test starts from a bound
 * device, and a failed bind stops setup before any test runs. Each test calls page methods with
 * DevicePage.call, giving each call its own task id, because answers are matched by that id. The
 * @After stops the server that setup started.
 */
package com.brilevan.ucanwell.view.webview;

import com.brilevan.ucanwell.start.AppDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;



import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.ActivityShowUtils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cloudstub.CloudServer;
import cloudstub.CloudState;

/** A device page's cloud calls: who shares the device, and its timers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class CloudPageTest {
    private DevicePage page;

    @Before
    public void openBoundDevicePage() throws Exception {
        CloudServer.start(0);
        UserTable user = new AppDriver().signIn(CloudState.DEMO_USER, CloudState.DEMO_USER);
        DeviceTable device = new DeviceTable();
        device.setMac("ACCF23000002");
        device.setType(201);
        device.setDeviceName("卧室插座");
        MyApp.getInstance().setCurrentControlDevice(device);
        ActivityShowUtils.showDeviceWebViewActivity(RuntimeEnvironment.getApplication(),
                "file:///android_asset/trial_1001/view_zh-cn/index.html", "file:///android_asset/trial_1001", true);
        // DevicePage() takes the activity the app has just asked to start, so it must come after
        // showDeviceWebViewActivity.
        page = new DevicePage();
        assertEquals("dtNativeCallJs({\"taskId\":\"0\",\"state\":200})", page.call("0", "bind_device"));
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    @Test
    public void pageListsTheDevicesUsers() throws Exception {
        String users = page.call("1", "user_get");
        assertTrue(users, users.contains("\"state\":200") && users.contains(CloudState.DEMO_USER));

        // shared with another account, then that user removed
        CloudServer.state().addUser("13800000012", "pass12", false);
        assertEquals("dtNativeCallJs({\"taskId\":\"4\",\"state\":200})", page.call("4", "user_share", "13800000012"));
        assertTrue(page.call("5", "user_get").contains("13800000012"));
        // user_delete takes the server's uid for the account, looked up from CloudState, not its
        // user name.
        assertEquals("dtNativeCallJs({\"taskId\":\"6\",\"state\":200})",
                page.call("6", "user_delete", CloudServer.state().uidOf("13800000012")));
        users = page.call("7", "user_get");
        // After the delete, the list must still hold the demo account, which owns the device, and
        // must no longer hold the removed one.
        assertTrue(users, users.contains(CloudState.DEMO_USER) && !users.contains("13800000012"));
    }

    @Test
    public void pageSavesATimerWithOnlyAnOpenTime() throws Exception {
        assertEquals("dtNativeCallJs({\"taskId\":\"2\",\"state\":200})",
                page.call("2", "edit_timer", "0", "07:30", "1", "", "", "1,2,3,4,5"));
        String timers = page.call("3", "get_timer");
        assertTrue(timers, timers.contains("07:30"));
    }
}
