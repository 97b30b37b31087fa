/*
 * Fans device payloads out to registered DTIDeviceMessageCallback instances on the main thread.
 * onMessageReceive can be called from any thread. It posts one runnable to a lazily created
 * main-looper Handler, and that runnable walks the copy-on-write callback list, so callbacks may
 * register or unregister during delivery.
 */
package com.bradavan.dtcloud.device;

import android.os.Handler;
import android.os.Looper;

import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备消息分发：收到的设备数据在主线程交给每个已注册的回调
 */
public class DeviceControlCenter {
    private static final CopyOnWriteArrayList<DTIDeviceMessageCallback> mCallbacks = new CopyOnWriteArrayList<DTIDeviceMessageCallback>();
    private static Handler mHandler;

    public static void registerDeviceMessageCallback(DTIDeviceMessageCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public static void unregisterDeviceMessageCallback(DTIDeviceMessageCallback callback) {
        mCallbacks.remove(callback);
    }

    public static void onMessageReceive(final String mac, final byte[] data) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (DTIDeviceMessageCallback callback : mCallbacks) {
                    // Every callback gets the same data array without a copy, so a callback that
                    // changes it changes what later callbacks see.
                    callback.onMessageReceive(mac, data);
                }
            }
        });
    }

    private static synchronized Handler mainHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }
}
