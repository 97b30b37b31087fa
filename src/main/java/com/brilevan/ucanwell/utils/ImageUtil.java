/*
 * Compresses a Bitmap to JPEG bytes held in memory, lowering the quality until the result is small
 * enough.
 */
package com.brilevan.ucanwell.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	/**
	 * JPEG 压缩：从质量 100 起每次降 10，直到不超过 100KB（最低 10）；bitmap 为 null 时返回 null
	 */
	public static ByteArrayOutputStream compressImage(Bitmap image) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Integer division means anything under 101×1024 bytes counts as within the limit. At most
		// ten compressions run, and the quality-10 output is returned even if it is still larger.
		while (baos.size() / 1024 > 100 && quality > 10) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return baos;
	}
}
