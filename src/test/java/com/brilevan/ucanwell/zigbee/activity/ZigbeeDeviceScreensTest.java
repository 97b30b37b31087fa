/*
 * Checks three device screens one at a time: the bit test that decides a sensor's alarm, the join
 * screen that lists and stores a device joining the gateway, and the room picture picker's result.
 * The join test connects the serial link first. It then waits through AppDriver while the screen's
 * countdown runs down on the main looper clock.
 */
package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.Serial;

import com.brilevan.ucanwell.start.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class ZigbeeDeviceScreensTest {

    /** A sensor is in alarm when bit 0 or bit 1 of its data is set, whatever the higher bits hold. */
    @Test
    public void sensorAlarmIsBitZeroOrOne() {
        assertEquals(0, SensorMsgActivity.getSensorAlarm(0));
        assertEquals(1, SensorMsgActivity.getSensorAlarm(1));
        assertEquals(1, SensorMsgActivity.getSensorAlarm(2));
        // 4 sets only bit 2, so it counts as no alarm.
        assertEquals(0, SensorMsgActivity.getSensorAlarm(4));
    }

    /** The screen opens the gateway for joining and lists and saves the device that joins. */
    @Test
    public void allowTheNetListsAndSavesTheJoinedDevice() throws Exception {
        Serial serial = MyApp.getInstance().getSerial();
        // connectRemoteZll returns 1 here, which the test requires before the screen opens the
        // network for joining.
        assertEquals(1, serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword));

        Activity activity = Robolectric.buildActivity(AllowTheNetActivity.class).setup().get();
        ListView lv = activity.findViewById(R.id.lv);
        // The joined device shows up later, so the test polls the adapter with AppDriver's idle
        // step.
        AppDriver.await("the joined device listed", () -> lv.getAdapter().getCount() > 0, AppDriver.IDLE);

        assertEquals(1, lv.getAdapter().getCount());
        TextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_devicename);
        assertEquals("新插座", name.getText().toString());
        // The joined device is also stored under its uid 0x3A2001 with the same name.
        Device saved = Device.getDeviceByDeviceUId(0x3A2001);
        assertNotNull(saved);
        assertEquals("新插座", saved.deviceName);
        // the countdown, run out, hides itself and leaves the back button and the joined device
        TextView time = activity.findViewById(R.id.tv_time);
        // Each poll runs the main looper one second ahead, stepping the countdown until it shows
        // 0s.
        AppDriver.await("the countdown at 0s", () -> "0s".contentEquals(time.getText()),
                () -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)));
        assertEquals(View.GONE, activity.findViewById(R.id.rl).getVisibility());
        assertTrue(lv.isShown() && activity.findViewById(R.id.iv_back).isShown());
    }

    /** A tapped tile is returned as its index in the room picture order. */
    @Test
    public void roomPictureReturnsTheTappedTile() {
        ActivityController<RoomPictureActivity_> c = Robolectric.buildActivity(RoomPictureActivity_.class,
                new Intent(MyApp.getInstance(), RoomPictureActivity_.class)).setup();
        c.get().findViewById(R.id.iv_kitchen).performClick();

        ShadowActivity shadow = shadowOf(c.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Index 3 is the kitchen tile's place in the room picture order.
        assertEquals(3, shadow.getResultIntent().getIntExtra("room_img_no", -1));
    }
}
