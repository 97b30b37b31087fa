/*
 * Drives the Room tab of a signed-in main screen inherited from GatewayMainBase, with one broker
 * running for the whole class. Each test reaches the tab through roomTab and acts on its rows with
 * touches and clicks. It then checks the outcome in three places: the inherited states list of
 * switch intents, the gateway's room names from gatewayRooms, and the views. A screen started from
 * a row is picked up with follow. A result from a child screen is handed back by hand with
 * receiveResult, because Robolectric does not deliver activity results on its own.
 */
package com.brilevan.ucanwell.zigbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradavan.dtcloud.DeviceManager;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.start.AppDriver;
import com.brilevan.ucanwell.start.LocalBroker;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.zigbee.activity.RoomAddSingleProductActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity;
import com.brilevan.ucanwell.zigbee.activity.RoomPictureActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomSingleProductSettingActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomEditActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomSettingActivity_;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cloudstub.CloudServer;
import standin.wifiplug.SimulatedSmartPlug;

/** Room tab: gateway rooms and single-product rooms, from a signed-in Main. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest extends GatewayMainBase {

    /**
     * The broker is started once before any test and stopped after the last. The single-product
     * test's simulated devices connect to it at the address read from the dtcloud.mqtt_broker
     * system property.
     */
    @BeforeClass
    public static void startBroker() throws Exception {
        LocalBroker.start();
    }

    @AfterClass
    public static void stopBroker() {
        LocalBroker.stop();
    }

    private RecyclerView roomTab() throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Selecting tab 0 only takes effect once the main looper runs. The wait then needs both
        // items in the adapter and at least one laid-out child, so callers can use getChildAt(0)
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(R.id.rv_room);
        waitFor(() -> rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0);
        return rv;
    }

    /** The Room tab lists the gateway's rooms, the name without its picture number. */
    @Test
    public void roomTabListsGatewayRooms() throws Exception {
        RecyclerView rv = roomTab();
        assertEquals(1, rv.getAdapter().getItemCount());
        // The gateway keeps this room under a name with a #-number suffix; the rename test later
        // reads it as 大客厅#1. The row shows only the bare name.
        assertEquals("客厅", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_room_name)).getText().toString());
        // The empty view stays hidden while the list has a row; the delete test checks the
        // opposite.
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
    }

    /** A room's "all on" switches its members on at the gateway. */
    @Test
    public void roomAllOnSwitchesItsDevices() throws Exception {
        RecyclerView rv = roomTab();
        // The second argument sets how long the touch is held: 50 acts as a tap here, and 1000
        // acts as a long press in the delete tests.
        touch(rv.getChildAt(0).findViewById(R.id.tv_all_on), 50);
        // waitFor keeps the looper running until the gateway's first state intent has been
        // collected, so states.get(0) is never read from an empty list.
        waitFor(() -> !states.isEmpty());
        // 0x3A1301 is the uid that the home list's 智能插座 toggle switches. It is this room's only
        // member, so all on yields a state 1 intent for it.
        assertEquals(0x3A1301, states.get(0).getIntExtra("extra_device_uid", 0));
        assertEquals(1, states.get(0).getIntExtra("extra_device_state", -1));
    }

    /** Long press, confirm: the room is deleted at the gateway and leaves the list. */
    @Test
    public void longPressDeletesTheRoom() throws Exception {
        RecyclerView rv = roomTab();
        // Confirming the long-press dialog sends the delete, and idling lets the reply update the
        // adapter. The gateway, the adapter and the empty view must then all agree that the room
        // is gone.
        touch(rv.getChildAt(0), 1000);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gatewayRooms().isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
    }

    /** + opens the add screen with the devices in no room; saving makes the room at the gateway. */
    @Test
    public void addRoomWithAFreeDevice() throws Exception {
        // roomTab is called only to wait for the tab to load; its return value is not needed.
        roomTab();
        main.findViewById(R.id.ivAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // follow turns the activity that main just started into a running RoomAddActivity_.
        RoomAddActivity_ add = follow(main, RoomAddActivity_.class);
        ListView lv = add.findViewById(R.id.lv_device);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        ((EditText) add.findViewById(R.id.et_room_name)).setText("书房");
        // Each item's view is built from the adapter with getView, so every device is checked even
        // if the ListView never laid it out. The plug must not be offered because it already sits
        // in 客厅, and the 客厅灯 row is kept for ticking.
        View row = null;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            String name = ((TextView) v.findViewById(R.id.device_tv)).getText().toString();
            assertTrue("the plug is in a room already", !"智能插座".equals(name));
            if ("客厅灯".equals(name)) {
                row = v;
            }
        }
        row.findViewById(R.id.add_to_room_check).performClick();
        // tv_right saves the room, and the screen finishing marks the end of the save. The gateway
        // must then hold two rooms, the new one stored as 书房#0, since no picture was picked on
        // this path.
        add.findViewById(R.id.tv_right).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(2, gatewayRooms().size());
        assertTrue(gatewayRooms().contains("书房#0"));
    }

    /** A tapped room opens its settings with its members; "all off" switches them off. */
    @Test
    public void openRoomShowsMembersAndSwitchesThemOff() throws Exception {
        RecyclerView rv = roomTab();
        // A short touch opens the room's settings instead of the long-press delete dialog.
        touch(rv.getChildAt(0), 50);
        RoomSettingActivity_ room = follow(main, RoomSettingActivity_.class);
        assertEquals("客厅", ((TextView) room.findViewById(R.id.tv_title)).getText().toString());
        ListView lv = room.findViewById(R.id.lv_device);
        // The settings list holds the room's single member, uid 0x3A1301.
        assertEquals(1, lv.getAdapter().getCount());
        room.findViewById(R.id.btn_all_off).performClick();
        waitFor(() -> !states.isEmpty());
        assertEquals(0x3A1301, states.get(0).getIntExtra("extra_device_uid", 0));
        assertEquals(0, states.get(0).getIntExtra("extra_device_state", -1));
        // a member's toggle, tapped twice: on, then off, at the gateway and on the screen
        for (int state : new int[] { 1, 0 }) {
            states.clear();
            lv.getChildAt(0).findViewById(R.id.toggle).performClick();
            waitFor(() -> !states.isEmpty());
            assertEquals(state, states.get(0).getIntExtra("extra_device_state", -1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state == 1, ((CheckedTextView) lv.getChildAt(0).findViewById(R.id.toggle)).isChecked());
        }
    }

    /** Edit from the room's settings: the new name goes to the gateway and back to the settings. */
    @Test
    public void editRoomRenamesItAtTheGateway() throws Exception {
        RecyclerView rv = roomTab();
        touch(rv.getChildAt(0), 50);
        RoomSettingActivity_ room = follow(main, RoomSettingActivity_.class);
        room.findViewById(R.id.tv_edit).performClick();
        // The editor is started by room, not main, so its intent comes from room's shadow. It is
        // built from that intent so it receives the room's extras, such as the current name.
        Intent edit = shadowOf(room).getNextStartedActivity();
        assertEquals(RoomEditActivity_.class.getName(), edit.getComponent().getClassName());
        RoomEditActivity_ editor = Robolectric.buildActivity(RoomEditActivity_.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.et_room_name);
        assertEquals("客厅", name.getText().toString());
        name.setText("大客厅");
        editor.findViewById(R.id.tv_save).performClick();
        // After the save, the gateway holds one room renamed to 大客厅 with its #1 suffix kept. The
        // settings title changes only after the editor's result is fed back to room.
        waitFor(editor::isFinishing);
        assertEquals("[大客厅#1]", gatewayRooms().toString());
        shadowOf(room).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("大客厅", ((TextView) room.findViewById(R.id.tv_title)).getText().toString());
    }

    /**
     * Under 单品, + makes a room of two bound devices with a picture; the tab
     * shown again lists it; the room opens with them; renamed, its screen shows the new name and it keeps its
     * picture; all on / all off switch its lamp (K-text) and plug (type 15 frames), online through the broker;
     * long press deletes it.
     */
    @Test
    public void singleProductRoomFromABoundDevice() throws Exception {
        // Two devices are bound to the signed-in user one after the other, ACCF23000B01 named 台灯
        // and then ACCF23000B02 named 床头插座. bound is a one-element array because a lambda can only
        // change state through a captured effectively-final holder.
        UserTable user = MyApp.getInstance().getCurrentUser();
        final boolean[] bound = new boolean[1];
        PostDeviceBinding bind = new PostDeviceBinding(user.getUid(), user.getToken(), "1102", "ACCF23000B01", "台灯", "1");
        bind.setListener(response -> bound[0] = true);
        bind.execute();
        waitFor(() -> bound[0]);
        // The flag is reset so the second wait really waits for the second bind.
        bound[0] = false;
        bind = new PostDeviceBinding(user.getUid(), user.getToken(), "1101", "ACCF23000B02", "床头插座", "1");
        bind.setListener(response -> bound[0] = true);
        bind.execute();
        waitFor(() -> bound[0]);
        // the lamp is away from the phone's LAN, online through the broker; the device list, pulled, shows it
        CloudServer.state().setDeviceStatus("ACCF23000B01", 1, 0);
        // Each device is marked online in the cloud state and then connects to the broker with the
        // same type string it was bound with, 1102 for the lamp and 1101 for the plug.
        SimulatedSmartPlug lamp = new SimulatedSmartPlug("ACCF23000B01", 1102);
        lamp.connectBroker(System.getProperty("dtcloud.mqtt_broker"));
        CloudServer.state().setDeviceStatus("ACCF23000B02", 1, 0);
        SimulatedSmartPlug plug = new SimulatedSmartPlug("ACCF23000B02", 1101);
        plug.connectBroker(System.getProperty("dtcloud.mqtt_broker"));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection and onRefresh is called directly to pull the device list without a gesture.
        // The wait ends when DeviceManager holds a state for both ids.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(main.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        waitFor(() -> DeviceManager.getDevicesState("ACCF23000B01") != null && DeviceManager.getDevicesState("ACCF23000B02") != null);
        roomTab();
        // single_product_rb switches the Room tab to its single-product list, so + now opens
        // RoomAddSingleProductActivity_.
        main.findViewById(R.id.single_product_rb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ivAdd).performClick();
        RoomAddSingleProductActivity_ add = follow(main, RoomAddSingleProductActivity_.class);
        ListView lv = add.findViewById(R.id.lv_device);
        // Both bound devices must be offered before any is picked.
        waitFor(() -> lv.getAdapter().getCount() == 2);
        ((EditText) add.findViewById(R.id.et_room_name)).setText("卧室");
        // The picture screen is followed from add. Choosing iv_kitchen and returning its result
        // makes it the room's image, which a later check expects to be RoomAddActivity.roomImg[3].
        add.findViewById(R.id.iv_add_image).performClick();
        RoomPictureActivity_ picture = follow(add, RoomPictureActivity_.class);
        picture.findViewById(R.id.iv_kitchen).performClick();
        shadowOf(add).receiveResult(picture.getIntent(), Activity.RESULT_OK, shadowOf(picture).getResultIntent());
        // Clicking positions 0 and 1 selects both devices for the room.
        shadowOf(lv).performItemClick(0);
        shadowOf(lv).performItemClick(1);
        add.findViewById(R.id.tv_right).performClick();
        waitFor(add::isFinishing);

        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Leaving the tab and coming back makes the Room tab reload. The wait requires exactly one
        // item and one child, the new room.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rooms = main.findViewById(R.id.rv_room);
        waitFor(() -> rooms.getAdapter().getItemCount() == 1 && rooms.getChildCount() == 1);
        assertEquals("卧室", ((TextView) rooms.getChildAt(0).findViewById(R.id.tv_room_name)).getText().toString());

        touch(rooms.getChildAt(0), 50);
        RoomSingleProductSettingActivity_ room = follow(main, RoomSingleProductSettingActivity_.class);
        assertEquals("卧室", ((TextView) room.findViewById(R.id.tv_title)).getText().toString());
        ListView members = room.findViewById(R.id.lv_device);
        // The member list fills after the settings screen is up, hence the wait for both devices.
        waitFor(() -> members.getAdapter().getCount() == 2);
        room.findViewById(R.id.tv_edit).performClick();
        // Editing reuses RoomAddSingleProductActivity_ started from room; its result is passed
        // back to room by hand so the title updates.
        RoomAddSingleProductActivity_ edit = follow(room, RoomAddSingleProductActivity_.class);
        ((EditText) edit.findViewById(R.id.et_room_name)).setText("主卧");
        edit.findViewById(R.id.tv_right).performClick();
        waitFor(edit::isFinishing);
        shadowOf(room).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("主卧", ((TextView) room.findViewById(R.id.tv_title)).getText().toString());
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // The tab is reloaded again so the row is rebuilt from the stored room after the rename.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView edited = main.findViewById(R.id.rv_room);
        waitFor(() -> edited.getChildCount() == 1);
        // The row's background must come from roomImg[3], the kitchen image chosen earlier, so the
        // rename did not reset the picture.
        assertEquals(RoomAddActivity.roomImg[3], shadowOf(edited.getChildAt(0).findViewById(R.id.container_room).getBackground()).getCreatedFromResId());
        touch(edited.getChildAt(0).findViewById(R.id.tv_all_on), 50);
        AppDriver phone = new AppDriver(); // runs the service the commands go through
        // Each poll settles the AppDriver so the queued commands pass through its service before
        // the simulated lamp and plug are read; both must report on.
        waitFor(() -> {
            phone.settle();
            return lamp.isSwitchOn() && plug.isSwitchOn();
        });
        // 全关 sends only to what the app has seen on
        waitFor(() -> DeviceInfoManager.getInstance().getDeviceInfo("ACCF23000B01").getSwitchState() == 1
                && DeviceInfoManager.getInstance().getDeviceInfo("ACCF23000B02").getSwitchState() == 1);
        // If all off were pressed before both devices read switch state 1 in DeviceInfoManager,
        // nothing would be sent to them and the wait below would not end.
        touch(edited.getChildAt(0).findViewById(R.id.tv_all_off), 50);
        waitFor(() -> {
            phone.settle();
            return !lamp.isSwitchOn() && !plug.isSwitchOn();
        });
        lamp.stop();
        plug.stop();

        // With the devices stopped, a long press and OK on the confirm dialog delete the room; the
        // wait ends when the adapter is empty.
        touch(edited.getChildAt(0), 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> edited.getAdapter().getItemCount() == 0);
    }
}
