package com.brilevan.ucanwell.zigbee.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.eltezo.zllctl.Serial;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ZONE-1: the safe-zone list is built from the gateway's zone broadcasts, one row per zone. */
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
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
    }
}
