/*
 * Base class for gateway tests. Before each test it starts the local cloud server and signs in
 * with AppDriver. It connects the gateway client MyApp holds and gives it one room with one plug.
 * It stores the gateway login both in MyApp's static fields and in the preferences, where the
 * splash leaves it, then starts MainActivity_. A receiver registered in setup collects
 * device-state broadcasts into states. states is cleared after Main's first idle, so tests see
 * only later reports. Helpers wait on a condition while running the main looper, touch views with
 * real motion events, follow started activities, and list the gateway's rooms from its group
 * broadcasts.
 */
package com.brilevan.ucanwell.zigbee;

import com.brilevan.ucanwell.start.AppDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;



import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;


import com.brilevan.ucanwell.ui.MainActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomEditActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomSettingActivity_;
import com.brilevan.ucanwell.zigbee.fragment.RoomFragmentSmartGateway;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudServer;

/** Signed in with the experience account (cloud stand-in), the gateway logged in as the splash leaves it, Main up. */
public abstract class GatewayMainBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver set up in signedInMain, and emptied once Main's startup work has run.
     */
    protected final List<Intent> states = new ArrayList<>();
    protected Serial serial;
    protected FragmentActivity main;

    @Before
    public void signedInMain() throws Exception {
        CloudServer.start(0);
        new AppDriver().signIn("88888888", "88888888");
        // the gateway already holds one room: the living room (picture 1) with the plug in it
        serial = MyApp.getInstance().getSerial();
        // Connected before the group and the device are added.
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        serial.addGroup("客厅#1");
        DeviceInfo plug = new DeviceInfo();
        plug.setUId(0x3A1301);
        GroupInfo room = new GroupInfo();
        room.setGroupName("客厅#1");
        // The device goes into the room through a GroupInfo that carries only the room's name.
        serial.addDeviceToGroup(plug, room);
        // Registered on the application, not on an activity, so it keeps receiving for the whole
        // test, whichever screen is open.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter("com.sjg.zhijz.device_state"));

        // as the splash leaves it after its gateway login
        MyApp.gatewayUser = Serial.gatewayUser;
        MyApp.gatewayPwd = Serial.gatewayPassword;
        DHomePrefs_ prefs = new DHomePrefs_(app);
        prefs.gatewayUser().put(Serial.gatewayUser);
        prefs.gatewayPassword().put(Serial.gatewayPassword);
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the reports from Main's startup that the idle above let through, so states starts
        // empty for the test.
        states.clear();
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    /**
     * Unlike a standard supplier, ok may throw any exception, so checks can call code that throws
     * checked exceptions.
     */
    protected interface Cond {
        boolean ok() throws Exception;
    }

    /** Lets the gateway's and the network's threads answer until c holds; fails, naming what was awaited, if it never does. */
    protected static void waitFor(String what, Cond c) throws Exception {
        // Each round sleeps 30 ms so other threads can work, then advances the main looper 30 ms
        // so posted and delayed tasks run.
        AppDriver.await(what, c::ok, () -> {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        });
    }

    protected static void waitFor(Cond c) throws Exception {
        // Without a name, a failure can only say that a condition was awaited.
        waitFor("the condition the calling line of the test awaits", c);
    }

    /** A touch on the view, held for holdMs (a long press when longer than the long-press time). */
    protected static void touch(View v, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of the view in window coordinates. A 100×40 view at (10,20) gives x=60, y=40.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        // Sent through the root view, so the view hierarchy routes the event to v by position, as
        // it would a finger.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by holdMs lets any long-press check posted on the down event run
        // while the touch is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event keeps t as its down time and has t + holdMs as its event time.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or long-click work posted when the touch is released.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        // The started intent is looked for on the application first and then on the given
        // activity. If neither has one, the assertion fails.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The next activity is built from the very intent that was started, so it receives its
        // extras.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    protected List<String> gatewayRooms() {
        final List<String> names = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each discovered group arrives as its own broadcast, carrying a GroupInfo under
                // extra_group_info.
                names.add(((GroupInfo) intent.getSerializableExtra("extra_group_info")).getGroupName());
            }
        };
        app.registerReceiver(r, new IntentFilter("com.sjg.zhijz.group_discover"));
        serial.getGroups();
        // Only rooms broadcast before the main looper goes idle are collected, because the
        // receiver is removed right after.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(r);
        return names;
    }
}
