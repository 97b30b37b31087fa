/*
 * Calls listener callbacks directly and checks the last broadcast that the Robolectric application
 * recorded: its action and its extras. For an accepted call it also checks the mode that
 * P2PConnect keeps.
 */
package com.brilevan.ucanwell.zigbee.jw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerBroadcastTest {

    /**
     * Returns the newest recorded broadcast; throws if none was sent.
     */
    private static Intent last() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void visitorPasswordAckCarriesItsCodeInState() {
        new SettingListener().onAckSetVisitorPassword("3000001", 9999);
        Intent intent = last();
        assertEquals("com.sjg.yyt.ACK_RET_SET_VISITOR_DEVICE_PASSWORD", intent.getAction());
        // The default of -1 means a missing extra fails the check instead of matching.
        assertEquals(9999, intent.getIntExtra("state", -1));
    }

    @Test
    public void callAcceptCarriesTypeAndScaleAndSetsTheMode() {
        new P2PListener().onCallAccept("3000001", 7, 1);
        Intent intent = last();
        assertEquals("com.sjg.yyt.P2P_ACCEPT", intent.getAction());
        // Both int arguments of the callback arrive as a single int array under the type extra, in
        // argument order.
        assertArrayEquals(new int[]{7, 1}, intent.getIntArrayExtra("type"));
        assertEquals(7, P2PConnect.getMode());
    }
}
