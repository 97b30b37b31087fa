// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: the media side of a call.
// Draws the picture of the simulated camera in the call from its state (clock, quality, flip, defence, recording, talk).
package com.p2p.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class MediaPlayer {
    /** The application context; the app sets it before logging in (it is handed to p2pInit). */
    public static Context mContext;

    static final String[] QUALITY = {"标清", "普通", "高清"};

    /** The current frame of the call in progress, or null when there is none. */
    static Bitmap frame(int width, int height) {
        P2PHandler.Call call = P2PHandler.getInstance().getCall();
        if (call == null || width <= 0 || height <= 0) {
            return null;
        }
        SimulatedCamera camera = call.camera;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (camera.imageReverse == 1) {
            canvas.rotate(180, width / 2f, height / 2f);
        }
        canvas.drawColor(camera.tint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        long elapsed = System.currentTimeMillis() - call.startedAt;
        // a bar sweeping across the picture, one pass every four seconds
        paint.setColor(Color.argb(90, 255, 255, 255));
        float x = (elapsed % 4000) / 4000f * width;
        canvas.drawRect(x, 0, x + width / 12f, height, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 14f);
        float line = height / 10f;
        canvas.drawText("摄像头 " + camera.id, line / 2, line, paint);
        canvas.drawText(camera.clock("yyyy-MM-dd HH:mm:ss"), line / 2, 2 * line, paint);
        canvas.drawText(QUALITY[call.videoMode - 5] + (camera.videoFormat == 1 ? " PAL" : " NTSC"), line / 2, 3 * line, paint);
        StringBuilder status = new StringBuilder();
        if (camera.defence == 1) {
            status.append("布防 ");
        }
        if (camera.remoteRecord == 1) {
            status.append("录像 ");
        }
        if (call.micOpen) {
            status.append("对讲中");
        }
        canvas.drawText(status.toString(), line / 2, height - line / 2, paint);
        return bitmap;
    }
}
