/*
 * Checks that a TV remote key with no learned code shows a toast and sends nothing through the
 * blaster. Before each test, the serial link is connected and a receiver copies every discovered
 * DeviceInfo into DeviceStateManager by uid; getDevices followed by an idle fills that map. Next,
 * the blaster becomes the current zigbee device, and ETGlobal.mCurrentDevice is set to a TV whose
 * only learned key is 8203. Both are set before the activity is built.
 */
package com.brilevan.ucanwell.zigbee.ir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETKey;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The key lookup a remote screen does before it sends through the IR blaster. */
@RunWith(RobolectricTestRunner.class)
public class IrRemoteKeyTest {

    /**
     * Bytes stored as the value of the only learned key.
     */
    private static final byte[] POWER = {0x01, 0x23, 0x45, 0x67};
    private Serial serial;
    private IRTvDeviceActivity screen;

    @Before
    public void openTvRemote() {
        MyApp app = MyApp.getInstance();
        serial = app.getSerial();
        // Connected first so that getDevices below has a link to query.
        serial.connectLANZll();
        // The home screen keeps the devices the gateway reports in DeviceStateManager.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                DeviceInfo d = (DeviceInfo) i.getSerializableExtra("extra_device_info");
                // Keyed by the uid as a decimal string, which is what concatenating with an empty
                // string gives.
                DeviceStateManager.getInstance().getDeviceInfoMap().put("" + d.getUId(), d);
            }
        }, new IntentFilter("com.sjg.zhijz.device_discover"));
        serial.getDevices();
        // Idling delivers the discovery broadcasts before the screen is built.
        shadowOf(Looper.getMainLooper()).idle();

        Device blaster = new Device();
        blaster.deviceUId = 0x3A1D01;
        blaster.deviceName = "红外转发器";
        app.setCurrentZigbeeDevice(blaster);
        ETDevice tv = new ETDevice();
        tv.SetDeviceType(0x02000007);
        tv.SetDeviceName("电视");
        ETKey power = new ETKey();
        power.SetKey(8203);
        power.SetKeyValue(POWER);
        tv.AddKey(power);
        // Set before the activity is built, so the device is in place when setup runs.
        ETGlobal.mCurrentDevice = tv;
        screen = Robolectric.buildActivity(IRTvDeviceActivity.class).setup().get();
    }

    @Test
    public void unlearnedKeyShowsItsToastAndSendsNothing() {
        // Only key 8203 was added to the device, so the menu key finds no learned value.
        screen.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好像没有学习这个按键！", ShadowToast.getTextOfLatestToast());
        // An unlearned key must not produce any frame.
        assertEquals(0, serial.getTransmissions().size());
    }
}
