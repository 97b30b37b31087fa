/*
 * Drives the safe-zone list screen under Robolectric against the gateway reached through the app's
 * Serial. Two zones are created on the gateway, the screen is opened and then paused and resumed,
 * and the test checks the rows, the arm-all button and swipe-to-delete. The gateway's state is
 * read back through zones(), which collects zone broadcasts, and withText finds the delete button
 * once the swipe has shown it. The main looper is idled after each step because broadcasts and
 * posted UI work only run when it is idled.
 */
package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.bean.SafeZoneBean;
import com.eltezo.zllctl.Serial;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The safe-zone list is built from the gateway's zone broadcasts, one row per zone; arm all, delete. */
@RunWith(RobolectricTestRunner.class)
public class SafeZoneListActivityTest {

    @Test
    public void listHoldsEachGatewayZoneOnceAcrossReloads() {
        Serial serial = MyApp.getInstance().getSerial();
        serial.connectRemoteZll(Serial.gatewayUser, Serial.gatewayPassword);
        serial.createZONE("客厅".getBytes(StandardCharsets.UTF_8), (byte) 1, null);
        serial.createZONE("卧室".getBytes(StandardCharsets.UTF_8), (byte) 1, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SafeZoneListActivity_.class);
        ActivityController<SafeZoneListActivity_> controller =
                Robolectric.buildActivity(SafeZoneListActivity_.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // back from another screen: onResume asks the gateway again
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        SafeZoneListActivity_ activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Two rows after a second load mean the reload replaced the rows instead of appending to
        // them; appended rows would give 4.
        assertEquals(2, list.getAdapter().getItemCount());
        // With zones present, the content area is shown and the empty-list hint is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        // 全部布防 on a list of disarmed zones arms every zone
        activity.findViewById(R.id.iv_open_or_close_safe).performClick();
        // The values are the isdefense bytes from the gateway's broadcasts, so 1 for both names
        // means both zones were armed on the gateway, not just on screen.
        Map<String, Byte> zones = zones(serial);
        assertEquals(Byte.valueOf((byte) 1), zones.get("客厅"));
        assertEquals(Byte.valueOf((byte) 1), zones.get("卧室"));

        // a swipe on the first row shows 删除, a tap on it deletes the zone
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        View row = list.getChildAt(0);
        // The name is read before the delete so the test can check which zone left the gateway.
        String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x=500 to x=100 in two moves over 150 ms, at the row's vertical
        // centre so every event lands on the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // isShown inside withText means only a delete button that is actually visible after the
        // swipe can match.
        withText(row, activity.getString(R.string.delete)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The second zone still exists, and the zone whose name was read before the swipe is the
        // one that was removed.
        assertEquals(1, zones(serial).size());
        assertEquals(false, zones(serial).containsKey(name));
    }

    /** The gateway's zones: name -> armed. */
    private static Map<String, Byte> zones(Serial serial) {
        // Keyed by zone name, so two zones with the same name would collapse into one entry
        // holding the last broadcast's value.
        final Map<String, Byte> zones = new HashMap<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                SafeZoneBean z = (SafeZoneBean) i.getSerializableExtra("extra_safe_zone_bean");
                zones.put(z.zoneName, z.isdefense);
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(r, new IntentFilter("action_safe_zone_get"));
        // Each zone is expected as its own broadcast; idling delivers them all before the receiver
        // is unregistered, and without the idle the map would come back empty.
        serial.getZONEInfos();
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(r);
        return zones;
    }

    /**
     * Depth-first search that returns the first shown TextView in child order whose text equals
     * the given text, or null if there is none. isShown requires the view and all its ancestors to
     * be visible.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations and
        // falls through to null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
