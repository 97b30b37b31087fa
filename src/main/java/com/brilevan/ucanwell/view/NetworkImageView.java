/*
 * Shows an image fetched through a Volley ImageLoader, or a local image, optionally cut to rounded
 * corners or a circle. setImageUrl stores the url and calls loadImageIfNecessary, which onLayout
 * calls again once the size is known; it cancels a stale request, shows the default image and asks
 * the loader for the new url. Local images clear the url and cancel the request, and
 * mShowLocalImage stops later layouts from replacing them with the default image.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * 网络图片控件：与 Volley 的 NetworkImageView 一样按 url 加载图片（默认图、失败图、随布局加载、
 * 离开窗口时取消请求），另外可以把图片裁成圆角或圆形（setNeedRound），也可以直接显示本地图片
 * （setLocalImageResource / setLocalImageBitmap，此时不再加载 url）。
 */
public class NetworkImageView extends ImageView {

	/** 不裁剪 */
	private static final int ROUND_NONE = 0;
	/** 圆角 */
	private static final int ROUND_CORNER = 1;
	/** 圆形 */
	private static final int ROUND_CIRCLE = 2;

	private static final int CORNER_RADIUS_DIP = 8;

	private String mUrl;
	private int mDefaultImageId;
	private int mErrorImageId;
	private int mNeedRound = ROUND_NONE;
	/**
	 * True from showLocal until the next setImageUrl.
	 */
	private boolean mShowLocalImage;

	/**
	 * Supplied with each setImageUrl call; it is only used when mUrl is non-empty, and only
	 * setImageUrl sets mUrl.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Handle of the current request; its url tells whether a new layout pass is asking for the
	 * same image.
	 */
	private ImageContainer mImageContainer;

	public NetworkImageView(Context context) {
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置图片地址；地址为空时显示默认图。
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		mShowLocalImage = false;
		loadImageIfNecessary(false);
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/**
	 * @param needRound 0 不裁剪，1 圆角，2 圆形
	 */
	public void setNeedRound(int needRound) {
		mNeedRound = needRound;
	}

	/**
	 * 显示本地资源图片，取消正在加载的 url。
	 */
	public void setLocalImageResource(int resId) {
		showLocal();
		setImageResource(resId);
	}

	/**
	 * 显示本地图片（按 setNeedRound 裁剪），取消正在加载的 url。
	 */
	public void setLocalImageBitmap(Bitmap bitmap) {
		showLocal();
		// Rounding applies only to bitmaps; setLocalImageResource shows the resource uncut.
		setImageBitmap(toRound(bitmap));
	}

	private void showLocal() {
		mShowLocalImage = true;
		mUrl = null;
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	private void loadImageIfNecessary(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();
		ScaleType scaleType = getScaleType();

		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
		}
		// 尺寸未知且不是包裹内容时，等布局后再加载
		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		// Example: a view with a fixed size has width and height 0 before layout, so loading waits
		// for onLayout.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			// 显示本地图片时保留它，否则显示默认图
			if (!mShowLocalImage) {
				setDefaultImageOrNull();
			}
			return;
		}

		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// The same url is already requested, so nothing is done; this keeps repeated layout
			// passes from restarting the request.
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				return;
			} else {
				mImageContainer.cancelRequest();
				setDefaultImageOrNull();
			}
		}

		// A wrapped dimension passes 0, which asks Volley for no limit on that side.
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight ? 0 : height;

		mImageContainer = mImageLoader.get(mUrl, new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// With no error image set, the current image is left unchanged.
				if (mErrorImageId != 0) {
					setImageResource(mErrorImageId);
				}
			}

			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate) {
				// 布局过程中不能立刻改图片，放到下一帧
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				// On a cache miss, Volley's first, immediate callback carries a null bitmap; the
				// default image fills in until the real response arrives.
				if (response.getBitmap() != null) {
					setImageBitmap(toRound(response.getBitmap()));
				} else if (mDefaultImageId != 0) {
					setImageResource(mDefaultImageId);
				}
			}
		}, maxWidth, maxHeight, scaleType);
	}

	private void setDefaultImageOrNull() {
		if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	/**
	 * 按 mNeedRound 把图片裁成圆角或圆形（圆形取中间的正方形）。
	 */
	private Bitmap toRound(Bitmap src) {
		if (src == null || mNeedRound == ROUND_NONE) {
			return src;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int size = Math.min(w, h);
		// Circle output is the centred square of side min(w, h); rounded corners keep the full
		// size.
		int outW = mNeedRound == ROUND_CIRCLE ? size : w;
		int outH = mNeedRound == ROUND_CIRCLE ? size : h;
		Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		if (mNeedRound == ROUND_CIRCLE) {
			Matrix matrix = new Matrix();
			// Example: a 300×200 source gives size 200 and an x shift of -50, so the circle shows
			// the middle 200×200.
			matrix.setTranslate(-(w - size) / 2f, -(h - size) / 2f);
			shader.setLocalMatrix(matrix);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		if (mNeedRound == ROUND_CIRCLE) {
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		} else {
			float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DIP,
					getResources().getDisplayMetrics());
			canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		}
		return out;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mImageContainer != null) {
			// 离开窗口时取消请求并清空图片，再次显示时重新加载
			mImageContainer.cancelRequest();
			// Clearing the image and the handle lets the next attach and layout request the url
			// again, since no container matches it any more.
			setImageBitmap(null);
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}
}
