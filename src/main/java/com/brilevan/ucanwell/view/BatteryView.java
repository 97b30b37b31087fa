/*
 * Draws a battery icon bitmap with a filled bar whose width follows a percentage, plus a text
 * label to its right. setProgress takes 0 to 100 as a level and 101 as charging. In charging mode
 * a handler message repeats every delay milliseconds, stepping the bar through 20, 40, ... 100 and
 * back to 20, redrawing each time. Detaching cancels that loop, and attaching restarts it if it
 * was running.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.TypedValueUtils;

/**
 * 电池为百分数
 * 
 * <pre>
 *    比如：setProgress(50),为%50
 * 
 *           setProgress(101),电池为充电状态
 * </pre>
 */
public class BatteryView extends View {
	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BatteryView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Default fill and text color as a packed ARGB int; setProgress resets it unless
	 * setBatteryColor has set customColor.
	 */
	private int batteryColor = -11613321;
	private Integer customColor;
	private Paint imgPaint;
	private Paint textPaint;
	/** 默认背景图标 */
	private Bitmap bitmap;
	/**
	 * Starts at 101, so a view never given a level draws as charging, at a fixed 20% bar, with no
	 * animation loop running.
	 */
	private int progress = 101;
	/**
	 * Charging animation step, always one of 20, 40, 60, 80 or 100.
	 */
	private int mProgress = 20;
	private int delay = 1500;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:

				// Stops the loop without reposting once setProgress has switched to any value
				// other than 101.
				if (progress == 101) {
					mProgress = mProgress + 20;
					if (mProgress > 100) {
						mProgress = 20;
					}
					invalidate();
					handler.sendEmptyMessageDelayed(101, delay);
				}
				break;

			default:
				break;
			}
		}
	};

	private void init(Context context) {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_battery_bg);
		imgPaint = new Paint();
		imgPaint.setColor(batteryColor);
		imgPaint.setAntiAlias(true);
		imgPaint.setAlpha(255);
		imgPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(batteryColor);
		textPaint.setAntiAlias(true);
		textPaint.setAlpha(255);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(getContext().getResources()
				.getDimensionPixelSize(R.dimen.text_14));
	}

	public void setBatteryColor(int color) {
		batteryColor = color;
		customColor = color;
	}

	public void setProgress(int progress) {

		// A level cancels any pending charging step. Values outside 0 to 101 leave the handler
		// untouched, and onDraw then draws no bar and an empty label.
		if (progress >= 0 && progress <= 100) {
			if (progress <= 5) {
				batteryColor = -11613321;
			} else {
				batteryColor = -11613321;
			}

			if (handler.hasMessages(101)) {
				handler.removeMessages(101);
			}
		} else if (progress == 101) { // 101的时候 充电中
			batteryColor = -11613321;
			// The hasMessages check keeps repeated calls with 101 from starting a second,
			// overlapping loop.
			if (!handler.hasMessages(101)) {
				handler.sendEmptyMessageDelayed(101, delay);
			}
		}

		if (customColor != null) {
			batteryColor = customColor;
		}

		this.progress = progress;

		textPaint.setColor(batteryColor);
		imgPaint.setColor(batteryColor);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int defBgW = bitmap.getWidth();
		int defBgH = bitmap.getHeight();
		int restDW = defBgW - TypedValueUtils.dipToPixel(getContext(), 7);
		int restDH = defBgH - TypedValueUtils.dipToPixel(getContext(), 4);

		RectF defBgRect = new RectF(0, (getHeight() - defBgH) / 2, defBgW,
				(getHeight() - defBgH) / 2 + defBgH);
		canvas.drawBitmap(bitmap, null, defBgRect, new Paint());

		String pro = "";

		if (progress == 101) {
			// Bar width scales the inner width by the percent, e.g. mProgress 40 with restDW 100
			// gives 40 pixels, starting 2 dip from the left.
			float rectW = Float.valueOf(mProgress * restDW) / 100;
			RectF restRect = new RectF(TypedValueUtils.dipToPixel(getContext(),
					2), (getHeight() - restDH) / 2, TypedValueUtils.dipToPixel(
					getContext(), 2) + rectW, (getHeight() - restDH) / 2
					+ restDH);
			canvas.drawRect(restRect, imgPaint);
			pro = getContext().getString(R.string.battery_Charging);
		} else if (progress >= 0 && progress < 101) {
			float rectW = Float.valueOf(progress * restDW) / 100;
			RectF restRect = new RectF(TypedValueUtils.dipToPixel(getContext(),
					2), (getHeight() - restDH) / 2, TypedValueUtils.dipToPixel(
					getContext(), 2) + rectW, (getHeight() - restDH) / 2
					+ restDH);
			canvas.drawRect(restRect, imgPaint);
			pro = progress + "%";
		}

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		float fontHeight = fontMetrics.descent - fontMetrics.ascent;
		// The label sits 5 dip right of the icon, with its baseline centered by half the font
		// height and then raised 5 dip.
		canvas.drawText(pro, defBgW + TypedValueUtils.dipToPixel(getContext(),
				5), (float) (getHeight() + fontHeight) / 2
				- TypedValueUtils.dipToPixel(getContext(), 5), textPaint);

	}

	private boolean chargingStoppedOnDetach = false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (chargingStoppedOnDetach && progress == 101 && !handler.hasMessages(101)) {
			handler.sendEmptyMessageDelayed(101, delay);
		}
		chargingStoppedOnDetach = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Records whether the charging loop was active so onAttachedToWindow can resume it;
		// removing the messages stops the handler from invalidating a detached view.
		chargingStoppedOnDetach = handler.hasMessages(101);
		handler.removeMessages(101);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

}
