/*
 * Sends one framed command to a device over TCP and returns its single reply. Each send runs on a
 * cached thread pool. It connects to the device port with a 5 s timeout and writes the frame. It
 * then reads exactly one frame, sized by its header, hands the raw reply to DeviceDataHandle and
 * posts the body text to the listener on the main thread. Connect failures and all later failures
 * are posted as separate error codes, also on the main thread, and the socket is closed either
 * way.
 */
package com.bradavan.dtcloud.device.net;

import android.os.Handler;
import android.os.Looper;

import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网 TCP 命令：每条命令一个连接，发出报文后读一个回复报文；
 * 回复也交给 DeviceDataHandle，结果在主线程回调
 */
public class TcpClient {
    /**
     * Posted when connect fails or times out.
     */
    public static final int ERROR_CONNECT = 1;
    /**
     * Posted for any failure after connecting: write, read timeout, bad length or parse error.
     */
    public static final int ERROR_RECEIVE = 2;
    private static final String TAG = TcpClient.class.getSimpleName();
    private static final int TIMEOUT = 5000;

    private static TcpClient mInstance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface SendListener {
        void onReceiveData(String mac, String data);

        void onSendError(int error);
    }

    public static synchronized TcpClient getInstance() {
        if (mInstance == null) {
            mInstance = new TcpClient();
        }
        return mInstance;
    }

    /**
     * listener must not be null, because it is called without a check on the main thread.
     */
    public void send(final String mac, final String ip, final byte[] frame, final SendListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, Constants.DEVICE_TCP_PORT), TIMEOUT);
                } catch (Exception e) {
                    close(socket);
                    postError(listener, ERROR_CONNECT);
                    return;
                }
                try {
                    // The 5 s read timeout applies to each blocking read inside readFrame.
                    socket.setSoTimeout(TIMEOUT);
                    OutputStream out = socket.getOutputStream();
                    out.write(frame);
                    out.flush();
                    byte[] reply = readFrame(new DataInputStream(socket.getInputStream()));
                    TcpReceivePacket packet = new TcpReceivePacket(reply);
                    packet.parsePacket();
                    // DeviceDataHandle handles the reply before the listener is called.
                    DeviceDataHandle.getInstance().handleTcpPacket(reply, new LogTrackingObject(TAG));
                    final String data = new String(packet.mData, "utf-8");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceiveData(mac, data);
                        }
                    });
                } catch (Exception e) {
                    postError(listener, ERROR_RECEIVE);
                } finally {
                    close(socket);
                }
            }
        });
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] header = new byte[13];
        in.readFully(header);
        // total_length is the 4 bytes after protocol type (2) and version (1), written the same
        // way by TcpPacket. Example: a 20-byte body gives 33, so 20 more bytes are read.
        int total = BinaryUtils.bytes2IntByLH(header, 3);
        // Lengths below the header size or above 64 KiB are rejected before anything is allocated.
        if (total < 13 || total > 64 * 1024) {
            throw new IOException("bad packet length " + total);
        }
        byte[] frame = new byte[total];
        System.arraycopy(header, 0, frame, 0, 13);
        in.readFully(frame, 13, total - 13);
        return frame;
    }

    private void postError(final SendListener listener, final int error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSendError(error);
            }
        });
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
