package com.brilevan.ucanwell.zigbee.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudServer;

/** Camera jobs started as the app starts them, through the real screens and the camera SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private CameraListActivity list;

    /** Main, opened with a signed-in user, logs into the camera cloud; the camera 3000001 was added before. */
    @Before
    public void openMain() throws Exception {
        NpcCommon.mThreeNum = null;
        FList.getInstance();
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
            idle();
        }
        JSONObject data = answer[0].getJSONObject("data");
        UserTable user = new UserTable();
        user.setUid(data.getString("uid"));
        user.setToken(data.getString("token"));
        user.setUserName("88888888");
        MyApp.getInstance().setCurrentUser(user);
        Robolectric.buildActivity(MainActivity_.class).setup();
        idle();
        assertNotNull("Main logs into the camera cloud and keeps its account", NpcCommon.mThreeNum);
        if (FList.getInstance().isContact("3000001") == null) {
            Contact c = new Contact();
            c.contactId = "3000001";
            c.contactName = "门口";
            c.contactPassword = "123456";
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
        for (int i = 0; i < 100 && rv.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return rv;
    }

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

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theListShowsTheCameraAndItsLockArmsIt() throws Exception {
        RecyclerView rv = openList();
        View row = rv.getChildAt(0);
        assertEquals("门口", ((TextView) row.findViewById(R.id.tv_ipc_name)).getText().toString());

        touch(row.findViewById(R.id.iv_lock), 50);
        ImageView lock = (ImageView) rv.getChildAt(0).findViewById(R.id.iv_lock);
        assertEquals(R.drawable.ipc_btn_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(1, FList.isContact("3000001").defencestate);
    }

    @Test
    public void aLongPressDeletesTheCameraAfterTheConfirm() throws Exception {
        RecyclerView rv = openList();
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
        assertEquals(monitor.getString(R.string.watched_num, 1),
                ((TextView) monitor.findViewById(R.id.tv_watched_num)).getText().toString());
    }

    @Test
    public void settingsOpenAfterTheCameraTakesThePassword() throws Exception {
        RecyclerView rv = openList();
        touch(rv.getChildAt(0).findViewById(R.id.iv_setting), 50);
        Intent settings = next(list);
        assertEquals(IpcSettingsActivity_.class.getName(), settings.getComponent().getClassName());
        assertEquals("3000001", ((Contact) settings.getSerializableExtra("contact")).contactId);
    }

    @Test
    public void theFlipToggleTurnsTheCamerasPictureOver() throws Exception {
        Intent media = new Intent(MyApp.getInstance(), IpcMediaSettingsActivity_.class)
                .putExtra("contact", FList.isContact("3000001"));
        IpcMediaSettingsActivity screen = Robolectric.buildActivity(IpcMediaSettingsActivity_.class, media).setup().get();
        idle();
        CheckedTextView flip = (CheckedTextView) screen.findViewById(R.id.toggle_inverse_img);
        assertTrue(flip.isChecked());

        flip.performClick();
        // the camera answers from its own thread
        for (int i = 0; i < 100 && flip.isChecked(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(flip.isChecked());
        // opened again, the screen shows what the camera now reports
        screen = Robolectric.buildActivity(IpcMediaSettingsActivity_.class, media).setup().get();
        idle();
        assertFalse(((CheckedTextView) screen.findViewById(R.id.toggle_inverse_img)).isChecked());
    }
}
