/*
 * Exercises the camera screens end to end against the local cloud server and the camera SDK. Each
 * test first signs in, opens Main so it logs into the camera cloud, and makes sure camera 3000001
 * is a stored contact. Tests then either open the camera list and tap rows with real touch events,
 * or open a settings screen directly with the contact as an extra. Either way they follow the
 * intents each screen starts. Answers come from other threads, so waits poll through AppDriver
 * while idling the main looper. Contacts persist across tests, so tests that change the camera put
 * it back.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.p2p.core.P2PHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import com.brilevan.ucanwell.start.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import cloudstub.CloudServer;

/** Camera jobs started as the app starts them, through the real screens and the camera SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * The camera list opened by openList; next(list) reads the screens its rows start.
     */
    private CameraListActivity list;

    /** Main, opened with a signed-in user, logs into the camera cloud; the camera 3000001 was added before. */
    @Before
    public void openMain() throws Exception {
        // Cleared first so the check below proves that opening Main set the camera account in this
        // run.
        NpcCommon.mThreeNum = null;
        FList.getInstance();
        CloudServer.start(0);
        final JSONObject[] answer = new JSONObject[1];
        // Signs in with the cloud server directly; onFail stores nothing, so a failed sign-in
        // leaves answer null and the wait never succeeds.
        UserManager.loginUser("88888888", "88888888", new DTIOperateCallback() {
            @Override
            public void onSuccess(Object result, int code) {
                answer[0] = (JSONObject) result;
            }

            @Override
            public void onFail(Object error, int code, String message) {
            }
        });
        waitFor("the cloud's answer to the sign-in", () -> answer[0] != null);
        JSONObject data = answer[0].getJSONObject("data");
        // The uid and token from the answer's data object make the current user that Main is
        // opened with.
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        user.setUserName("88888888");
        MyApp.getInstance().setCurrentUser(user);
        // Opening Main logs into the camera cloud; idling lets that finish before the check.
        Robolectric.buildActivity(MainActivity_.class).setup();
        idle();
        assertNotNull("Main logs into the camera cloud and keeps its account", NpcCommon.mThreeNum);
        // The contact is inserted only when absent, since stored contacts outlive a test;
        // activeUser ties it to the camera account Main logged into.
        if (FList.getInstance().isContact("3000001") == null) {
            Contact c = new Contact();
            c.contactId = "3000001";
            c.contactName = "门口";
            c.contactPassword = "123456";
            c.userPassword = "123456";
            c.userPassword = "123456";
            c.activeUser = NpcCommon.mThreeNum;
            FList.getInstance().insert(c);
        }
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Discovery > Cameras; the list is filled on a worker thread. */
    private RecyclerView openList() throws Exception {
        list = Robolectric.buildActivity(CameraListActivity_.class).setup().get();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_ipc_list);
        waitFor("the camera list's rows", () -> rv.getChildCount() > 0);
        return rv;
    }

    /**
     * Presses the view's centre through the root view so the real touch handling runs, and the
     * main looper advances holdMs between down and up. For a view at (100, 200) of size 40x20 the
     * touch lands at (120, 210). A hold of 1000 ms acts as a long press, and 50 ms as a tap.
     */
    private static void touch(View v, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Takes the next started-activity intent off the shadow's queue, or null if none is left, so
     * each started screen is read once.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** A camera screen as the settings hand it the camera. */
    private static Intent forCamera(Class<? extends Activity> screen) {
        // The camera's contact goes under "contact", the extra the camera screens read.
        return new Intent(MyApp.getInstance(), screen).putExtra("contact", FList.isContact("3000001"));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; idling then lets the screen's posted work run.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return a;
    }

    /** The camera answers from its own thread, and the screens send from background ones. */
    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        // Each poll uses AppDriver's idle step between checks.
        AppDriver.await(what, done::getAsBoolean, AppDriver.IDLE);
    }

    @Test
    public void theListShowsTheCameraAndItsLockArmsIt() throws Exception {
        RecyclerView rv = openList();
        View row = rv.getChildAt(0);
        assertEquals("门口", ((TextView) row.findViewById(R.id.tv_ipc_name)).getText().toString());

        // A short touch on the lock arms the camera: the row's icon becomes the locked drawable
        // and the stored contact's defencestate becomes 1.
        touch(row.findViewById(R.id.iv_lock), 50);
        ImageView lock = (ImageView) rv.getChildAt(0).findViewById(R.id.iv_lock);
        // getCreatedFromResId compares the drawable by the resource it was loaded from.
        assertEquals(R.drawable.ipc_btn_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(1, FList.isContact("3000001").defencestate);
    }

    @Test
    public void aLongPressDeletesTheCameraAfterTheConfirm() throws Exception {
        RecyclerView rv = openList();
        // A one-second hold is a long press, which shows the delete confirm; its ok removes the
        // stored contact.
        touch(rv.getChildAt(0), 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertNull(FList.isContact("3000001"));
    }

    @Test
    public void theRowOpensLiveVideoThatTheCameraAccepts() throws Exception {
        RecyclerView rv = openList();
        touch(rv.getChildAt(0), 50);
        Intent watch = next(list);
        assertEquals(IpcMonitorActivity_.class.getName(), watch.getComponent().getClassName());

        IpcMonitorActivity monitor = Robolectric.buildActivity(IpcMonitorActivity_.class, watch).setup().get();
        idle();
        // The watched count reads 1 once the camera accepts the live view.
        assertEquals(monitor.getString(R.string.watched_num, 1),
                ((TextView) monitor.findViewById(R.id.tv_watched_num)).getText().toString());
    }

    /** The settings open after the camera takes the password; their time entry sets the camera's zone. */
    @Test
    public void settingsOpenAfterTheCameraTakesThePassword() throws Exception {
        RecyclerView rv = openList();
        // Tapping the settings icon starts the settings hub, which shows the camera's name.
        touch(rv.getChildAt(0).findViewById(R.id.iv_setting), 50);
        Intent settings = next(list);
        assertEquals(IpcSettingsActivity_.class.getName(), settings.getComponent().getClassName());
        Activity hub = open(IpcSettingsActivity_.class, settings);
        assertEquals("门口", ((TextView) hub.findViewById(R.id.tv_name)).getText().toString());

        hub.findViewById(R.id.time_settings).performClick();
        Activity time = open(IpcTimeSettingsActivity_.class, next(hub));
        TextView zone = (TextView) time.findViewById(R.id.tv_timezone);
        waitFor("the camera's zone shown", () -> zone.getVisibility() == View.VISIBLE);
        assertEquals("UTC+8:00", zone.getText().toString());
        // a half-hour zone: the wheel lists them among the others, where the screen's zone codes have them
        ((WheelVerticalView) time.findViewById(R.id.wheel_timezone)).setCurrentItem(26);
        time.findViewById(R.id.tv_timezone_apply).performClick();
        waitFor("the toast that the zone is set", () -> time.getString(R.string.timezone_success).equals(ShadowToast.getTextOfLatestToast()));
        // opened again, the screen shows the camera's new zone
        hub.findViewById(R.id.time_settings).performClick();
        TextView zoneNow = (TextView) open(IpcTimeSettingsActivity_.class, next(hub)).findViewById(R.id.tv_timezone);
        waitFor("the camera's new zone shown", () -> zoneNow.getVisibility() == View.VISIBLE);
        assertEquals("UTC+9:30", zoneNow.getText().toString());
    }

    /** Security > admin password, then the visitor password sent with the new one; the camera keeps both. */
    @Test
    public void theAdminAndVisitorPasswordsChangeOnTheCamera() throws Exception {
        Activity security = open(IpcSecuritySettingsActivity_.class, forCamera(IpcSecuritySettingsActivity_.class));
        security.findViewById(R.id.admin_setting).performClick();
        // Old password 123456, then 654321 typed twice; the screen closes once the camera takes
        // the change.
        Activity admin = open(IpcSetAdminPwdActivity_.class, next(security));
        ((EditText) admin.findViewById(R.id.et_input_old)).setText("123456");
        ((EditText) admin.findViewById(R.id.et_input_new)).setText("654321");
        ((EditText) admin.findViewById(R.id.et_input_again)).setText("654321");
        admin.findViewById(R.id.tv_save).performClick();
        waitFor("the admin password set and its screen closed", admin::isFinishing);
        try {
            assertEquals("654321", FList.isContact("3000001").contactPassword);
            security.findViewById(R.id.visitor_setting).performClick();
            // The visitor screen is opened from the security screen after the admin change, while
            // the contact holds 654321.
            Activity visitor = open(IpcSetVisitorPwdActivity_.class, next(security));
            ((EditText) visitor.findViewById(R.id.et_input_visitor_pwd)).setText("888888");
            visitor.findViewById(R.id.tv_save).performClick();
            waitFor("the visitor password set and its screen closed", visitor::isFinishing);
            // opened again, the screen shows what the camera now reports
            EditText now = (EditText) open(IpcSetVisitorPwdActivity_.class, forCamera(IpcSetVisitorPwdActivity_.class))
                    .findViewById(R.id.et_input_visitor_pwd);
            waitFor("the visitor password the camera reports", () -> "888888".equals(now.getText().toString()));
            assertEquals("888888", now.getText().toString());
        } finally {
            // the other tests take the camera with its first password (the contacts are kept between tests)
            P2PHandler.getInstance().setDevicePassword("3000001", "654321", "123456");
            idle();
            Contact c = FList.isContact("3000001");
            c.contactPassword = "123456";
            c.userPassword = "123456";
            FList.getInstance().update(c);
        }
    }

    /** A camera the list finds on the LAN: its row opens the add form with its id. */
    @Test
    public void aCameraPickedFromTheLanListOpensItsFormFilledIn() throws Exception {
        openList();
        // Opening the list starts a LAN search whose dialog, once shown, offers the LAN list
        // through ok.
        waitFor("the LAN search's dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        Activity lan = open(LocalDeviceListActivity_.class, next(list));
        ListView rows = (ListView) lan.findViewById(R.id.lv_local_device);
        // The first row is built from the adapter and its id kept to compare with the form's
        // camera id.
        View row = rows.getAdapter().getView(0, null, rows);
        String id = ((TextView) row.findViewById(R.id.tv_id)).getText().toString();
        row.performClick();
        Activity form = open(IpcAddManuallyActivity_.class, next(lan));
        assertEquals(id, ((EditText) form.findViewById(R.id.et_camera_id)).getText().toString());
    }

    /** The camera product's add screen > 局域网: the LAN search ends and its list opens. */
    @Test
    public void theLanSearchOpensTheLanList() throws Exception {
        Activity add = open(IpcAddActivity_.class, new Intent(MyApp.getInstance(), IpcAddActivity_.class));
        add.findViewById(R.id.rl_local_ipc).performClick();
        // Polls the add screen's started intents until one names the LAN list; by then the search
        // dialog is closed.
        waitFor("the LAN list opened", () -> {
            Intent started = next(add);
            return started != null && started.getComponent() != null
                    && LocalDeviceListActivity_.class.getName().equals(started.getComponent().getClassName());
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** + > 智能联机 sends the phone's network and its password to a new camera; it joins and its form opens. */
    @Test
    public void smartLinkHandsTheNetworkToANewCameraThatIsThenAdded() throws Exception {
        // A Wi-Fi connection named home is set on the shadow WifiManager, and the smart-link
        // screen shows it as the network to hand over.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("home");
        shadowOf((WifiManager) MyApp.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        openList();
        list.findViewById(R.id.iv_right).performClick();
        Activity option = open(IpcAddOptionActivity_.class, next(list));
        option.findViewById(R.id.lay_smart_config).performClick();
        Activity radar = open(IpcRadarAddActivity_.class, next(option));
        assertEquals("home", ((TextView) radar.findViewById(R.id.tv_wifi_name)).getText().toString());
        ((EditText) radar.findViewById(R.id.et_wifi_pwd)).setText("wifi-pass");
        radar.findViewById(R.id.tv_search).performClick();
        // The screen closes once a camera joins and then starts the add form for it.
        waitFor("the new camera joined and the smart-link screen closed", radar::isFinishing);

        Activity form = open(IpcAddManuallyActivity_.class, next(radar));
        // 3000003 is the id the joined camera reports.
        assertEquals("3000003", ((EditText) form.findViewById(R.id.et_camera_id)).getText().toString());
        ((EditText) form.findViewById(R.id.et_camera_name)).setText("客厅");
        ((EditText) form.findViewById(R.id.et_camera_pwd)).setText("123456");
        form.findViewById(R.id.tv_add).performClick();
        // Adding stores the new camera as a contact; it is deleted right after.
        assertNotNull(FList.isContact("3000003"));
        // the other tests find their camera first in the list (the contacts are kept between tests)
        FList.getInstance().delete(FList.isContact("3000003"), 0, null);
    }

    /** Motion off and a 3-minute buzzer: the toggle and the one checked choice follow the camera. */
    @Test
    public void motionAndBuzzerFollowTheCamera() throws Exception {
        Activity screen = open(IpcAlarmSettingsActivity_.class, forCamera(IpcAlarmSettingsActivity_.class));
        CheckedTextView motion = (CheckedTextView) screen.findViewById(R.id.toggle_motion);
        RadioButton one = (RadioButton) screen.findViewById(R.id.radio_one);
        RadioButton three = (RadioButton) screen.findViewById(R.id.radio_three);
        // The camera starts with motion detection on and the one-minute buzzer.
        assertTrue(motion.isChecked());
        assertTrue(one.isChecked());
        motion.performClick();
        three.performClick();
        // The toggle is polled because it changes as the camera answers.
        waitFor("motion off, as the camera answers", () -> !motion.isChecked());
        assertFalse(motion.isChecked());
        assertTrue(three.isChecked());
        assertFalse(one.isChecked());
        // opened again, the screen shows what the camera now reports
        screen = open(IpcAlarmSettingsActivity_.class, forCamera(IpcAlarmSettingsActivity_.class));
        assertFalse(((CheckedTextView) screen.findViewById(R.id.toggle_motion)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_three)).isChecked());
    }

    /** A manual recording from the recording screen is listed by the playback list; the screenshots are the camera's. */
    @Test
    public void thePlaybackListShowsARecordingMadeFromTheRecordingScreen() throws Exception {
        Activity record = open(IpcRecordSettingsActivity_.class, forCamera(IpcRecordSettingsActivity_.class));
        // The screen shows the camera's record mode once the camera answers, and manual mode is
        // what it reports here.
        waitFor("the camera's record mode shown", () -> ((RadioButton) record.findViewById(R.id.rb_manual)).isChecked());
        CheckedTextView manual = (CheckedTextView) record.findViewById(R.id.toggle_manual_record);
        // Manual recording is turned on, then off, leaving one recording on the camera.
        manual.performClick();
        waitFor("manual recording on", manual::isChecked);
        manual.performClick();
        waitFor("manual recording off", () -> !manual.isChecked());
        // showing the camera's settings wrote none of them back
        assertFalse(ShadowToast.showedToast(record.getString(R.string.modify_success)));

        RecyclerView rv = openList();
        touch(rv.getChildAt(0).findViewById(R.id.iv_video), 50);
        Activity playback = open(IpcPlaybackListActivity_.class, next(list));
        ListView files = (ListView) playback.findViewById(R.id.lv_playback);
        // The adapter is set when the camera's file list arrives; one file ending _M.av is the
        // manual recording.
        waitFor("the recordings listed", () -> files.getAdapter() != null);
        assertEquals(1, files.getAdapter().getCount());
        assertTrue(((String) files.getAdapter().getItem(0)).endsWith("_M.av"));
        assertEquals(View.GONE, playback.findViewById(R.id.tv_empty).getVisibility());

        // The main looper clock moves a second on before the next tap on the same row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(rv.getChildAt(0).findViewById(R.id.iv_camera), 50);
        // The screenshot icon starts a screen that carries the camera's contact.
        assertEquals("3000001", ((Contact) next(list).getSerializableExtra("contact")).contactId);
    }

    @Test
    public void theFlipToggleTurnsTheCamerasPictureOver() throws Exception {
        Intent media = new Intent(MyApp.getInstance(), IpcMediaSettingsActivity_.class)
                .putExtra("contact", FList.isContact("3000001"));
        Intent reverse = new Intent("com.sjg.yyt.RET_GET_IMAGE_REVERSE");
        // Counts the receivers for the image-reverse answer before the screen opens, so the count
        // after destroy shows the screen removed its own receiver.
        int heard = shadowOf(MyApp.getInstance()).getReceiversForIntent(reverse).size();
        ActivityController<IpcMediaSettingsActivity_> opened = Robolectric.buildActivity(IpcMediaSettingsActivity_.class, media).setup();
        IpcMediaSettingsActivity screen = opened.get();
        idle();
        CheckedTextView flip = (CheckedTextView) screen.findViewById(R.id.toggle_inverse_img);
        assertFalse(flip.isChecked());

        // The toggle becomes checked once the camera confirms the flip.
        flip.performClick();
        // the camera answers from its own thread
        waitFor("the flip on, as the camera answers", flip::isChecked);
        // left, the screen hears the camera no more
        opened.pause().stop().destroy();
        assertEquals(heard, shadowOf(MyApp.getInstance()).getReceiversForIntent(reverse).size());
        // opened again, the screen shows what the camera now reports
        screen = Robolectric.buildActivity(IpcMediaSettingsActivity_.class, media).setup().get();
        idle();
        assertTrue(((CheckedTextView) screen.findViewById(R.id.toggle_inverse_img)).isChecked());
    }
}
