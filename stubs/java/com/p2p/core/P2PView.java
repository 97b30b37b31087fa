// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: the view that shows a call's video.
// Draws MediaPlayer's frames of the simulated camera once started, and tells its monitor screen of taps and frames.
package com.p2p.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class P2PView extends View {
    /** The stream's video mode (5 standard, 6 normal, 7 high definition). */
    public static int type;
    /** The frame's shape: 1 is 16:9, else 4:3. */
    public static int scale;

    private static final long FRAME_MS = 200;

    private BaseMonitorActivity monitor;
    private boolean playing;
    private long firstFrameAt;
    private final GestureDetector gestures;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            if (P2PHandler.getInstance().getCall() == null) {
                playing = false;
                invalidate();
                return;
            }
            invalidate();
            if (monitor != null) {
                monitor.onVideoPTS(System.currentTimeMillis() - firstFrameAt);
            }
            postDelayed(this, FRAME_MS);
        }
    };

    public P2PView(Context context) {
        this(context, null);
    }

    public P2PView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (monitor != null) {
                    monitor.onP2PViewSingleTap();
                }
                return true;
            }
        });
    }

    void setMonitor(BaseMonitorActivity monitor) {
        this.monitor = monitor;
    }

    /** Starts drawing the call's frames. */
    public void sendStartBrod() {
        if (!playing) {
            playing = true;
            firstFrameAt = System.currentTimeMillis();
            post(nextFrame);
        }
    }

    void stop() {
        playing = false;
        removeCallbacks(nextFrame);
    }

    /** Makes the view fill its parent. */
    public void fullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        if (monitor != null) {
            monitor.onP2PViewFilling();
        }
    }

    /** The part of the view the picture takes, keeping the frame's shape. */
    Rect pictureArea() {
        int w = getWidth(), h = getHeight();
        float ratio = scale == 1 ? 16f / 9f : 4f / 3f;
        int pw = w, ph = Math.round(w / ratio);
        if (ph > h) {
            ph = h;
            pw = Math.round(h * ratio);
        }
        int left = (w - pw) / 2, top = (h - ph) / 2;
        return new Rect(left, top, left + pw, top + ph);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (!playing) {
            return;
        }
        Rect area = pictureArea();
        Bitmap frame = MediaPlayer.frame(area.width(), area.height());
        if (frame != null) {
            canvas.drawBitmap(frame, area.left, area.top, null);
            frame.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
