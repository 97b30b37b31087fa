/*
 * Keeps one process-wide loader whose daemon worker threads take decode tasks from a shared deque,
 * decode files downsampled to the target view size, cache them and post results to the main
 * thread. loadImage tags the view with the path first. Both the worker and the main-thread
 * callback compare that tag, so tasks for recycled views are skipped or their results discarded.
 */
package com.brilevan.ucanwell.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 本地图片缩略图加载器：按 ImageView 的大小缩小解码本地文件，放进内存缓存，在主线程显示。
 * 几个后台线程从任务队列取任务，FIFO 先加载先请求的，LIFO 先加载最后请求的（滑动列表时先显示眼前的）。
 * 显示前核对 ImageView 的 tag，复用的行不会显示别的图片。
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static final int DEFAULT_THREAD_COUNT = 1;

	private static ImageLoader mInstance;

	private final LruCache<String, Bitmap> mCache;
	private final LinkedBlockingDeque<Runnable> mTasks = new LinkedBlockingDeque<Runnable>();
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final Type mType;

	public static ImageLoader getInstance() {
		return getInstance(DEFAULT_THREAD_COUNT, Type.LIFO);
	}

	/**
	 * 线程数和顺序只在第一次创建时生效。
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	private ImageLoader(int threadCount, Type type) {
		mType = type;
		// The cache limit is one eighth of the heap limit, measured in bytes because sizeOf
		// returns each bitmap's byte count.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		for (int i = 0; i < threadCount; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							// Tasks are always appended at the tail, so taking from the tail gives
							// newest-first order and taking from the head gives oldest-first.
							Runnable task = mType == Type.LIFO ? mTasks.takeLast() : mTasks.takeFirst();
							task.run();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "ImageLoader-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * 把本地图片 path 显示到 imageView 上。
	 */
	public void loadImage(final String path, final ImageView imageView) {
		imageView.setTag(path);
		Bitmap bitmap = mCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears any previous image, so a recycled view does not show the old picture while
		// loading.
		imageView.setImageBitmap(null);
		final int reqWidth = targetSize(imageView.getWidth(), imageView);
		final int reqHeight = targetSize(imageView.getHeight(), imageView);
		mTasks.add(new Runnable() {
			@Override
			public void run() {
				// 已经换成别的图片的行不用再解码
				if (!path.equals(imageView.getTag())) {
					return;
				}
				Bitmap bm = mCache.get(path);
				if (bm == null) {
					bm = decodeSampled(path, reqWidth, reqHeight);
					if (bm == null) {
						return;
					}
					mCache.put(path, bm);
				}
				final Bitmap result = bm;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 清除还没执行的加载任务。
	 */
	public void clearTask() {
		mTasks.clear();
	}

	private static int targetSize(int viewSize, ImageView imageView) {
		if (viewSize > 0) {
			return viewSize;
		}
		// 还没布局时按屏幕宽度的四分之一
		return imageView.getResources().getDisplayMetrics().widthPixels / 4;
	}

	private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass reads the dimensions without allocating pixels; an unreadable file
		// leaves the sample at 1.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while the halved image still meets both targets. Example: a 4000×3000
		// photo for 270×270 gives sample 8, decoding 500×375.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
