/*
 * Reads and writes the local timer table through a lazily built, process-wide ORMLite DAO whose id
 * is the timer's timing id. Timers are found or removed either one at a time by that id or as a
 * group by user name and device mac. Database errors are printed: the void methods then return as
 * if done, and the lookups return null. A null from getDeviceTimerByTimingId can therefore mean
 * either no row or a failure.
 */
package com.brilevan.ucanwell.dao;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DatabaseHelper;
import com.brilevan.ucanwell.db.DeviceTimerTable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows of DeviceTimerTable, the local mirror of the cloud timers that the device page reads.
 */
public class DeviceTimerDao {

    private static DeviceTimerDao sInstance;

    private Dao<DeviceTimerTable, String> mDao;

    private DeviceTimerDao() {
        try {
            // A failed DAO lookup is rethrown unchecked, so getInstance fails rather than leaving
            // a singleton with no DAO.
            mDao = DatabaseHelper.getHelper(MyApp.getInstance()).getDao(DeviceTimerTable.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized DeviceTimerDao getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceTimerDao();
        }
        return sInstance;
    }

    public void createOrUpdate(DeviceTimerTable timer) {
        try {
            // Inserts when no row has the timer's id and otherwise overwrites that row, so saving
            // the same timing id twice leaves one row.
            mDao.createOrUpdate(timer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public DeviceTimerTable getDeviceTimerByTimingId(String timingId) {
        try {
            return mDao.queryForId(timingId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The timers of this user on this device, or null on a database error.
     */
    public List<DeviceTimerTable> getDeviceTimerByUserAndMac(String userName, String mac) {
        try {
            // SelectArg binds the user name and mac as query arguments, so values with quotes need
            // no escaping.
            return mDao.queryBuilder().where().eq(DeviceTimerTable.USER_NAME, new SelectArg(userName)).and()
                    .eq(DeviceTimerTable.DEVICE_MAC, new SelectArg(mac)).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void deleteDeviceTimerByTimingId(String timingId) {
        try {
            mDao.deleteById(timingId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteDeviceTimerByUserAndMac(String userName, String mac) {
        try {
            DeleteBuilder<DeviceTimerTable, String> builder = mDao.deleteBuilder();
            builder.where().eq(DeviceTimerTable.USER_NAME, new SelectArg(userName)).and()
                    .eq(DeviceTimerTable.DEVICE_MAC, new SelectArg(mac));
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
