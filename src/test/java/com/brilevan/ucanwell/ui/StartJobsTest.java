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
import org.robolectric.shadows.ShadowToast;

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

    @Test
    public void discoveryExperienceOpensABundledTrialPage() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        app.waitSeconds(3.5);
        app.tap("发现");
        app.tap("rl_exp");
        assertEquals(ExperienceActivity_.class, app.top().getClass());
        android.widget.ListView list = (android.widget.ListView) app.find("lv");
        list.performItemClick(list.getChildAt(2), 2, 2);
        app.settle();
        assertEquals(ExperienceItemActivity_.class, app.top().getClass());
        android.webkit.WebView web = findWeb(app.top().getWindow().getDecorView());
        assertEquals("file:///android_asset/trial_1003/view_zh-cn/index.html",
                org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void discoveryAsksAGuestToSignInForScenesAndGateways() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        app.waitSeconds(3.5);
        app.tap("发现");
        for (String row : new String[] { "rl_scene", "rl_gateway", "rl_xiao_bai" }) {
            app.tap(row);
            assertEquals(MainActivity_.class, app.top().getClass());
            assertEquals(app.top().getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        app.tap("rl_safe");
        assertEquals(com.brilevan.ucanwell.zigbee.activity.SafeZoneListActivity_.class, app.top().getClass());
    }

    private static android.webkit.WebView findWeb(android.view.View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
