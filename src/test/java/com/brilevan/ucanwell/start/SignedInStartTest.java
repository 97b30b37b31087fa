/*
 * Checks that launching with a kept session leads to the main screen listing the gateway's
 * devices. The test signs in through AppDriver against the cloud server before launch, then waits
 * for the main screen's device list. Finally it checks that the app's gateway user matches
 * Serial's.
 */
package com.brilevan.ucanwell.start;

import static org.junit.Assert.assertEquals;


import android.support.v7.widget.RecyclerView;



import com.brilevan.ucanwell.MyApp;


import com.brilevan.ucanwell.ui.MainActivity_;
import com.eltezo.zllctl.Serial;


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
        AppDriver app = new AppDriver();
        app.signIn("88888888", "88888888");

        app.launch();
        // The test passes only once Main is on top and its device list adapter holds at least one
        // item.
        app.await("Main with the gateway's devices", () -> app.top() instanceof MainActivity_
                && ((RecyclerView) app.find("rv_all_devices")).getAdapter().getItemCount() > 0);
        assertEquals(Serial.gatewayUser, MyApp.gatewayUser);
    }
}
