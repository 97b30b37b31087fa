package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskDeviceAction;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Triggers (TRIG) and safe zones (ZONE). */
@RunWith(RobolectricTestRunner.class)
public class TriggerZoneJobsTest {

    /** TRIG-1: Discovery > Triggers lists the sensors with the number of gateway triggers each has. */
    @Test
    public void sensorsShowTheirTriggerCounts() throws Exception {
        Serial serial = MyApp.getInstance().getSerial();
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        // the sensor rows the device list keeps (controlType 2: a sensor)
        for (int uid : new int[] {0x3A1701, 0x3A1801}) {
            Device sensor = new Device();
            sensor.deviceUId = uid;
            sensor.deviceId = 0x0402;
            sensor.controlType = 2;
            sensor.deviceName = uid == 0x3A1701 ? "大门门磁" : "客厅人体感应";
            sensor.save();
        }
        for (String name : new String[] {"开门报警", "开门开灯"}) {
            TaskDeviceAction action = new TaskDeviceAction();
            action.setuId(0x3A1701);
            action.setDeviceId((short) 0x0402);
            action.setCondition1((byte) 1);
            action.setData1((byte) 1);
            serial.addDeviceTask(name, action, (short) 1, (byte) 1, 1);
        }

        TriggerSettingActivity_ screen = Robolectric.buildActivity(TriggerSettingActivity_.class).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_devices);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 800);

        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("大门门磁", ((TextView) rv.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) rv.getChildAt(0).findViewById(R.id.number)).getText().toString());
        assertEquals("0", ((TextView) rv.getChildAt(1).findViewById(R.id.number)).getText().toString());
    }
}
