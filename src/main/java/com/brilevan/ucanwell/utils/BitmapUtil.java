/*
 * Loads image files from disk into Bitmaps and Drawables, and writes Bitmaps back as PNG files.
 * When a size limit is given, decode first reads only the image bounds to pick a power-of-two
 * sample size, then decodes the pixels. getStateListDrawable builds its pressed, selected and
 * default states through createFromResourceStream.
 */
package com.brilevan.ucanwell.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * 从图片文件生成 Drawable；文件不存在或无法解码时为 null
	 */
	public static Drawable createFromResourceStream(Resources res, String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * 按下/选中时显示 selectedPath 的图片（为 null 时不设），其余状态显示 normalPath 的图片
	 */
	public static StateListDrawable getStateListDrawable(Resources res, String normalPath, String selectedPath) {
		// Order matters here. The empty state set matches every state, so it is added last, or it
		// would hide the pressed and selected images.
		StateListDrawable drawable = new StateListDrawable();
		if (selectedPath != null) {
			// The same Drawable serves both the pressed and the selected state.
			Drawable selected = createFromResourceStream(res, selectedPath);
			drawable.addState(new int[] { android.R.attr.state_pressed }, selected);
			drawable.addState(new int[] { android.R.attr.state_selected }, selected);
		}
		drawable.addState(new int[] {}, createFromResourceStream(res, normalPath));
		return drawable;
	}

	/**
	 * 解码图片文件。maxWidth、maxHeight 大于 0 时按 2 的幂缩小采样，使结果不超过该尺寸；
	 * 为 0 时按原尺寸解码。无法解码时为 null。
	 */
	public static Bitmap decode(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are loaded.
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Dividing with rounding up keeps the sampled size within the limit. For example,
			// 4000×3000 with a 1000×1000 limit tries 1 and then 2, and stops at 4, which gives
			// 1000×750.
			while ((options.outWidth + sample - 1) / sample > maxWidth || (options.outHeight + sample - 1) / sample > maxHeight) {
				sample *= 2;
			}
			// Reset so the second call decodes the pixels.
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 以 PNG 保存到 dir/name
	 */
	public static void saveBitmap(Bitmap bitmap, File dir, String name) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			// Closed in finally so the file is released even if compress or flush throws.
			out.close();
		}
	}
}
