/*
 * Robolectric tests for the gateway's scenes as the app shows them: Main's Scene tab, the
 * long-press menu, the add and edit screens with their device list, the picture, slider, IR and
 * timer sub-screens, and scene-switch binding. Each test seeds the gateway through the shared
 * Serial, then drives views with clicks and synthetic touch events. It reads the gateway back by
 * registering a receiver, issuing a Serial query and idling the main looper so the broadcasts
 * arrive. Screens started from Main need sceneTab to have set main first. Tests using AppDriver
 * sign in against CloudServer, which stopCloud stops after every test.
 */
package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.ui.MainActivity_;
import com.activeandroid.query.Select;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudServer;

/** Gateway scenes (ZSCENE): the Scene tab, the scene editors and their gateway calls. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {

    /**
     * Set in signedInWithGateway before each test; all seeding and reading of the gateway goes
     * through it.
     */
    private Serial serial;
    /**
     * Assigned only in sceneTab. newScene and the editor test read Main's started intents from it,
     * so they depend on sceneTab having run first.
     */
    private MainActivity_ main;

    /**
     * Stores the gateway credentials both in MyApp's static fields and in DHomePrefs_, so either
     * source the screens read holds the same pair. The Serial is then connected before any test
     * seeds scenes.
     */
    @Before
    public void signedInWithGateway() {
        UserTable user = new UserTable();
        user.setUid("7");
        user.setToken("tk7");
        MyApp.getInstance().setCurrentUser(user);
        MyApp.gatewayUser = Serial.gatewayUser;
        MyApp.gatewayPwd = Serial.gatewayPassword;
        DHomePrefs_ prefs = new DHomePrefs_(RuntimeEnvironment.getApplication());
        prefs.gatewayUser().put(Serial.gatewayUser);
        prefs.gatewayPassword().put(Serial.gatewayPassword);
        serial = MyApp.getInstance().getSerial();
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
    }

    /**
     * Runs everything queued on the main looper, including broadcast deliveries and posted UI
     * work. Without it, the receivers registered here would be unregistered before hearing
     * anything.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main > Scene: the tab as Main shows it. */
    private RecyclerView sceneTab() {
        // Builds a fresh Main on each call and replaces main.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("Scene");
        RecyclerView rv = (RecyclerView) tab.getView().findViewById(R.id.rv_scene);
        // An exact 600×800 measure and layout make the RecyclerView create its tile views; without
        // them getChildAt(0) is null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 800);
        return rv;
    }

    /** A finger on the first tile: a tap, or held for a long press. */
    private static void touchFirstTile(RecyclerView rv, boolean hold) {
        View tile = rv.getChildAt(0);
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // When held, advancing the looper clock by 800 ms, which is longer than the platform's
        // long-press timeout, lets the pending long-press check fire before the finger lifts; a
        // plain tap lifts at once.
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        // The UP event is stamped with the current uptime, so after a hold it lies 800 ms after
        // the DOWN.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The on/off states the gateway reports for these devices. */
    private Map<Integer, Integer> states(int... uids) {
        // Keyed by device uid. A uid the gateway never answers for is absent from the map, an
        // answer without a state extra gives -1, and a repeated uid keeps its last answer.
        final Map<Integer, Integer> states = new HashMap<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                states.put(i.getIntExtra("extra_device_uid", 0), i.getIntExtra("extra_device_state", -1));
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(r, new IntentFilter("com.sjg.zhijz.device_state"));
        for (int uid : uids) {
            DeviceInfo d = new DeviceInfo();
            d.setUId(uid);
            serial.getDeviceState(d);
        }
        idle();
        app.unregisterReceiver(r);
        return states;
    }

    /**
     * Hands AppDriver.await a step to run between checks of done. The 20 ms real sleep lets
     * background threads progress, and the 100 ms of looper time runs posted and delayed
     * main-thread work.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        AppDriver.await(what, done, () -> {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        });
    }

    /**
     * Puts one device into a scene, found by name, with the given on/off byte; the remaining
     * parameters are fixed. The tab shows "回家" for "回家#0", so the "#n" suffix of a name is not
     * displayed.
     */
    private void addScene(String name, int uid, short deviceId, int onoff) {
        serial.addDeviceToSence(name, uid, deviceId, (byte) onoff, (byte) 0, (byte) 0, (byte) 0, 0, (byte) 0);
    }

    /** The tab shows the gateway's scenes; a tap on one runs it on the gateway. */
    @Test
    public void tapOnASceneRunsIt() throws Exception {
        addScene("回家#0", 0x3A1201, (short) 2, 1);
        RecyclerView rv = sceneTab();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("回家", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_scene_name)).getText().toString());
        // The plug is confirmed off before the tap, so the later 1 can only come from running the
        // scene.
        assertEquals(Integer.valueOf(0), states(0x3A1201).get(0x3A1201));

        touchFirstTile(rv, false);
        // Running the scene completes asynchronously, so the state is polled instead of read once
        // after an idle.
        waitFor("the scene's plug on", () -> Integer.valueOf(1).equals(states(0x3A1201).get(0x3A1201)));
        assertEquals(Integer.valueOf(1), states(0x3A1201).get(0x3A1201));
    }

    /** The header switches every device on, then off. */
    @Test
    public void headerSwitchesEverythingOnAndOff() {
        // No scene is seeded here; the header buttons work without any scene.
        RecyclerView rv = sceneTab();
        View tab = (View) rv.getParent();
        // findViewById only searches downward, so the loop climbs from the list's parent until an
        // ancestor contains the header's buttons.
        while (tab.findViewById(R.id.tv_all_on) == null) {
            tab = (View) tab.getParent();
        }
        tab.findViewById(R.id.tv_all_on).performClick();
        idle();
        assertEquals(Integer.valueOf(1), states(0x3A1201).get(0x3A1201));
        assertEquals(Integer.valueOf(1), states(0x3A1301).get(0x3A1301));
        tab.findViewById(R.id.tv_all_off).performClick();
        idle();
        assertEquals(Integer.valueOf(0), states(0x3A1201).get(0x3A1201));
        assertEquals(Integer.valueOf(0), states(0x3A1301).get(0x3A1301));
    }

    /** Long press, 删除场景, OK: the scene leaves the tab and the gateway. */
    @Test
    public void longPressDeletesAScene() throws Exception {
        addScene("离家#1", 0x3A1201, (short) 2, 0);
        RecyclerView rv = sceneTab();
        touchFirstTile(rv, true);
        // Item 1 of the long-press menu deletes; item 0 opens the editor in the later tests. The
        // confirm dialog then becomes the latest dialog, and its OK button is clicked.
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok).performClick();
        // The deletion finishes asynchronously, so the tab's row count is polled.
        waitFor("the deleted scene gone", () -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, rv.getAdapter().getItemCount());

        // An array so the anonymous receiver can count. Zero scene_get broadcasts after getSences
        // means the gateway lists no scene.
        final int[] left = {0};
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                left[0]++;
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter("com.sjg.zhijz.scene_get"));
        serial.getSences();
        idle();
        assertEquals(0, left[0]);
    }

    /** Two rooms on the gateway, one holding the light, one the plug. */
    private void devicesAndRoom() {
        // rooms[i] pairs with uids[i]. Room names carry a "#n" suffix like scene names, and the
        // add test expects the label "客厅" for "客厅#0".
        String[] rooms = {"客厅#0", "卧室#1"};
        int[] uids = {0x3A1201, 0x3A1301};
        for (int i = 0; i < 2; i++) {
            serial.addGroup(rooms[i]);
            GroupInfo room = new GroupInfo();
            room.setGroupName(rooms[i]);
            DeviceInfo d = new DeviceInfo();
            d.setUId(uids[i]);
            serial.addDeviceToGroup(d, room);
        }
    }

    /** The rows of a scene editor's device list: name -> "checked/on"; a name listed twice -> "twice". */
    private static Map<String, String> rows(ListView lv) {
        // getView with a null convertView builds a fresh row for every adapter position, so rows
        // that are off screen count too. Rows without tv_device, such as room labels, are skipped.
        // A checked device that is off gives "true/false". Map.put returns the earlier value, so a
        // name seen twice becomes "twice" and fails any "x/y" assertion.
        Map<String, String> rows = new HashMap<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, lv);
            TextView name = (TextView) row.findViewById(R.id.tv_device);
            if (name != null) {
                boolean checked = ((CheckedTextView) row.findViewById(R.id.add_to_scene_check)).isChecked();
                boolean on = ((CheckedTextView) row.findViewById(R.id.toggle)).isChecked();
                String was = rows.put(name.getText().toString(), checked + "/" + on);
                if (was != null) {
                    rows.put(name.getText().toString(), "twice");
                }
            }
        }
        return rows;
    }

    /**
     * Long press, 编辑场景: the editor opens once the scene's details arrive and lists the devices by
     * room, the scene's own ones checked with their stored state.
     */
    @Test
    public void editorListsTheScenesDevicesFromItsDetails() throws Exception {
        devicesAndRoom();
        addScene("回家#3", 0x3A1201, (short) 2, 1);
        RecyclerView rv = sceneTab();
        touchFirstTile(rv, true);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Item 0 of the menu opens the editor from Main, so the intent is taken from main's shadow
        // and the editor is built from it with the same extras.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        idle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneEditActivity_.class.getName(), edit.getComponent().getClassName());

        SceneEditActivity_ editor = Robolectric.buildActivity(SceneEditActivity_.class, edit).setup().get();
        // The device rows appear only after the scene's details arrive, so the list is polled
        // until a device row shows up.
        waitFor("the editor's row 智能插座", () -> rows((ListView) editor.findViewById(R.id.lv_device)).containsKey("智能插座"));
        ListView lv = (ListView) editor.findViewById(R.id.lv_device);
        Map<String, String> rows = rows(lv);
        // The scene's own device is checked with its stored on state, a device outside the scene
        // is unchecked and off, and the name field shows the name without its "#3" suffix.
        assertEquals("true/true", rows.get("客厅灯"));
        assertEquals("false/false", rows.get("智能插座"));
        assertEquals("回家", ((TextView) editor.findViewById(R.id.et_scene_name)).getText().toString());
    }

    /** + on the tab, name, a device checked and switched on, save: the gateway holds the scene. */
    @Test
    public void addedSceneReachesTheGateway() throws Exception {
        devicesAndRoom();
        SceneAddActivity_ adder = newScene();
        ListView lv = (ListView) adder.findViewById(R.id.lv_device);
        waitFor("the new scene's row 智能插座", () -> rows(lv).containsKey("智能插座"));
        // In a new scene, no device starts checked or switched on.
        assertEquals("false/false", rows(lv).get("客厅灯"));
        assertEquals("false/false", rows(lv).get("智能插座"));
        // each device under its room's label
        Map<String, String> rooms = new HashMap<>();
        // label holds the text of the last room-label row passed, and each device row is mapped to
        // it; device rows before any label map to null.
        String label = null;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (row.findViewById(R.id.tv_device) != null) {
                rooms.put(((TextView) row.findViewById(R.id.tv_device)).getText().toString(), label);
            } else if (row.findViewById(R.id.text) != null) {
                label = ((TextView) row.findViewById(R.id.text)).getText().toString();
            }
        }
        assertEquals("客厅", rooms.get("客厅灯"));
        assertEquals("卧室", rooms.get("智能插座"));
        // A device that belongs to no room is listed under 未分组.
        assertEquals("未分组", rooms.get("卧室调光灯"));

        // The icon tapped on the picture screen comes back to the new scene
        adder.findViewById(R.id.iv_scene).performClick();
        Intent pick = shadowOf(adder).getNextStartedActivity();
        ScenePictureActivity_ pictures = Robolectric.buildActivity(ScenePictureActivity_.class, pick).setup().get();
        RecyclerView grid = (RecyclerView) pictures.findViewById(R.id.rv_scene);
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        View tile = grid.getChildAt(4);
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(pictures.isFinishing());
        shadowOf(adder).receiveResult(pick, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
        ((TextView) adder.findViewById(R.id.et_scene_name)).setText("起床");
        // The plug's row is checked into the scene and then toggled on, which the data1 check
        // below expects as 1.
        View plug = row(lv, "智能插座");
        plug.findViewById(R.id.add_to_scene_check).performClick();
        plug.findViewById(R.id.toggle).performClick();
        adder.findViewById(R.id.tv_right).performClick();
        waitFor("the new scene saved and its screen closed", adder::isFinishing);
        assertTrue(adder.isFinishing());

        // The looked-up name ends in #4, the position of the tile tapped above; the next test
        // saves without choosing a picture and looks its scene up with #0. Only the plug was
        // checked, so the gateway should hold one device, the plug's uid, with data1 byte 1.
        Intent detail = sceneDetail("起床#4");
        assertEquals(0x3A1301, detail.getIntArrayExtra("extra_scene_dev_uids")[0]);
        assertEquals(1, detail.getByteArrayExtra("extra_scene_data1")[0]);
        assertEquals(1, detail.getIntExtra("extra_scene_dev_num", 0));
        // the device rows the screen touched stay one a device
        assertEquals(1, new Select().from(Device.class).where("deviceUId = ?", 0x3A1301).execute().size());
    }

    /** + on the Scene tab: the new scene's editor. */
    private SceneAddActivity_ newScene() {
        // Goes through sceneTab, which sets main, and climbs ancestors for ivAdd the same way the
        // header test does.
        View tab = (View) sceneTab().getParent();
        while (tab.findViewById(R.id.ivAdd) == null) {
            tab = (View) tab.getParent();
        }
        tab.findViewById(R.id.ivAdd).performClick();
        return Robolectric.buildActivity(SceneAddActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The scene as the gateway holds it: its scene_detail_get broadcast. */
    private Intent sceneDetail(String scene) {
        // Returns the last scene_detail_get broadcast received during the idle, or null if none
        // came. The query passes scene id -1 together with the name.
        final Intent[] detail = new Intent[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                detail[0] = i;
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter("com.sjg.zhijz.scene_detail_get"));
        serial.getSenceDetails((short) -1, scene);
        idle();
        RuntimeEnvironment.getApplication().unregisterReceiver(r);
        return detail[0];
    }

    /** A row of the scene editor's device list, by the device's name. */
    private static View row(ListView lv, String name) {
        // Returns the first row whose device name matches; otherwise an AssertionError names the
        // missing device.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView tv = (TextView) row.findViewById(R.id.tv_device);
            if (tv != null && name.contentEquals(tv.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The 更多 screen of a row, checked for the scene: its slider set and let go. */
    private static void slide(SceneAddActivity_ adder, ListView lv, String name, Class<? extends android.app.Activity> screen,
            int slider, int progress) {
        // The row is checked into the scene before 更多 is opened, and the assertion makes sure 更多
        // led to the expected settings screen for that device type.
        View row = row(lv, name);
        row.findViewById(R.id.add_to_scene_check).performClick();
        row.findViewById(R.id.tv_more).performClick();
        Intent more = shadowOf(adder).getNextStartedActivity();
        assertEquals(screen.getName(), more.getComponent().getClassName());
        android.app.Activity set = Robolectric.buildActivity(screen, more).setup().get();
        android.widget.SeekBar bar = (android.widget.SeekBar) set.findViewById(slider);
        // setProgress alone does not stand for a finger lifting; the ACTION_UP at (10,10) that
        // follows does.
        bar.setProgress(progress);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** A dimmer's and a colour bulb's brightness set through 更多 go into the new scene. */
    @Test
    public void dimmerAndColourBulbLevelsGoIntoTheScene() throws Exception {
        SceneAddActivity_ adder = newScene();
        ListView lv = (ListView) adder.findViewById(R.id.lv_device);
        waitFor("the new scene's row 彩色灯泡", () -> rows(lv).containsKey("彩色灯泡"));
        slide(adder, lv, "卧室调光灯", DimmerLightSceneSetActivity_.class, R.id.seekBar2, 50);
        slide(adder, lv, "彩色灯泡", ColorfulLightSceneSetActivity_.class, R.id.seekBar1, 40);
        ((TextView) adder.findViewById(R.id.et_scene_name)).setText("阅读");
        adder.findViewById(R.id.tv_right).performClick();
        waitFor("the new scene saved and its screen closed", adder::isFinishing);

        Intent detail = sceneDetail("阅读#0");
        Map<Integer, Integer> levels = new HashMap<>();
        int[] uids = detail.getIntArrayExtra("extra_scene_dev_uids");
        // dev_num bounds the loop; the uids and data2 arrays are read in parallel by index.
        for (int i = 0; i < detail.getIntExtra("extra_scene_dev_num", 0); i++) {
            // Java bytes are signed, and & 0xFF reads each level as 0–255. The expected values
            // equal progress × 255 / 100, truncated: 50 → 127 and 40 → 102.
            levels.put(uids[i], detail.getByteArrayExtra("extra_scene_data2")[i] & 0xFF);
        }
        assertEquals(Integer.valueOf(127), levels.get(0x3A1401));
        assertEquals(Integer.valueOf(102), levels.get(0x3A1501));
    }

    /** The editor's IR blaster 更多, + and a stored code put it in the scene; listed, its swipe menu takes it out. */
    @Test
    public void irCodeAddedToASceneIsListedAndSwipedOut() throws Exception {
        addScene("观影#5", 0x3A1201, (short) 2, 1);
        // A stored IR code with id 7 and name 电视开机 for the blaster's uid, saved on the gateway
        // with a three-byte payload so the add screen can list it.
        com.eltezo.zllctl.IRDataInfo code = new com.eltezo.zllctl.IRDataInfo();
        code.IRDataId = 7;
        code.IRDataName = "电视开机";
        code.uId = 0x3A1D01;
        serial.SaveIRDataToGW(code, new byte[] {1, 2, 3});
        AppDriver app = editFirstScene();
        // From here the flow goes through AppDriver: 更多 on the blaster's row opens the code list,
        // iv_right opens the add screen, and tapping the code returns to the list.
        row((ListView) app.find("lv_device"), "红外转发器").findViewById(R.id.tv_more).performClick();
        app.waitSeconds(0.5);
        assertEquals(SceneIrDataListActivity_.class, app.top().getClass());
        app.tap("iv_right");
        app.waitSeconds(0.5);
        assertEquals(SceneIrDataAddActivity_.class, app.top().getClass());
        app.tap("电视开机");
        app.waitSeconds(0.5);
        assertEquals(SceneIrDataListActivity_.class, app.top().getClass());
        RecyclerView codes = (RecyclerView) app.find("listView");
        assertEquals(1, codes.getAdapter().getItemCount());
        assertEquals("电视开机", ((TextView) codes.getChildAt(0).findViewById(R.id.name)).getText().toString());

        View row = codes.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float w = row.getWidth();
        // A drag from 5 px inside the right edge to 5 px from the left edge across the row's
        // centre reveals the delete action.
        codes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        codes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, y, 0));
        codes.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        codes.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, y, 0));
        app.tap(app.top().getString(R.string.delete));
        app.waitSeconds(0.5);
        assertEquals(0, codes.getAdapter().getItemCount());
        Intent detail = sceneDetail("观影#5");
        // After the swipe-out, the scene counts only the one device addScene seeded.
        assertEquals(1, detail.getIntExtra("extra_scene_dev_num", 0));
    }

    /** The scene switch's row on the home list opens its binding; a scene tapped there is bound on the gateway. */
    @Test
    public void sceneSwitchBindsAScene() throws Exception {
        addScene("回家#3", 0x3A1201, (short) 2, 1);
        CloudServer.start(0);
        AppDriver app = new AppDriver();
        app.signIn("88888888", "88888888");
        app.launch();
        // Each check scrolls to the last row and settles, because the 情景开关 row sits at the end of
        // Main's devices and has no view until it is scrolled into view.
        app.await("情景开关 at the end of Main's devices", () -> {
            RecyclerView devices = (RecyclerView) app.find("rv_all_devices");
            devices.scrollToPosition(devices.getAdapter().getItemCount() - 1);
            app.settle();
            return app.describe().contains("情景开关");
        });
        app.tap("情景开关");
        assertEquals(SceneBindActivity_.class, app.top().getClass());
        android.widget.ExpandableListView elv = (android.widget.ExpandableListView) app.find("elv_data");
        waitFor("the scene switch's scene listed", () -> elv.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Flat position 1 is the first child of group 0 while that group is expanded, position 0
        // being the group's own row.
        elv.performItemClick(null, 1, 0);
        app.settle();

        final Map<String, Integer> got = new HashMap<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // scene_get broadcasts map scene names to ids, and a bind_scene_get for the
                // switch's uid stores its bound target id under "bound"; the wait passes when the
                // two ids match.
                if ("com.sjg.zhijz.scene_get".equals(i.getAction())) {
                    got.put(i.getStringExtra("extra_scene_name"), (int) i.getShortExtra("extra_scene_id", (short) -1));
                } else if (i.getIntExtra("extra_device_uid", 0) == 0x3A1E01) {
                    got.put("bound", i.getIntExtra("extra_timer_bind_scene_tar_id", -1));
                }
            }
        };
        IntentFilter f = new IntentFilter("com.sjg.zhijz.scene_get");
        f.addAction("com.sjg.zhijz.bind_scene_get");
        RuntimeEnvironment.getApplication().registerReceiver(r, f);
        // The scenes are fetched once, while the bind info is requested again on every poll.
        serial.getSences();
        // the tap saves the bind on a thread of its own: the gateway is asked until it tells of it
        waitFor("the switch bound to 回家#3 on the gateway", () -> {
            serial.getBindInfo();
            return got.get("bound") != null && got.get("bound").equals(got.get("回家#3"));
        });
    }

    /**
     * Runs after every test, including those that never start CloudServer.
     */
    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    /** Signed in as the experience account, Main up, the Scene tab's first scene opened for editing. */
    private static AppDriver editFirstScene() throws Exception {
        CloudServer.start(0);
        AppDriver app = new AppDriver();
        app.signIn("88888888", "88888888");
        app.launch();
        // The four seconds give Main time to load after launch before the 场景 tab is tapped.
        app.waitSeconds(4);
        app.tap("场景");
        touchFirstTile((RecyclerView) app.find("rv_scene"), true);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        app.waitSeconds(1);
        assertEquals(SceneEditActivity_.class, app.top().getClass());
        ListView lv = (ListView) app.find("lv_device");
        // The editor's rows fill only after the scene details arrive, so the wait is for a device
        // row.
        app.await("the editor's row 红外转发器", () -> rows(lv).containsKey("红外转发器"));
        return app;
    }

    /** A timer added with 开启 off reaches the gateway off and is listed; a long press deletes it. */
    @Test
    public void sceneTimerSavedOffStaysOffAndLongPressDeletesIt() throws Exception {
        addScene("回家#3", 0x3A1201, (short) 2, 1);
        AppDriver app = editFirstScene();
        // Only the name is typed, so 开启 keeps its default value when the timer is saved.
        app.tap("time_list_root");
        app.tap("iv_add");
        assertEquals(SceneTimerAddActivity_.class, app.top().getClass());
        app.type("et_timer_name", "早起");
        app.tap("tv_save");
        // The wait covers the save and the return to the timer list.
        app.waitSeconds(3.5);
        assertEquals(SceneTimerListActivity_.class, app.top().getClass());
        // 0 here is the gateway's answer for the saved timer, which must be disabled; after the
        // deletion the expected answer is -1.
        assertEquals(0, serial.getTaskEnable("早起"));
        ListView timers = (ListView) app.find("lv_timers");
        assertEquals(1, timers.getAdapter().getCount());
        assertEquals("早起", ((TextView) timers.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        View row = timers.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A manual long press 10 px below the first row's top, with 800 ms of looper time between
        // DOWN and UP; item 0 of the menu that opens deletes the timer.
        timers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, row.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        timers.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, row.getTop() + 10, 0));
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        app.settle();
        assertEquals(0, timers.getAdapter().getCount());
        assertEquals(-1, serial.getTaskEnable("早起"));
    }
}
