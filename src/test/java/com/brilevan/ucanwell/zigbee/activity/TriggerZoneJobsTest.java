/*
 * Drives the trigger and safe-zone screens and checks what the gateway holds afterwards. Some
 * tests seed sensors and triggers straight through the serial link and the device table. Others
 * sign in against the local cloud server and walk from Main's Discovery tab with AppDriver. The
 * gateway's side is read by asking the serial link for task or zone details and collecting the
 * broadcasts it sends. The screens' side is read by building list rows from their adapters. The
 * cloud server is stopped after each test.
 */
package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskDeviceAction;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudServer;

/** Triggers (TRIG) and safe zones (ZONE). */
@RunWith(RobolectricTestRunner.class)
public class TriggerZoneJobsTest {

    /** Discovery > Triggers lists the sensors with the number of gateway triggers each has. */
    @Test
    public void sensorsShowTheirTriggerCounts() throws Exception {
        Serial serial = MyApp.getInstance().getSerial();
        // Connects to the gateway with its account before any task is added through it.
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        // the sensor rows the device list keeps (controlType 2: a sensor)
        for (int uid : new int[] {0x3A1701, 0x3A1801}) {
            Device sensor = new Device();
            sensor.deviceUId = uid;
            sensor.deviceId = 0x0402;
            sensor.controlType = 2;
            sensor.deviceName = uid == 0x3A1701 ? "大门门磁" : "客厅人体感应";
            // save() stores each sensor row so the Triggers screen can list it by name.
            sensor.save();
        }
        for (String name : new String[] {"开门报警", "开门开灯"}) {
            TaskDeviceAction action = new TaskDeviceAction();
            action.setuId(0x3A1701);
            action.setDeviceId((short) 0x0402);
            action.setCondition1((byte) 1);
            action.setData1((byte) 1);
            // Both triggers go on the door sensor 0x3A1701, so its row should read 2.
            serial.addDeviceTask(name, action, (short) 1, (byte) 1, 1);
        }

        TriggerSettingActivity_ screen = Robolectric.buildActivity(TriggerSettingActivity_.class).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_devices);
        // the database outlives a test: other tests' sensors and triggers may be listed too
        Map<String, String> counts = new HashMap<>();
        // Each poll lays the list out at 600x800, since a RecyclerView makes its child rows during
        // layout, then records every row's name and count; the wait ends once the door sensor's
        // count reads "2".
        AppDriver.await("大门门磁 listed with its 2 triggers", () -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 600, 800);
            for (int i = 0; i < rv.getChildCount(); i++) {
                counts.put(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText().toString(),
                        ((TextView) rv.getChildAt(i).findViewById(R.id.number)).getText().toString());
            }
            return "2".equals(counts.get("大门门磁"));
        }, () -> {
            // Between polls the test thread yields briefly to background work and then runs the
            // main looper 100 ms ahead.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        });
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    /** Signed in as the experience account, Main up, a row of Discovery (Triggers, Safe) open. */
    private static AppDriver discovery(String row) throws Exception {
        // Starts the cloud server before AppDriver signs in with the experience account.
        CloudServer.start(0);
        AppDriver app = new AppDriver();
        app.signIn("88888888", "88888888");
        app.launch();
        // Four seconds give Main time to come up before its Discovery tab is tapped.
        app.waitSeconds(4);
        app.tap("发现");
        app.tap(row);
        app.waitSeconds(1);
        return app;
    }

    /** The gateway's triggers: name -> isAlarm. */
    private static Map<String, Byte> gatewayTriggers(String... names) {
        // Each reply maps the task name to its is-alarm byte, or -1 when the extra is absent;
        // names the gateway does not report stay out of the map.
        final Map<String, Byte> found = new HashMap<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                found.put(i.getStringExtra("extra_task_name"), i.getByteExtra("extra_task_is_alarm", (byte) -1));
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(r, new IntentFilter("com.sjg.zhijz.task_detail_get"));
        for (String name : names) {
            MyApp.getInstance().getSerial().getTaskInfo(name);
        }
        // Idling the main looper delivers the broadcasts; the receiver is then unregistered so a
        // later call starts with no listener left over.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(r);
        return found;
    }

    /** The trigger rows of the manage screen: name -> alarm switch on. */
    private static Map<String, Boolean> triggerRows(AppDriver app) {
        ListView lv = (ListView) app.find("lv_device");
        Map<String, Boolean> rows = new HashMap<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, not read from the ListView's children, so
            // off-screen rows count too; a name seen twice fails the test.
            CheckedTextView name = (CheckedTextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name);
            assertFalse("listed twice: " + name.getText(), rows.containsKey(name.getText().toString()));
            rows.put(name.getText().toString(), name.isChecked());
        }
        return rows;
    }

    /** A trigger added on a sensor is listed once with its name, and counted once after reopening. */
    @Test
    public void addedTriggerIsListedOnceWithItsName() throws Exception {
        AppDriver app = discovery("rl_trigger");
        app.tap("客厅人体感应");
        assertEquals(TriggerManageActivity_.class, app.top().getClass());
        app.tap("iv_add");
        assertEquals(TriggerAddActivity_.class, app.top().getClass());
        app.type("et_task_name", "有人开灯");
        // Switching the alarm toggle on is what the gateway later reports as is-alarm 1 and the
        // row shows as checked.
        app.tap("toggle");
        app.tap("tv_save");
        // saved on a thread of its own, the trigger closes its screen once the gateway reads it back
        app.await("the trigger list after the save", () -> app.top() instanceof TriggerManageActivity_);
        assertEquals(Byte.valueOf((byte) 1), gatewayTriggers("有人开灯").get("有人开灯"));
        assertEquals(1, triggerRows(app).size());
        assertEquals(Boolean.TRUE, triggerRows(app).get("有人开灯"));

        // Backing out twice returns to Discovery, so reopening Triggers rebuilds the counts.
        app.back();
        app.back();
        app.tap("rl_trigger");
        app.waitSeconds(1);
        // The count sits beside the sensor's name, so it is found through the name view's parent.
        TextView count = (TextView) ((View) app.find("客厅人体感应").getParent()).findViewById(R.id.number);
        assertEquals("1", count.getText().toString());
    }

    /** The alarm switch turned off reaches the gateway and stays off; a long press deletes the trigger. */
    @Test
    public void alarmSwitchKeepsItsStateAndLongPressDeletes() throws Exception {
        Serial serial = MyApp.getInstance().getSerial();
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        TaskDeviceAction action = new TaskDeviceAction();
        action.setuId(0x3A1701);
        action.setDeviceId((short) 0x0402);
        action.setCondition1((byte) 2);
        action.setData1((byte) 1);
        // Seeds an alarm trigger on the door sensor before the app signs in, so the manage screen
        // lists it with its alarm switch on.
        serial.addDeviceTask("开门报警", action, (short) 0, (byte) 1, 1);
        AppDriver app = discovery("rl_trigger");
        app.tap("大门门磁");
        assertEquals(Boolean.TRUE, triggerRows(app).get("开门报警"));
        // Tapping the switch turns the alarm off on the gateway, which then reports is-alarm 0.
        app.tap("alramState");
        assertEquals(Byte.valueOf((byte) 0), gatewayTriggers("开门报警").get("开门报警"));
        // Leaving and reopening the sensor's screen shows whether the switch stayed off.
        app.back();
        app.waitSeconds(0.5);
        app.tap("大门门磁");
        assertEquals(Boolean.FALSE, triggerRows(app).get("开门报警"));

        ListView lv = (ListView) app.find("lv_device");
        // The long press goes to the visible row with that name and opens a confirm dialog whose
        // ok deletes the trigger on the gateway.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if ("开门报警".contentEquals(((TextView) lv.getChildAt(i).findViewById(R.id.name)).getText())) {
                lv.getChildAt(i).performLongClick();
            }
        }
        app.tap("ok");
        assertFalse(triggerRows(app).containsKey("开门报警"));
        assertTrue(gatewayTriggers("开门报警").isEmpty());
    }

    /** + on the safe-zone list, a name and a trigger switched on, save: the zone is listed and holds the trigger. */
    @Test
    public void addedSafeZoneHoldsItsTrigger() throws Exception {
        Serial serial = MyApp.getInstance().getSerial();
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        TaskDeviceAction action = new TaskDeviceAction();
        action.setuId(0x3A1801);
        action.setDeviceId((short) 0x0402);
        // The motion sensor 0x3A1801 gets one trigger, the one the zone form lists first.
        serial.addDeviceTask("有人报警", action, (short) 0, (byte) 1, 1);
        AppDriver app = discovery("rl_safe");
        app.tap("ivAdd");
        assertEquals(SafeZoneEditActivity_.class, app.top().getClass());
        app.type("et_safe_zone_name", "车库");
        RecyclerView tasks = (RecyclerView) app.find("recycler_view");
        assertEquals("有人报警", ((TextView) tasks.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Switching the row on adds that trigger to the new zone.
        tasks.getChildAt(0).findViewById(R.id.iv_open_or_close_safe).performClick();
        app.tap("tvSave");
        assertEquals(SafeZoneListActivity_.class, app.top().getClass());
        RecyclerView zones = (RecyclerView) app.find("recycler_view");
        assertEquals(1, zones.getAdapter().getItemCount());

        // The array keeps the zone carried by the last action_safe_zone_get broadcast;
        // getZONEInfos asks the gateway for its zones and idling delivers them.
        final com.brilevan.ucanwell.zigbee.bean.SafeZoneBean[] zone = new com.brilevan.ucanwell.zigbee.bean.SafeZoneBean[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                zone[0] = (com.brilevan.ucanwell.zigbee.bean.SafeZoneBean) i.getSerializableExtra("extra_safe_zone_bean");
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter("action_safe_zone_get"));
        serial.getZONEInfos();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("车库", zone[0].zoneName);
        // One task id means the zone holds just the trigger switched on.
        assertEquals(1, zone[0].taskId.length);
    }
}
