/*
 * Robolectric tests walk the Profile tab's jobs through AppDriver, which finds views by id or
 * shown text, taps, types, goes back, waits and reports the top activity. Before each test the
 * cloud stub starts and the experience account is signed in; after it the stub stops. launch takes
 * the app from the launcher past the splash to Main by moving the main looper's clock, and the
 * other helpers read a TextView, wait for a screen, click a list row or draw a lock pattern.
 * Several tests seed the local database, the cloud stub or saved preferences before launching, so
 * the app reads that state at start.
 */
package com.brilevan.ucanwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.bradavan.dtcloud.UserManager;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceDao;

import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.view.LockPatternUtils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import cloudstub.CloudServer;

/** Profile jobs: feedback, messages, settings, sign out, message switches, gesture and digital unlock, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();
    private UserTable user;

    @Before
    public void signIn() throws Exception {
        // Started per test and paired with the stop in @After, so each test signs in against a
        // running stub.
        CloudServer.start(0);
        // the session the app keeps from an earlier sign-in of the experience account
        user = app.signIn("88888888", "88888888");
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    /** Launcher, splash over, Main. */
    private void launch() throws Exception {
        app.launch();
        // Moves the main looper's clock 4 s forward so delayed work posted at start runs. The
        // extra half second lets Main settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        app.waitSeconds(0.5);
    }

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private void awaitScreen(Class<?> screen) throws Exception {
        // Compares exact classes, so a subclass on top does not count. The await polls until the
        // check holds.
        app.await(screen.getSimpleName() + " on top", () -> app.top().getClass() == screen);
    }

    private void tapRow(String listId, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) app.find(listId);
        // getView(position, null, list) builds a fresh row for the position. That row is passed
        // with position as both its position and its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.settle();
    }

    /**
     * Each cell is tapped through the text of its number. btn_confirm then ends the stroke.
     */
    private void draw(int... cells) throws Exception {
        for (int cell : cells) {
            app.tap(String.valueOf(cell));
        }
        app.tap("btn_confirm");
    }

    @Test
    public void feedbackNamesTheTroubleDeviceAndIsSent() throws Exception {
        // Stores one plug for the signed-in uid before launch, so the trouble-device list has
        // exactly one row.
        DeviceTable plug = new DeviceTable();
        plug.setUid(user.getUid());
        plug.setMac("5ccf7f0000a1");
        plug.setDeviceName("卧室插座");
        plug.setType(1101);
        plug.setBind(2);
        DeviceDao.getInstance().insert(plug);
        launch();
        app.tap("我的");
        app.tap("tv_feedback");
        app.type("et_feedback", "插座无法开关");
        app.type("et_contact", "13800000000");
        app.tap("btn_send");
        // Sending without a chosen device is refused with a toast, and the screen stays open.
        assertEquals("请选择问题设备", ShadowToast.getTextOfLatestToast());

        app.tap("ll_chose_trouble_device");
        tapRow("lv_device_type", 0);
        assertEquals("卧室插座", text("deviceName"));
        app.tap("btn_send");
        // A successful send returns to Main, and the toast confirms it.
        awaitScreen(MainActivity_.class);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageRowOpensItsDetail() throws Exception {
        // Added on the cloud before launch, so the message list fetched on opening holds it.
        CloudServer.state().addMessage("88888888", "停电通知", "明天上午停电两小时");
        launch();
        app.tap("我的");
        app.tap("iv_message");
        app.await("the cloud's messages listed", () -> ((AdapterView<?>) app.find("lv")).getCount() > 0);
        assertEquals("停电通知", text("tv_title"));
        assertEquals("刚刚", text("tv_time"));
        tapRow("lv", 0);
        assertEquals(MessageDetailActivity_.class, app.top().getClass());
        assertEquals("停电通知", text("title"));
        assertEquals("明天上午停电两小时", text("msg"));
    }

    @Test
    public void settingsClearTheCacheAndShowAbout() throws Exception {
        launch();
        app.tap("我的");
        app.tap("tv_settings");
        // The cache file is written after Settings has opened once. Going back and reopening makes
        // the screen read the size again.
        RuntimeEnvironment.getApplication().getCacheDir().mkdirs();
        java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "img.tmp").toPath(),
                new byte[4096]);
        app.back();
        app.tap("tv_settings");
        // Only non-zero is checked: the exact text depends on how the size is rounded.
        assertFalse("0K".equals(text("tv_cache_size")));
        app.tap("ll_clear_cache");
        assertEquals("0K", text("tv_cache_size"));
        app.tap("ll_about_us");
        assertEquals(AboutDtActivity.class, app.top().getClass());
        assertEquals("版本 1.0", text("tv_version"));
        assertTrue(app.describe().contains("智能家居控制应用"));
    }

    @Test
    public void signOutLeavesMainAsGuestWithoutTheGateway() throws Exception {
        launch();
        // Waits until MyApp holds the same gateway account as Serial, so sign-out has a gateway to
        // drop.
        app.await("the gateway's account the cloud hands out", () -> com.eltezo.zllctl.Serial.gatewayUser.equals(MyApp.gatewayUser));
        app.tap("我的");
        app.tap("tv_settings");
        app.tap("ll_exit");
        assertEquals(MainActivity_.class, app.top().getClass());
        assertNull(MyApp.getInstance().getCurrentUser());
        assertNull(UserManager.getUid());
        app.tap("我的");
        assertEquals("登录", text("tv_login"));
        // the Scene tab's all on/off is gone, and its all on no longer reaches the old gateway
        app.tap("场景");
        assertEquals(android.view.View.GONE, app.find("head_scene").getVisibility());
        // Counts the broadcasts sent before and after tapping all-on. An equal count shows the tap
        // sent none.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        app.find("tv_all_on").performClick();
        app.settle();
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void messageSwitchKeepsItsState() throws Exception {
        launch();
        app.tap("我的");
        app.tap("tv_settings");
        app.tap("ll_message_setting");
        // The initial state is read rather than assumed, so the toggle check holds from either
        // state.
        boolean ring = ((CheckedTextView) app.find("check_ring")).isChecked();
        app.tap("check_ring");
        app.back();
        app.tap("ll_message_setting");
        assertEquals(!ring, ((CheckedTextView) app.find("check_ring")).isChecked());
    }

    @Test
    public void gestureLockIsSetThenAskedAtStart() throws Exception {
        launch();
        app.tap("我的");
        app.tap("tv_settings");
        app.tap("ll_pattern_password");
        app.tap("ll_pattern_password_change");
        // The pattern is drawn twice: once to enter it and once to confirm it.
        draw(1, 5, 9);
        draw(1, 5, 9);
        assertEquals(PatternPasswordSettingsActivity_.class, app.top().getClass());
        assertTrue(((CheckedTextView) app.find("check_pattern_password_switch")).isChecked());

        // A second driver launches the app afresh while the saved pattern is kept.
        AppDriver again = new AppDriver();
        again.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        again.settle();
        assertEquals(UnlockGesturePasswordActivity.class, again.top().getClass());
        // The same cells in reverse order are refused: order counts.
        for (int cell : new int[]{9, 5, 1}) {
            again.tap(String.valueOf(cell));
        }
        again.tap("btn_confirm");
        assertEquals("手势密码错误", ShadowToast.getTextOfLatestToast());
        for (int cell : new int[]{1, 5, 9}) {
            again.tap(String.valueOf(cell));
        }
        again.tap("btn_confirm");
        assertEquals(MainActivity_.class, again.top().getClass());
    }

    @Test
    public void forgottenGestureSignsOutToLogin() throws Exception {
        // A pattern saved before launch makes start-up stop on the unlock screen.
        LockPatternUtils.getInstance(RuntimeEnvironment.getApplication()).saveLockPattern(Arrays.asList(0, 4, 8));
        launch();
        assertEquals(UnlockGesturePasswordActivity.class, app.top().getClass());
        app.tap("gesturepwd_unlock_forget");
        assertEquals(UnlockDigitallPasswordActivity.class, app.top().getClass());
        // Confirming with an empty field only gives a toast.
        app.tap("confirm");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        app.tap("gesturepwd_unlock_forget");
        // Confirming the forgotten-password prompt signs out, opens Login and clears the saved
        // pattern.
        app.tap("ok");
        assertEquals(LoginActivity_.class, app.top().getClass());
        assertNull(MyApp.getInstance().getCurrentUser());
        assertFalse(LockPatternUtils.getInstance(RuntimeEnvironment.getApplication()).savedPatternExists());
    }

    @Test
    public void helpOpensFromProfile() throws Exception {
        launch();
        app.tap("我的");
        app.tap("tv_help");
        assertEquals(HelpActivity_.class, app.top().getClass());
        assertTrue(app.describe().contains("设备连不上网络怎么办？"));
    }
}
