/*
 * Drives the manual camera-add screen under Robolectric and checks which id and password entries
 * it refuses. Each call to the add helper builds a new activity, fills the id, name and password
 * fields and clicks add. The tests then check the latest toast and whether FList holds the
 * contact. Each test first sets NpcCommon.mThreeNum to its own value, before any screen is built.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IpcAddManuallyActivityTest {

    /**
     * Returns the activity so a caller can check whether it is finishing; an activity built by an
     * earlier call is left as it was.
     */
    private IpcAddManuallyActivity add(String id, String name, String pwd) {
        IpcAddManuallyActivity a = Robolectric.buildActivity(IpcAddManuallyActivity_.class).setup().get();
        ((EditText) a.findViewById(R.id.et_camera_id)).setText(id);
        ((EditText) a.findViewById(R.id.et_camera_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_camera_pwd)).setText(pwd);
        a.findViewById(R.id.tv_add).performClick();
        return a;
    }

    /**
     * Compares the resolved string resource with the latest toast text, so each check only sees
     * the most recent add attempt.
     */
    private static void assertToast(int res) {
        assertEquals(RuntimeEnvironment.getApplication().getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idStartingWithZeroOrTooLongIsRefused() {
        NpcCommon.mThreeNum = "7200001";
        add("0123", "门口", "123456");
        assertToast(R.string.device_id_invalid);
        add("1234567890", "门口", "123456");
        assertToast(R.string.device_id_invalid);
        // Both refused ids must leave the contact list empty.
        assertEquals(0, FList.getInstance().size());
    }

    @Test
    public void passwordStartingWithZeroIsRefusedAndAGoodOneAddsTheCamera() {
        NpcCommon.mThreeNum = "7200002";
        add("3000001", "门口", "0123456");
        assertToast(R.string.device_password_invalid);
        // The refused password must not create the contact, so the next add starts with no contact
        // for this id.
        assertNull(FList.isContact("3000001"));

        IpcAddManuallyActivity a = add("3000001", "门口", "123456");
        assertToast(R.string.add_success);
        assertNotNull(FList.isContact("3000001"));
        assertEquals("123456", FList.isContact("3000001").contactPassword);
        // A successful add closes the screen.
        assertEquals(true, a.isFinishing());
    }
}
