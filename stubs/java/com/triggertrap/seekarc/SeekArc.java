// Stand-in for SeekArc (no registry serves it): a round slider; touching or dragging on the ring sets
// the progress (0..100) from the angle, counted clockwise from the top.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {
	private static final int MAX = 100;
	private int progress;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Layout attributes reach only View here, so the maximum stays 100 and the widths, colours and
	 * angles are fixed; the library's SeekArc reads its max, arc angles, widths and colours from
	 * its XML attributes.
	 */
	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(4 * density);
		trackPaint.setColor(0xFFDDDDDD);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(4 * density);
		progressPaint.setColor(0xFF1E88E5);
		thumbPaint.setColor(0xFF0D47A1);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	private float thumbRadius() {
		return 10 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy) - thumbRadius();
		if (r <= 0) {
			return;
		}
		arcRect.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawArc(arcRect, -90, 360, false, trackPaint);
		float sweep = 360f * progress / MAX;
		canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
		double a = Math.toRadians(sweep - 90);
		canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), thumbRadius(), thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
			}
			double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
			if (angle < 0) {
				angle += 360;
			}
			setProgress((int) Math.round(angle / 360 * MAX));
			return true;
		default:
			return true;
		}
	}
}
