package com.brilevan.ucanwell.zigbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.activity.ColorfulLightActivity_;
import com.brilevan.ucanwell.zigbee.activity.DimmerLightActivity_;
import com.brilevan.ucanwell.zigbee.activity.DoorLockActivity_;
import com.brilevan.ucanwell.zigbee.activity.DoorLockLogActivity_;
import com.brilevan.ucanwell.zigbee.activity.SensorMsgActivity_;
import com.brilevan.ucanwell.zigbee.activity.SensorThermostatMsgActivity_;
import com.brilevan.ucanwell.zigbee.activity.TimerListActivity_;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudServer;

/** Gateway devices on the home list and the screens their rows open. */
@RunWith(RobolectricTestRunner.class)
public class ZigbeeDeviceJobsTest extends GatewayMainBase {

    /** The home list's row showing this device name, scrolled into view. */
    private View row(String name) throws Exception {
        // findRow returns null when no row matches, and row turns that into an immediate failure
        // that names the missing device. Tests that expect a row to be gone call findRow directly.
        View row = findRow(name);
        if (row == null) {
            throw new AssertionError("no row " + name);
        }
        return row;
    }

    private View findRow(String name) throws Exception {
        // The list counts as loaded once it has more than ten items. Each adapter position is then
        // scrolled to in turn, with the looper idled so rows near it are laid out. Only the
        // children laid out at each step are searched, because rows are recycled while scrolling.
        // The first match is returned, or null once every position has been tried.
        RecyclerView rv = main.findViewById(R.id.rv_all_devices);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 10);
        for (int pos = 0; pos < rv.getAdapter().getItemCount(); pos++) {
            rv.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView tv = rv.getChildAt(i).findViewById(R.id.name);
                // A child with no R.id.name view gives a null tv and is skipped. contentEquals
                // compares the CharSequence directly.
                if (tv != null && name.contentEquals(tv.getText())) {
                    return rv.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Asks the gateway for its devices and collects the DeviceInfo of each device_discover
     * broadcast into a uid-to-name map; a later broadcast for the same uid overwrites the earlier
     * name. The receiver is registered only around the request and one looper idle, so the map
     * holds just what that request delivered. The delete test calls this repeatedly inside waitFor
     * until the uid is gone.
     */
    private Map<Integer, String> gatewayDevices() {
        final Map<Integer, String> names = new HashMap<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceInfo d = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
                names.put(d.getUId(), d.getDeviceName());
            }
        };
        app.registerReceiver(r, new IntentFilter("com.sjg.zhijz.device_discover"));
        serial.getDevices();
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(r);
        return names;
    }

    /** The row's toggle switches the plug at the gateway. */
    @Test
    public void rowToggleSwitchesThePlug() throws Exception {
        // The first collected intent must be for uid 0x3A1301 and switch it on.
        row("智能插座").findViewById(R.id.toggle).performClick();
        waitFor(() -> !states.isEmpty());
        assertEquals(0x3A1301, states.get(0).getIntExtra("extra_device_uid", 0));
        assertEquals(1, states.get(0).getIntExtra("extra_device_state", -1));
    }

    /** Long press, edit: the new name goes to the gateway and shows on the row. */
    @Test
    public void renameADevice() throws Exception {
        // Position 0 of the long-press menu is rename. It opens a second dialog, which becomes the
        // latest one, with the name field that is filled and confirmed.
        row("客厅灯").findViewById(R.id.device_root).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = menu.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name)).setText("走廊灯");
        edit.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The gateway is asked again, so the check reads the name it now holds for 0x3A1201, the
        // device first shown as 客厅灯. row then confirms that the home list shows the new name.
        assertEquals("走廊灯", gatewayDevices().get(0x3A1201));
        assertNotNull(row("走廊灯"));
    }

    /** Long press, delete: the row goes and the gateway forgets the device. */
    @Test
    public void deleteADevice() throws Exception {
        row("客厅灯").findViewById(R.id.device_root).performLongClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position 1 of the same menu deletes. The row is gone once the looper runs, but the
        // gateway's answer can come later, so that check sits inside waitFor.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findRow("客厅灯"));
        waitFor(() -> !gatewayDevices().containsKey(0x3A1201));
    }

    /** A switch's row opens its timers, listing what the gateway holds for it. */
    @Test
    public void switchRowOpensItsTimers() throws Exception {
        // A timer for 0x3A1201 is stored at the gateway before the row is opened, so the timer
        // list has exactly one entry to load. The byte arguments are passed through as given.
        serial.addDeviceTimer(0x3A1201, (byte) 0x7F, (byte) 7, (byte) 30, (byte) 0, (byte) 0, (byte) 1, (byte) 0);
        row("客厅灯").findViewById(R.id.device_root).performClick();
        TimerListActivity_ timers = follow(main, TimerListActivity_.class);
        ListView lv = timers.findViewById(R.id.lv_timers);
        // The adapter appears only once the timers arrive, hence the null check before counting.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals(View.GONE, timers.findViewById(R.id.empty).getVisibility());
        // long press, delete: the gateway forgets the timer and the list says it has none
        touch(lv.getChildAt(0), 1000);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, timers.findViewById(R.id.empty).getVisibility());
        // Asking the gateway for all timers and collecting the timer_get broadcasts shows whether
        // any timer survived the delete; none may arrive.
        List<Intent> left = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                left.add(intent);
            }
        };
        app.registerReceiver(r, new IntentFilter("com.sjg.zhijz.timer_get"));
        serial.getTimers();
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(r);
        assertTrue(left.isEmpty());
    }

    /** The dimmer's row opens its screen; power switches it at the gateway. */
    @Test
    public void dimmerPowerSwitchesTheLight() throws Exception {
        row("卧室调光灯").findViewById(R.id.device_root).performClick();
        DimmerLightActivity_ dimmer = follow(main, DimmerLightActivity_.class);
        dimmer.findViewById(R.id.iv_power).performClick();
        waitFor(() -> !states.isEmpty());
        assertEquals(0x3A1401, states.get(0).getIntExtra("extra_device_uid", 0));
        assertEquals(1, states.get(0).getIntExtra("extra_device_state", -1));
    }

    /** The colour bulb's row opens the colour screen; its power switches the bulb. */
    @Test
    public void colourLightPowerSwitchesTheBulb() throws Exception {
        row("彩色灯泡").findViewById(R.id.device_root).performClick();
        ColorfulLightActivity_ light = follow(main, ColorfulLightActivity_.class);
        light.findViewById(R.id.btn_light_power).performClick();
        waitFor(() -> !states.isEmpty());
        assertEquals(0x3A1501, states.get(0).getIntExtra("extra_device_uid", 0));
        assertEquals(1, states.get(0).getIntExtra("extra_device_state", -1));
    }

    /** The lock's row opens the lock screen; its six-digit code opens the door. */
    @Test
    public void doorLockOpensWithItsCode() throws Exception {
        row("智能门锁").findViewById(R.id.device_root).performClick();
        DoorLockActivity_ lock = follow(main, DoorLockActivity_.class);
        assertEquals("智能门锁", ((TextView) lock.findViewById(R.id.tv_title)).getText().toString());
        TextView state = lock.findViewById(R.id.tv_lock_state);
        assertEquals("已上锁", state.getText().toString());
        // The wrong code 654321 is tried before 123456. Each attempt opens the input dialog,
        // confirms it, sleeps 300 ms and then runs the looper before the state text is read.
        for (String code : new String[] { "654321", "123456" }) {
            lock.findViewById(R.id.iv_lock).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.getInputEditText().setText(code);
            dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // the wrong code leaves the door locked
            assertEquals(code.equals("123456") ? "已开锁" : "已上锁", state.getText().toString());
        }
        // The first collected intent must be for the lock, uid 0x3A1B01, with state 1.
        waitFor(() -> !states.isEmpty());
        assertEquals(0x3A1B01, states.get(0).getIntExtra("extra_device_uid", 0));
        assertEquals(1, states.get(0).getIntExtra("extra_device_state", -1));
    }

    /** The lock's records, cleared, stay cleared when the lock screen shows them again. */
    @Test
    public void clearedLockRecordsStayCleared() throws Exception {
        // A record for the lock is put in the cloud first, so the log shows one entry on the first
        // visit. The uid is sent as its decimal string, because int concatenation formats in base
        // ten.
        CloudServer.state().addSensorWarning("" + 0x3A1B01, "密码开门", "3.3");
        row("智能门锁").findViewById(R.id.device_root).performClick();
        // The lock screen is held in an ActivityController so the test can pause and stop it
        // before each log visit and restart and resume it afterwards, as a user leaving and
        // returning would.
        ActivityController<DoorLockActivity_> lock = Robolectric.buildActivity(DoorLockActivity_.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The first pass expects 1 record and clears it. The second pass, after the lock screen
        // has restarted, expects 0, so coming back must not reload the cleared record. The
        // one-second sleep before each idle lets the screen's load finish.
        for (int records : new int[] { 1, 0 }) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            lock.get().findViewById(R.id.more).performClick();
            lock.pause().stop();
            DoorLockLogActivity_ log = follow(lock.get(), DoorLockLogActivity_.class);
            ListView lv = log.findViewById(R.id.listView);
            assertEquals(records, lv.getAdapter().getCount());
            log.findViewById(R.id.clean).performClick();
            waitFor(() -> lv.getAdapter().getCount() == 0);
            log.finish();
            lock.restart().resume();
        }
    }

    /** A tripped door sensor's row opens its screen: open, the record the gateway uploaded, battery; cleared. */
    @Test
    public void trippedSensorShowsItsRecordsAndBattery() throws Exception {
        // row is called first only to wait until the sensor is listed, before it is tripped.
        row("大门门磁");
        Serial.tripSensor("大门门磁");
        // the gateway uploads the alarm record
        CloudServer.state().addSensorWarning("" + 0x3A1701, "门磁打开", "3.3");
        // row is looked up again on every poll, because the list may rebind its views as the state
        // arrives.
        waitFor(() -> "门磁开".contentEquals(((TextView) row("大门门磁").findViewById(R.id.tv_device_state)).getText()));
        row("大门门磁").findViewById(R.id.device_root).performClick();
        SensorMsgActivity_ sensor = follow(main, SensorMsgActivity_.class);
        assertEquals("门磁开", ((TextView) sensor.findViewById(R.id.tv_state_value)).getText().toString());
        ListView log = sensor.findViewById(R.id.listView);
        waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
        TextView msg = log.getAdapter().getView(0, null, log).findViewById(R.id.tv_msg);
        assertEquals("门磁打开", msg.getText().toString());
        // The record's 3.3 shows as 100% here, and the thermometer's 1.65 shows as 50%, so in
        // these two cases the value is shown as a share of 3.3.
        assertEquals("100%", ((TextView) sensor.findViewById(R.id.electricity_number)).getText().toString());
        sensor.findViewById(R.id.btn_clean_log).performClick();
        waitFor(() -> log.getAdapter().getCount() == 0);
    }

    /** The thermometer's row opens its screen with its name and the battery the cloud reports. */
    @Test
    public void thermometerShowsItsBattery() throws Exception {
        // The cloud record carries 1.65 as the battery value, shown as 50% only after the screen
        // has read it, hence the final wait.
        CloudServer.state().addSensorWarning("" + 0x3A1901, "温度过高", "1.65");
        row("温湿度传感器").findViewById(R.id.device_root).performClick();
        SensorThermostatMsgActivity_ t = follow(main, SensorThermostatMsgActivity_.class);
        assertEquals("温湿度传感器", ((TextView) t.findViewById(R.id.tv_title)).getText().toString());
        // Temperature and humidity appear as 25° and 55% on the screen, and the row combines them
        // into one line.
        assertEquals("25°", ((TextView) t.findViewById(R.id.tv_temperature_state_value)).getText().toString());
        assertEquals("55%", ((TextView) t.findViewById(R.id.tv_humidity_state_value)).getText().toString());
        assertEquals("温度:  25°  湿度:  55%", ((TextView) row("温湿度传感器").findViewById(R.id.tv_device_state)).getText().toString());
        TextView battery = t.findViewById(R.id.electricity_number);
        waitFor(() -> "50%".contentEquals(battery.getText()));
    }
}
