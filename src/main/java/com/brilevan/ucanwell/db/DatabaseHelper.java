/*
 * Opens the app's single SQLite file through ORMLite and creates its six tables the first time the
 * file is opened. getHelper builds one instance per process on its first call and returns that
 * instance afterwards, so every DAO shares one open helper.
 */
package com.brilevan.ucanwell.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The one ORMLite database of the app ("ucanwell.db") with the tables the DAOs use. MyApp
 * creates it at start; the DAOs take it from getHelper().
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "ucanwell.db";

    /**
     * SQLite keeps this number in the file; raising it makes the helper call onUpgrade on existing
     * files instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper sHelper;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getHelper(Context context) {
        if (sHelper == null) {
            // The application context is kept instead of the caller's, so a helper built from an
            // activity does not keep that activity alive.
            sHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserTable.class);
            TableUtils.createTable(connectionSource, DeviceTable.class);
            TableUtils.createTable(connectionSource, SceneTable.class);
            TableUtils.createTable(connectionSource, UserMessageTable.class);
            TableUtils.createTable(connectionSource, ProductInfoTable.class);
            TableUtils.createTable(connectionSource, DeviceTimerTable.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
