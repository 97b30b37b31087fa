/*
 * Reads and writes the scene table through a lazily built, process-wide ORMLite DAO keyed by an
 * integer id, while lookups go by user uid and the scene id kept in its own column. Inserts and
 * updates return the affected row count, or -1 after a printed database error, and lookups return
 * null after one. deleteUserScene clears all of a user's scenes in one statement, so a full reload
 * can call it and then insert each scene.
 */
package com.brilevan.ucanwell.dao;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DatabaseHelper;
import com.brilevan.ucanwell.db.SceneTable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows of SceneTable, the local copy of each user's cloud scenes.
 */
public class SceneDao {

    private static SceneDao sInstance;

    private Dao<SceneTable, Integer> mDao;

    private SceneDao() {
        try {
            mDao = DatabaseHelper.getHelper(MyApp.getInstance()).getDao(SceneTable.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized SceneDao getInstance() {
        if (sInstance == null) {
            sInstance = new SceneDao();
        }
        return sInstance;
    }

    /**
     * The user's scenes, or null on a database error.
     */
    public List<SceneTable> getSceneByUid(String uid) {
        try {
            return mDao.queryBuilder().where().eq(SceneTable.UID, new SelectArg(uid)).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The user's scene with this cloud scene id, or null.
     */
    public SceneTable getSceneById(String uid, String sceneId) {
        try {
            List<SceneTable> list = mDao.queryBuilder().where().eq(SceneTable.UID, new SelectArg(uid)).and()
                    .eq(SceneTable.SCENE_ID, new SelectArg(sceneId)).query();
            // When several rows share the uid and scene id, the first row the query returns wins;
            // nothing here keeps them unique.
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int insert(SceneTable scene) {
        try {
            return mDao.create(scene);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int update(SceneTable scene) {
        try {
            // ORMLite matches the update by the integer id, so the scene passed in must come from
            // a query or an insert that set it.
            return mDao.update(scene);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Removes every scene of the user.
     */
    public int deleteUserScene(String uid) {
        try {
            DeleteBuilder<SceneTable, Integer> builder = mDao.deleteBuilder();
            builder.where().eq(SceneTable.UID, new SelectArg(uid));
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
