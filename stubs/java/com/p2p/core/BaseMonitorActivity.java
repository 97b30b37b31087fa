// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: the base of a live-video screen.
// Binds the P2PView, takes snapshots of the simulated camera's picture into <external storage>/screenshot, and opens the talk channel.
package com.p2p.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseMonitorActivity extends Activity {
    protected P2PView pView;

    /** Binds pView to this screen with the stream's video mode and frame shape. */
    public void initP2PView(int type, int scale) {
        P2PView.type = type;
        P2PView.scale = scale;
        pView.setMonitor(this);
    }

    /** Closes (true) or opens (false) the talk channel to the camera. */
    public void setMute(boolean mute) {
        P2PHandler.getInstance().setMicOpen(!mute);
    }

    /**
     * Saves the picture now shown as a JPEG named after the camera in
     * &lt;external storage&gt;/screenshot and reports through onCaptureScreenResult.
     */
    public void captureScreen(final int prePoint) {
        boolean saved = false;
        P2PHandler.Call call = P2PHandler.getInstance().getCall();
        Bitmap frame = null;
        if (call != null) {
            int width = pView != null && pView.getWidth() > 0 ? pView.pictureArea().width() : 640;
            int height = pView != null && pView.getHeight() > 0 ? pView.pictureArea().height() : 360;
            frame = MediaPlayer.frame(width, height);
        }
        if (frame != null) {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/screenshot");
            String name = call.callId + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".jpg";
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                saved = frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                saved = false;
            }
            frame.recycle();
        }
        final boolean result = saved;
        new Handler(Looper.getMainLooper()).post(() -> onCaptureScreenResult(result, prePoint));
    }

    @Override
    protected void onResume() {
        super.onResume();
        onGoFront();
    }

    @Override
    protected void onPause() {
        onGoBack();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (pView != null) {
            pView.stop();
        }
        onExit();
        super.onDestroy();
    }

    protected abstract void onGoBack();

    protected abstract void onGoFront();

    protected abstract void onExit();

    protected abstract void onP2PViewSingleTap();

    protected abstract void onP2PViewFilling();

    protected abstract void onVideoPTS(long videoPTS);

    protected abstract void onCaptureScreenResult(boolean isSuccess, int prePoint);

    public abstract int getActivityInfo_2();
}
