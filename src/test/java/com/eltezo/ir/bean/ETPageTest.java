package com.eltezo.ir.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltezo.ir.etclass.AIR;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ETPageTest {

    @Test
    public void savedPageLoadsBackIntoANewPage() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xml.db").getPath();
        ETPage page = new ETPage(RuntimeEnvironment.getApplication(), new ETInfo(), path);
        ETGroup group = new ETGroup();
        group.SetGroupName("客厅");
        group.SetUid(513);
        ETAirDevice air = new ETAirDevice(new AIR());
        air.SetDeviceName("空调");
        air.SetDeviceType(33554433);
        air.SetCodeGroupIndex(2);
        ETDevice tv = new ETDevice();
        tv.SetDeviceName("电视");
        ETKey key = new ETKey();
        key.SetKey(8197);
        key.SetKeyName("音量+");
        key.SetKeyValue(new byte[] { 0x12, (byte) 0xAB });
        key.SetUse();
        tv.AddKey(key);
        group.AddDevice(air);
        group.AddDevice(tv);
        page.AddGroup(group);
        page.save();

        ETPage loaded = new ETPage(RuntimeEnvironment.getApplication(), new ETInfo(), path);
        loaded.load();

        ETGroup g = loaded.GetGroup(0);
        assertEquals("客厅", g.GetGroupName());
        assertEquals(513, g.GetUid());
        assertTrue(g.GetDeviceList().get(0) instanceof ETAirDevice);
        assertEquals(2, g.GetDeviceList().get(0).GetCodeGroupIndex());
        ETKey k = g.GetDeviceList().get(1).Found(8197);
        assertEquals("音量+", k.GetKeyName());
        assertArrayEquals(new byte[] { 0x12, (byte) 0xAB }, k.GetKeyValue());
        assertTrue(k.isUsed());
    }
}
