/*
 * Saves a plug timer through the add-timer screen and reads it back from the gateway. The test
 * connects the serial link, opens the screen with the device as an extra, sets the wheels to
 * 07:45, unticks one weekday and ticks the power box, then saves. Asking the serial link for its
 * timers makes it broadcast each one on the timer_get action. A receiver collects those broadcasts
 * once the main looper is idled.
 */
package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import antistatic.spinnerwheel.AbstractWheel;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device timer is built from the hour and minute wheels and the chosen weekdays. */
@RunWith(RobolectricTestRunner.class)
public class TimerAddActivityTest {

    @Test
    public void savedTimerTakesWheelTimeAndDayMask() {
        Context app = RuntimeEnvironment.getApplication();
        Serial serial = MyApp.getInstance().getSerial();
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        DeviceInfo plug = new DeviceInfo();
        plug.setUId(0x3A1301);

        Intent intent = new Intent(app, TimerAddActivity_.class).putExtra(TimerAddActivity.KEY_DEVICE, plug);
        // setup() takes the activity through create, start and resume, so its views and wheels
        // exist before they are set.
        TimerAddActivity_ activity = Robolectric.buildActivity(TimerAddActivity_.class, intent).setup().get();
        ((AbstractWheel) activity.findViewById(R.id.wv_hour)).setCurrentItem(7);
        ((AbstractWheel) activity.findViewById(R.id.wv_min)).setCurrentItem(45);
        // all seven days start chosen: taking off Monday leaves 127 - 1
        activity.findViewById(R.id.include_zero).performClick();
        activity.findViewById(R.id.cb_power).performClick();
        activity.findViewById(R.id.tv_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        final List<Intent> timers = new ArrayList<>();
        // The receiver is registered before getTimers, so no timer broadcast goes unheard.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                timers.add(i);
            }
        }, new IntentFilter("com.sjg.zhijz.timer_get"));
        serial.getTimers();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, timers.size());
        Intent t = timers.get(0);
        assertEquals(0x3A1301, t.getIntExtra("extra_device_uid", 0));
        assertEquals(7, t.getByteExtra("extra_timer_h", (byte) -1));
        assertEquals(45, t.getByteExtra("extra_timer_m", (byte) -1));
        // The work-mode byte carries the weekday mask: 126 is 0b1111110, every day but the one in
        // bit 0.
        assertEquals(126, t.getByteExtra("extra_timer_work_mode", (byte) -1));
        // Ticking cb_power is what the test ties to a saved data1 of 1.
        assertEquals(1, t.getIntExtra("extra_timer_data1", -1));
    }
}
