/*
 * Robolectric tests cover start-up jobs against one cloud stub kept for the whole class, with
 * every screen finished after each test. Each test makes its own AppDriver and sets the stub's
 * state, such as an app release or a gateway firmware, before launching, so the splash and Main
 * read it at start. The tests then wait on conditions over the top activity, its views, toasts,
 * log lines or a downloaded file. findWeb walks a view tree to reach the WebView an experience
 * page loads.
 */
package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.start.AppDriver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cloudstub.CloudServer;

/** START jobs: the update prompt and the APK download from the splash, the weather header, the gateway firmware offer, push registration. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServer.start(0);
    }

    /** A test's screens end with it: the app's screen stack outlives a test in this JVM. */
    @After
    public void closeScreens() {
        com.brilevan.ucanwell.utils.Activitystack.finishAll();
    }

    @AfterClass
    public static void stopCloud() {
        CloudServer.stop();
    }

    @Test
    public void forcedUpdateHoldsTheSplashAndCancelQuits() throws Exception {
        // Set before launch, so the splash's update check sees this release.
        CloudServer.state().setAppRelease(3, 2, "必须更新");
        AppDriver app = new AppDriver();
        app.launch();
        String need = RuntimeEnvironment.getApplication().getString(R.string.update_tip_need);
        // Both parts must hold: the splash is still on top, and its content text equals
        // update_tip_need. contentEquals compares the CharSequence directly.
        app.await("the forced update's prompt on the splash", () -> app.top() instanceof WelcomeActivity_
                && need.contentEquals(((TextView) app.find("content")).getText()));
        app.tap("cancel");
        // A null top means no activity is left, so cancelling the forced update quits the app.
        app.await("every screen closed", () -> app.top() == null);
    }

    @Test
    public void updatePromptOkDownloadsTheApk() throws Exception {
        CloudServer.state().setAppRelease(2, 1, "新功能");
        AppDriver app = new AppDriver();
        app.launch();
        String tip = RuntimeEnvironment.getApplication().getString(R.string.update_tip);
        app.await("the update's prompt on the splash", () -> app.top() instanceof WelcomeActivity_
                && tip.contentEquals(((TextView) app.find("content")).getText()));
        app.tap("ok");
        File apk = new File(Environment.getExternalStorageDirectory(), "ucanwell/download/ucanwell.apk");
        // The download ends by writing this file, so a non-zero length shows it finished.
        app.await("the update's apk downloaded", () -> apk.length() > 0);
    }

    @Test
    public void discoveryExperienceOpensABundledTrialPage() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        // 3.5 s carries the app past the splash to Main.
        app.waitSeconds(3.5);
        app.tap("发现");
        app.tap("rl_exp");
        assertEquals(ExperienceActivity_.class, app.top().getClass());
        android.widget.ListView list = (android.widget.ListView) app.find("lv");
        // The child at index 2 is the third row laid out. Its index is passed as both position and
        // id.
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
        // Each of these rows keeps a guest on Main with the please_login toast. reset() clears the
        // toast so the next row's check can't read the previous one.
        for (String row : new String[] { "rl_scene", "rl_gateway", "rl_xiao_bai" }) {
            app.tap(row);
            assertEquals(MainActivity_.class, app.top().getClass());
            assertEquals(app.top().getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // The safe zone row opens without sign-in.
        app.tap("rl_safe");
        assertEquals(com.brilevan.ucanwell.zigbee.activity.SafeZoneListActivity_.class, app.top().getClass());
    }

    @Test
    public void mainAsksForTheLocationAndTheHeaderShowsItsWeather() throws Exception {
        CloudServer.start(0); // no app update on offer
        AppDriver app = new AppDriver();
        app.signIn("88888888", "88888888");
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // The provider and its location are set before launch, so Main's lookup finds Shanghai's
        // coordinates.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location shanghai = new Location(LocationManager.NETWORK_PROVIDER);
        shanghai.setLongitude(121.47);
        shanghai.setLatitude(31.23);
        locations.simulateLocation(shanghai);
        app.launch();
        app.await("the weather of 上海 on Main", () -> app.top() instanceof MainActivity_
                && "上海".contentEquals(((TextView) app.find("tv_city")).getText()));
        // granted as the person answered Main's request
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.top().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals("上海", ((TextView) app.find("tv_city")).getText().toString());
        assertEquals("多云", ((TextView) app.find("tv_weather")).getText().toString());
        assertEquals("28℃", ((TextView) app.find("tv_temperature")).getText().toString());
    }

    @Test
    public void gatewayFirmwareIsOfferedOnlyWhenNewerAndItsProgressClosesOnTheGatewaysResult() throws Exception {
        CloudServer.start(0); // no app update on offer
        AppDriver app = new AppDriver();
        app.signIn("88888888", "88888888");
        app.launch();
        app.waitSeconds(4.5);
        assertEquals(MainActivity_.class, app.top().getClass());
        // describe() dumps the screen. No "-- dialog" entry means no firmware offer was shown.
        assertFalse("1.0.0 is older than the gateway's 2.2.8", app.describe().contains("-- dialog"));

        // A newer firmware is set on the stub, and a fresh driver launches again to see it.
        CloudServer.state().setGatewayFirmware("2.3.0");
        app = new AppDriver();
        app.launch();
        // The offer is formatted with the offered version first and the gateway's current one
        // second.
        String offer = "message: " + RuntimeEnvironment.getApplication().getString(R.string.version_format, "2.3.0", "2.2.8");
        // app is reassigned above, so a lambda can't capture it. second is an effectively final
        // copy for the await.
        AppDriver second = app;
        second.await("the firmware 2.3.0 offered", () -> second.describe().contains(offer));
        app.tap("升级");
        // the gateway fetches the image and reports; the progress closes on its result
        app.await("the toast 升级成功", () -> "升级成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.describe().contains("-- dialog"));
    }

    @Test
    public void theAppRegistersForPushAndItsReceiverTakesTheToken() throws Exception {
        new AppDriver().launch();
        boolean registered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TPushReceiver")) {
            // The log matches only with a token of exactly 32 word characters. The |= keeps the
            // result true once any line has matched.
            registered |= item.msg.matches("XGPushRegisterResult \\[token=\\w{32}\\]注册成功");
        }
        assertTrue(registered);
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree has none.
     */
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
