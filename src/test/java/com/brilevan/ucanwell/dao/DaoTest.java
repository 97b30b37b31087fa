/*
 * Runs under Robolectric with MyApp so the DAO singletons work on the app's database. user() and
 * device() insert rows through the singletons, and the tests check that lookups pick the right
 * row.
 */
package com.brilevan.ucanwell.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class DaoTest {

    /**
     * The inserted object is returned so the test can change it and pass it to update.
     */
    private static UserTable user(String uid, String token) {
        UserTable user = new UserTable();
        user.setUid(uid);
        user.setToken(token);
        UserDao.getInstance().insert(user);
        return user;
    }

    private static void device(String uid, String mac, String name) {
        DeviceTable device = new DeviceTable();
        device.setUid(uid);
        device.setMac(mac);
        device.setDeviceName(name);
        DeviceDao.getInstance().insert(device);
    }

    @Test
    public void userIsFoundByItsUidAndUpdatedInPlace() {
        user("1", "a");
        UserTable second = user("2", "b");
        second.setToken("c");
        // Updating user 2's token leaves user 1's row unchanged.
        UserDao.getInstance().update(second);

        assertEquals("c", UserDao.getInstance().getUserByUid("2").getToken());
        // Update keeps the row, and the looked-up row carries the updated object's id.
        assertEquals(second.getId(), UserDao.getInstance().getUserByUid("2").getId());
        assertEquals("a", UserDao.getInstance().getUserByUid("1").getToken());
        // An unknown uid gives null, not an exception.
        assertNull(UserDao.getInstance().getUserByUid("3"));
    }

    @Test
    public void deviceIsFoundByMacWithinItsUser() {
        device("1", "AA:01", "灯");
        // The same MAC under two uids makes two rows, so lookups match uid and MAC together.
        device("2", "AA:01", "插座");

        assertEquals("灯", DeviceDao.getInstance().getDeviceByMac("1", "AA:01").getDeviceName());
        assertEquals("插座", DeviceDao.getInstance().getDeviceByMac("2", "AA:01").getDeviceName());
        assertNull(DeviceDao.getInstance().getDeviceByMac("3", "AA:01"));
        assertNull(DeviceDao.getInstance().getDeviceByMac("1", "AA:02"));
        // Only user 2's one device is counted, though user 1 has the same MAC.
        assertEquals(1, DeviceDao.getInstance().getBindingDeviceByUid("2").size());
    }
}
