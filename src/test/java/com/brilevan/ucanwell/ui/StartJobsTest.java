package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.start.AppDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cloudstub.CloudServer;

/** START jobs: the update prompt and the APK download from the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServer.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        CloudServer.stop();
    }

    @Test
    public void forcedUpdateHoldsTheSplashAndCancelQuits() throws Exception {
        CloudServer.state().setAppRelease(3, 2, "必须更新");
        AppDriver app = new AppDriver();
        app.launch();
        app.waitSeconds(4);
        assertEquals(WelcomeActivity_.class, app.top().getClass());
        assertEquals(app.top().getString(R.string.update_tip_need), ((TextView) app.find("content")).getText());
        app.tap("cancel");
        app.waitSeconds(1.5);
        assertEquals(null, app.top());
    }

    @Test
    public void updatePromptOkDownloadsTheApk() throws Exception {
        CloudServer.state().setAppRelease(2, 1, "新功能");
        AppDriver app = new AppDriver();
        app.launch();
        app.waitSeconds(4);
        assertEquals(WelcomeActivity_.class, app.top().getClass());
        assertEquals(app.top().getString(R.string.update_tip), ((TextView) app.find("content")).getText());
        app.tap("ok");
        File apk = new File(Environment.getExternalStorageDirectory(), "ucanwell/download/ucanwell.apk");
        for (int i = 0; i < 30 && !apk.isFile(); i++) {
            app.waitSeconds(0.1);
        }
        app.waitSeconds(0.5);
        assertTrue(apk.length() > 0);
    }
}
