/*
 * Keeps camera contacts in one SQLite table, one row per contact, grouped by the owning account in
 * activeUser. Each public method opens the database through db(). Writes turn a Contact into
 * columns with values(), and update and delete match rows by owner plus contactId. Reads build new
 * Contact objects, so edits reach disk only through updateContact.
 */
package com.brilevan.ucanwell.zigbee.jw.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头联系人的存储（SQLite，重启后仍在）
 */
public class DataManager {
    private static final String DB_NAME = "camera_contact.db";
    private static final String TABLE = "contact";
    /**
     * Created on first use and shared by every call; db()'s lock guards its creation.
     */
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Schema version 1. onCreate runs only on a fresh database, so existing installs keep
            // the columns they were first created with.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId TEXT, contactName TEXT,"
                    + " contactPassword TEXT, userPassword TEXT, contactType INTEGER, activeUser TEXT, messageCount INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db(Context context) {
        if (helper == null) {
            // The application context is kept so the helper never holds an Activity; after the
            // first open, getWritableDatabase reuses the open database.
            helper = new DbHelper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    private static String user(String activeUser) {
        // A null owner is stored and queried as "", so contacts saved without an account are found
        // again by passing either null or "".
        return activeUser == null ? "" : activeUser;
    }

    private static ContentValues values(Contact contact) {
        ContentValues v = new ContentValues();
        v.put("contactId", contact.contactId);
        v.put("contactName", contact.contactName);
        v.put("contactPassword", contact.contactPassword);
        v.put("userPassword", contact.userPassword);
        v.put("contactType", contact.contactType);
        v.put("activeUser", user(contact.activeUser));
        v.put("messageCount", contact.messageCount);
        return v;
    }

    /** 账号 activeUser 的全部联系人 */
    public static List<Contact> findContactByActiveUser(Context context, String activeUser) {
        List<Contact> list = new ArrayList<>();
        // Ordering by the autoincrement id returns contacts in insertion order. An owner with no
        // rows gets an empty list, not null.
        Cursor c = db(context).query(TABLE, null, "activeUser=?", new String[]{user(activeUser)}, null, null, "id");
        try {
            while (c.moveToNext()) {
                Contact contact = new Contact();
                contact.contactId = c.getString(c.getColumnIndex("contactId"));
                contact.contactName = c.getString(c.getColumnIndex("contactName"));
                contact.contactPassword = c.getString(c.getColumnIndex("contactPassword"));
                contact.userPassword = c.getString(c.getColumnIndex("userPassword"));
                contact.contactType = c.getInt(c.getColumnIndex("contactType"));
                contact.activeUser = c.getString(c.getColumnIndex("activeUser"));
                contact.messageCount = c.getInt(c.getColumnIndex("messageCount"));
                list.add(contact);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void insertContact(Context context, Contact contact) {
        // Adds a row on every call without checking for an existing contactId. Saving the same
        // contact twice gives two rows, which update and delete then match together.
        db(context).insert(TABLE, null, values(contact));
    }

    public static void updateContact(Context context, Contact contact) {
        db(context).update(TABLE, values(contact), "activeUser=? AND contactId=?",
                new String[]{user(contact.activeUser), contact.contactId});
    }

    public static void deleteContact(Context context, String activeUser, String contactId) {
        db(context).delete(TABLE, "activeUser=? AND contactId=?", new String[]{user(activeUser), contactId});
    }
}
