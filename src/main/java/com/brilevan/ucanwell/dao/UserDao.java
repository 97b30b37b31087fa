package com.brilevan.ucanwell.dao;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DatabaseHelper;
import com.brilevan.ucanwell.db.UserTable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows of UserTable. Failures are logged and reported as null or -1.
 */
public class UserDao {

    private static UserDao sInstance;

    private Dao<UserTable, Integer> mDao;

    private UserDao() {
        try {
            mDao = DatabaseHelper.getHelper(MyApp.getInstance()).getDao(UserTable.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized UserDao getInstance() {
        if (sInstance == null) {
            sInstance = new UserDao();
        }
        return sInstance;
    }

    /**
     * The row of this cloud uid, or null.
     */
    public UserTable getUserByUid(String uid) {
        try {
            List<UserTable> list = mDao.queryBuilder().where().eq(UserTable.UID, new SelectArg(uid)).query();
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The signed-in user (type 1) that MyApp restores at start, or null.
     */
    public UserTable getLoginUser() {
        try {
            List<UserTable> list = mDao.queryBuilder().where().eq(UserTable.TYPE, new SelectArg(1)).query();
            return list.isEmpty() ? null : list.get(list.size() - 1);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the row and sets its id; returns the number of rows added.
     */
    public int insert(UserTable user) {
        try {
            return mDao.create(user);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int update(UserTable user) {
        try {
            return mDao.update(user);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
