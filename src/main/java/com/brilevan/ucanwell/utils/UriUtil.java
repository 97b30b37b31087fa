/*
 * Turns the Uri returned by an image-picking or camera Intent into a file path: file Uris give
 * their path directly, and others are queried for the MediaStore DATA column.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtil {

	/**
	 * 从选图或拍照返回的 Intent 取得图片文件路径；取不到时为 null
	 */
	public static String selectImage(Context context, Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row's first column is used; an empty cursor gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
