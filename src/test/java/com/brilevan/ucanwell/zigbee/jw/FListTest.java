package com.brilevan.ucanwell.zigbee.jw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FListTest {

    private static Contact contact(String id, String user) {
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = "门口" + id;
        c.contactPassword = "123456";
        c.activeUser = user;
        return c;
    }

    @Test
    public void contactsAreStoredPerAccountAndDeletedFromTheStore() {
        NpcCommon.mThreeNum = "7100001";
        FList.getInstance().insert(contact("3000001", "7100001"));

        NpcCommon.mThreeNum = "7100002";
        assertEquals(0, FList.getInstance().size());
        assertNull(FList.isContact("3000001"));

        // back to the first account: the list is read again from the store
        NpcCommon.mThreeNum = "7100001";
        assertEquals(1, FList.getInstance().size());
        Contact stored = FList.isContact("3000001");
        assertEquals("门口3000001", stored.contactName);

        FList.getInstance().delete(stored, 0, null);
        NpcCommon.mThreeNum = "7100002";
        FList.getInstance();
        NpcCommon.mThreeNum = "7100001";
        assertEquals(0, FList.getInstance().size());
    }
}
