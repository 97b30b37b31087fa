package com.brilevan.ucanwell.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.support.v7.widget.RecyclerView;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.eltezo.zllctl.Serial;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    @Test
    public void signedInSplashLogsTheGatewayInAndMainShowsTheDevices() throws Exception {
        CloudServer.start(0);
        // the session the app keeps from an earlier sign-in, through the SDK's login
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
        AppDriver app = new AppDriver();
        for (int i = 0; i < 50 && answer[0] == null; i++) {
            app.waitSeconds(0.1);
        }
        JSONObject data = answer[0].getJSONObject("data");
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        user.setUserName("88888888");
        user.setType(1);
        UserDao.getInstance().insert(user);
        MyApp.getInstance().setCurrentUser(user);

        app.launch();
        app.waitSeconds(4);
        assertEquals(MainActivity_.class, app.top().getClass());
        assertEquals(Serial.gatewayUser, MyApp.gatewayUser);
        RecyclerView devices = (RecyclerView) app.find("rv_all_devices");
        assertTrue(devices.getAdapter().getItemCount() > 0);
    }
}
