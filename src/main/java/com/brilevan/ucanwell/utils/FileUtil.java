/*
 * Helpers for external-storage paths and file copying. createFileDir makes a folder under the
 * external storage root, cameraImageFile names a new .jpg file in such a folder, and copyFile
 * streams one file into another.
 */
package com.brilevan.ucanwell.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * 外部存储是否可用
	 */
	public static boolean existExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 在外部存储下建目录（已有则直接返回），relPath 如 "/ucanwell/log"
	 */
	public static File createFileDir(String relPath) {
		File dir = new File(Environment.getExternalStorageDirectory(), relPath);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 拍照用的新文件，放在 relPath 目录下，以时间命名
	 */
	public static File cameraImageFile(String relPath) {
		// The name is the current time in milliseconds, so two calls within the same millisecond
		// get the same name.
		return new File(createFileDir(relPath), System.currentTimeMillis() + ".jpg");
	}

	public static void copyFile(File src, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			// Copies in 8 KB chunks, and read returns -1 at end of file.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// I/O errors are only printed, and the method returns normally either way.
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
