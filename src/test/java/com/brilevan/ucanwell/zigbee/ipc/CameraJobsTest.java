package com.brilevan.ucanwell.zigbee.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

/** Camera jobs started as the app starts them, through the real screens and the camera SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /** Main, opened with a signed-in user, logs into the camera cloud. */
    private static void openMain() throws Exception {
        CloudServer.start(0);
        final JSONObject[] answer = new JSONObject[1];
        UserManager.loginUser("88888888", "88888888", new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                answer[0] = (JSONObject) result;
            }

            @Override
            public void onFail(Object error, int code, String message) {
            }
        });
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject data = answer[0].getJSONObject("data");
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        user.setUserName("88888888");
        MyApp.getInstance().setCurrentUser(user);
        Robolectric.buildActivity(MainActivity_.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    @Test
    public void mainLogsIntoTheCameraCloudAndUsesItsAccountInTheFirstSession() throws Exception {
        NpcCommon.mThreeNum = null;
        openMain();
        assertNotNull(NpcCommon.mThreeNum);
    }
}
