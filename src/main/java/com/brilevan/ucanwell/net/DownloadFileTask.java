/*
 * Streams an HTTP GET body into a local file on a thread started by execute. Progress, the saved
 * path or an error code go through a Handler on the main looper. mCancelled and mListener are
 * volatile because the worker reads them while another thread may set them. cancel stops the copy
 * loop at its next read. Each of the three post methods checks the flag again before it calls the
 * listener.
 */
package com.brilevan.ucanwell.net;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file on a worker thread. The listener is read when each callback is due, so it
 * may be set after execute(); callbacks run on the main thread. After cancel() no callback
 * comes.
 */
public class DownloadFileTask {

    /** The server did not answer 200. */
    public static final int ERROR_HTTP = 1;

    /** Connecting, reading or writing failed. */
    public static final int ERROR_IO = 2;

    public interface OnDownListener {
        void onResult(String path);

        void onError(int error);

        void onProgress(int percent);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private volatile OnDownListener mListener;

    private volatile boolean mCancelled;

    public void setListener(OnDownListener listener) {
        mListener = listener;
    }

    public void cancel() {
        mCancelled = true;
    }

    /**
     * Each call starts its own thread; two calls on one task share the listener and the cancel
     * flag.
     */
    public void execute(final String url, final String savePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, savePath);
            }
        }).start();
    }

    private void download(String url, String savePath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any code other than 200, including 204 or 206, ends as ERROR_HTTP before the output
            // file is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                postError(ERROR_HTTP);
                return;
            }
            // getContentLength returns -1 when the size is unknown, and then no progress is ever
            // posted.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(new File(savePath));
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // Cancelling returns without any callback. The finally blocks still close both
                    // streams and disconnect, and the partly written file is left at savePath.
                    if (mCancelled) {
                        return;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // done is a long, so done * 100 cannot overflow. Example: 3000 of 12000
                        // bytes gives 25. Only a change in whole percent is posted, so at most 101
                        // posts go out.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            postProgress(percent);
                        }
                    }
                }
            } finally {
                // A failure while closing is caught below like a read or write failure: it skips
                // postResult and ends as ERROR_IO.
                out.close();
                in.close();
            }
            postResult(savePath);
        } catch (Exception e) {
            e.printStackTrace();
            postError(ERROR_IO);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The runnable runs later on the main thread, so the cancel check sits inside run and not
     * before post.
     */
    private void postResult(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mListener != null) {
                    mListener.onResult(path);
                }
            }
        });
    }

    private void postError(final int error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mListener != null) {
                    mListener.onError(error);
                }
            }
        });
    }

    private void postProgress(final int percent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mListener != null) {
                    mListener.onProgress(percent);
                }
            }
        });
    }
}
