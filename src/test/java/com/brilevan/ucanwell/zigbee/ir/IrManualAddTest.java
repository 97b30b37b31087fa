/*
 * Checks that choosing a TV model after a brand writes the remote into the blaster's group on
 * disk. The test sets ETGlobal's page, holding one group, and the current index itself. It then
 * starts IRSelectModeActivity with the extras the brand screen passes, clicks the only model and
 * then sure, and waits for the screen to finish. Finally it reloads xml.db into a new ETPage and
 * reads the saved device from there.
 */
package com.brilevan.ucanwell.zigbee.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETInfo;
import com.eltezo.ir.bean.ETPage;

import java.io.File;

import com.brilevan.ucanwell.start.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Adding a remote by hand: the model picked after the brand. */
@RunWith(RobolectricTestRunner.class)
public class IrManualAddTest {

    @Test
    public void aPickedTvModelIsSavedWithTheBlastersRemotes() throws Exception {
        MyApp app = MyApp.getInstance();
        // The same file is reloaded into a new page at the end of the test.
        String xml = app.getFilesDir().getPath() + File.separator + "xml.db";
        // the blaster's page as the remote list keeps it
        ETGlobal.mPage = new ETPage(app, new ETInfo(), xml);
        ETGroup blaster = new ETGroup();
        blaster.SetGroupName("红外转发器");
        blaster.SetUid(0x3A1D01);
        ETGlobal.mPage.AddGroup(blaster);
        // Index 0 is the blaster group just added, the group the model must be saved into.
        ETGlobal.mCurrentGroupIndex = 0;

        // as the brand screen starts it
        Intent pick = new Intent(app, IRSelectModeActivity.class)
                .putExtra(IRSelectBrandActivity.EXTRA_TYPE, 33554439)
                .putExtra(IRSelectBrandActivity.EXTRA_MODE, 0)
                .putExtra("extra_name", "远景 Vista");
        IRSelectModeActivity screen = Robolectric.buildActivity(IRSelectModeActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView models = (ListView) screen.findViewById(R.id.list);
        // Exactly one model must be listed for this brand and type.
        assertEquals(1, models.getAdapter().getCount());
        models.performItemClick(models.getAdapter().getView(0, null, models), 0, 0);
        screen.findViewById(R.id.sure).performClick();
        // Waits until the screen is finishing, so the save has completed before anything is
        // reloaded.
        AppDriver.await("the model saved and its screen closed", screen::isFinishing, AppDriver.IDLE);

        // No dialog may still be showing once the save is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A new page read from the file shows that the device was written out, not only held in
        // ETGlobal.mPage.
        ETPage saved = new ETPage(app, new ETInfo(), xml);
        saved.load();
        // The saved device takes the TV string resource as its name.
        assertEquals(app.getString(R.string.tv), saved.GetGroup(0).GetDeviceList().get(0).GetDeviceName());
    }
}
