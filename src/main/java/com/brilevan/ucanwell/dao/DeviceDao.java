package com.brilevan.ucanwell.dao;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DatabaseHelper;
import com.brilevan.ucanwell.db.DeviceTable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows of DeviceTable. A device belongs to a user: the same mac may have one row per uid.
 */
public class DeviceDao {

    private static DeviceDao sInstance;

    private Dao<DeviceTable, Integer> mDao;

    private DeviceDao() {
        try {
            mDao = DatabaseHelper.getHelper(MyApp.getInstance()).getDao(DeviceTable.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized DeviceDao getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceDao();
        }
        return sInstance;
    }

    /**
     * The user's row of this mac, or null.
     */
    public DeviceTable getDeviceByMac(String uid, String mac) {
        try {
            List<DeviceTable> list = mDao.queryBuilder().where()
                    .eq(DeviceTable.UID, new SelectArg(uid)).and().eq(DeviceTable.MAC, new SelectArg(mac)).query();
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every device of the user in list order (by id), or null on a database error.
     */
    public List<DeviceTable> getBindingDeviceByUid(String uid) {
        try {
            return mDao.queryBuilder().orderBy("id", true).where().eq(DeviceTable.UID, new SelectArg(uid)).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the row and sets its id; returns the number of rows added.
     */
    public int insert(DeviceTable device) {
        try {
            return mDao.create(device);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Adds the row, or, when the user already has a row of this mac (e.g. bound by scanning),
     * writes the device over that row.
     */
    public int save(DeviceTable device) {
        DeviceTable stored = getDeviceByMac(device.getUid(), device.getMac());
        if (stored == null) {
            return insert(device);
        }
        device.setId(stored.getId());
        return update(device);
    }

    public int update(DeviceTable device) {
        try {
            return mDao.update(device);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int delete(DeviceTable device) {
        try {
            return mDao.delete(device);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
