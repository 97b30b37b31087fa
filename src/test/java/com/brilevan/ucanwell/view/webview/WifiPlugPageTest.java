package com.brilevan.ucanwell.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.ActivityShowUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.wifiplug.SimulatedSmartPlug;

/** The page of a Wi-Fi smart plug on the LAN: the SDK's scan finds the plug, the page's commands reach it and its replies come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class WifiPlugPageTest {
    private static final String MAC = "ACCF23000001";
    private static final String USER = "13800000007";
    private static SimulatedSmartPlug plug;

    private DevicePage page;

    /** Up before the app starts, so the SDK's first scan already finds it. */
    @BeforeClass
    public static void plugIn() throws Exception {
        plug = new SimulatedSmartPlug(MAC, 201);
        plug.start();
        plug.addAccount(USER);
    }

    @AfterClass
    public static void unplug() {
        plug.stop();
    }

    @Before
    public void openPage() {
        UserTable user = new UserTable();
        user.setUid("7");
        user.setUserName(USER);
        MyApp.getInstance().setCurrentUser(user);
        DeviceTable device = new DeviceTable();
        device.setUid("7");
        device.setMac(MAC);
        device.setType(201);
        device.setAccess(1);
        device.setDeviceName("客厅插座");
        DeviceDao.getInstance().insert(device);
        MyApp.getInstance().setCurrentControlDevice(device);
        ActivityShowUtils.showDeviceWebViewActivity(RuntimeEnvironment.getApplication(),
                "file:///android_asset/trial_1001/view_zh-cn/index.html", "file:///android_asset/trial_1001", false);
        page = new DevicePage();
    }

    @Test
    public void scanFindsThePlugAndThePageSwitchesIt() throws Exception {
        assertEquals("dtNativeCallJs({\"taskId\":\"1\",\"state\":200,\"result\":{\"online\":1}})",
                page.call("1", "get_online"));
        assertEquals("dtNativeCallJs({\"taskId\":\"2\",\"state\":200})", page.call("2", "turn_on"));
        assertTrue(plug.isSwitchOn());
        // the plug's reply is pushed to the page as its new state
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_STATE_UPDATE\",\"result\":{\"online\":1,\"switch\":1}})",
                page.await("\"switch\""));
    }

    @Test
    public void pageListsAndDeletesThePlugsLocalAccounts() throws Exception {
        plug.addAccount("13900000009");
        String accounts = page.call("3", "get_accounts");
        assertTrue(accounts, accounts.contains("13900000009"));
        assertEquals("dtNativeCallJs({\"taskId\":\"4\",\"state\":200})", page.call("4", "delete_account", "13900000009"));
        assertFalse(plug.getAccounts().contains("13900000009"));
    }

    @Test
    public void firmwareCheckAsksThePlug() throws Exception {
        String answer = page.call("5", "firmware_check");
        assertTrue(answer, answer.contains("\"state\":200"));
    }

    @Test
    public void shakeAndSpeechAnswerThePage() throws Exception {
        assertEquals("dtNativeCallJs({\"taskId\":\"6\",\"state\":200})", page.call("6", "open_shake"));
        // the speech engine can't be reached (stand-in): the page is told so
        assertEquals("dtNativeCallJs({\"taskId\":\"7\",\"state\":200})", page.call("7", "open_speech"));
        page.await("ACTION_SPEECH_ERROR");
    }
}
