package com.brilevan.ucanwell.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * The phone's media store (authority {@code media}), which Robolectric lacks: the images of the gallery,
 * one row a picture (its file, folder and time), kept in SQLite as the system's media provider keeps them;
 * its scanner lists a file.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            // one picture: content://media/external/images/media/<id>
            selection = "_id = ?";
            args = new String[] { "" + ContentUris.parseId(uri) };
        }
        return db.query("images", projection, TextUtils.isEmpty(selection) ? null : selection, args, null, null, sortOrder);
    }

    /** The media scanner ({@code scan_file} of a path, as MediaStore.scanFile calls it): the file is listed once; its uri is handed back. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        long id = -1;
        try (Cursor c = db.query("images", new String[] { "_id" }, "_data = ?", new String[] { path }, null, null, null)) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        if (id < 0) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, path);
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(path).getParentFile().getName());
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            id = db.insert("images", null, row);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, selection, args);
    }
}
