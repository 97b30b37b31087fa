package com.brilevan.ucanwell.zigbee.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETInfo;
import com.eltezo.ir.bean.ETPage;
import com.eltezo.zllctl.DeviceInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IR jobs started as the app starts them, through the real screens and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IrJobsTest {

    private static final int BLASTER = 0x3A1D01;

    /** Opens the remotes of the simulated gateway's IR blaster as the home list does. */
    private MyApp openBlaster() {
        MyApp app = MyApp.getInstance();
        app.getSerial().connectLANZll();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                DeviceInfo d = (DeviceInfo) i.getSerializableExtra("extra_device_info");
                if (d.getUId() == BLASTER) {
                    MyApp.mCurrentDeviceInfo = d;
                }
            }
        }, new IntentFilter("com.sjg.zhijz.device_discover"));
        app.getSerial().getDevices();
        shadowOf(Looper.getMainLooper()).idle();
        Device blaster = new Device();
        blaster.deviceUId = BLASTER;
        blaster.deviceName = "红外转发器";
        app.setCurrentZigbeeDevice(blaster);
        return app;
    }

    @Test
    public void aNewBlasterGetsItsOwnGroupAsTheCurrentOne() throws Exception {
        MyApp app = openBlaster();
        ETPage saved = new ETPage(app, new ETInfo(), app.getFilesDir().getPath() + File.separator + "xml.db");
        ETGroup other = new ETGroup();
        other.SetGroupName("卧室转发器");
        other.SetUid(0x3A0001);
        saved.AddGroup(other);
        saved.save();
        ETGlobal.mPage = null;
        ETGlobal.mCurrentGroup = null;

        Robolectric.buildActivity(IRDeviceListActivity.class, new Intent(app, IRDeviceListActivity.class)).setup();
        for (int i = 0; i < 100 && ETGlobal.mCurrentGroup == null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ETGlobal.mPage.GetGroupList().size());
        assertEquals(BLASTER, ETGlobal.mPage.GetGroup(ETGlobal.mCurrentGroupIndex).GetUid());
    }

    @Test
    public void aLearnedTvKeyIsStoredAndItsTestOpens() {
        MyApp app = openBlaster();
        ETGlobal.mCurrentGroup = new ETGroup();
        ETGlobal.mCurrentDevice = null;
        IRStudyTvDeviceActivity screen = Robolectric.buildActivity(IRStudyTvDeviceActivity_.class,
                new Intent(app, IRStudyTvDeviceActivity_.class)).setup().get();

        screen.findViewById(R.id.power).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IrStudyTestActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(8203, next.getIntExtra("key", 0));
        assertTrue(ETGlobal.mCurrentDevice.Found(8203).GetKeyValue().length > 0);
    }
}
