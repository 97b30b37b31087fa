/*
 * Tracks a DeviceState per MAC with separate near (LAN reply) and remote (cloud notice) flags, and
 * tells callbacks on the main thread when a flag changes. A LAN reply marks a device near-online
 * and starts, once, a daemon timer. Every five seconds that timer turns near-offline any device
 * silent for longer than NEAR_STATE_TIMEOUT. Remote notices and allDeviceRemoteStateOff set the
 * remote flag. Each change is copied into a DTDeviceState snapshot before it is posted, and the
 * snapshot's isOnline picks which callback method runs.
 */
package com.bradavan.dtcloud.device;

import android.os.Handler;
import android.os.Looper;

import com.bradavan.dtcloud.device.receive.DeviceOnlineNoticeData;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.brilevan.ucanwell.zigbee.device.DeviceState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wi-Fi 设备在线状态：近场（局域网扫描回复）与远程（云端/MQTT）两种；状态变化时在主线程通知回调
 */
public class DeviceStateManager {
    /** 近场在线在这么久没收到设备回复后变为离线（三个扫描周期） */
    public static final long NEAR_STATE_TIMEOUT = 30 * 1000;
    /**
     * Timer period; combined with the 30 s timeout, a silent device is reported offline between 30
     * and 35 s after its last reply.
     */
    private static final long CHECK_PERIOD = 5 * 1000;

    private static DeviceStateManager mInstance;

    private final ConcurrentHashMap<String, DeviceState> mDeviceStates = new ConcurrentHashMap<String, DeviceState>();
    private final CopyOnWriteArrayList<DTIDeviceStateCallback> mCallbacks = new CopyOnWriteArrayList<DTIDeviceStateCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Timer mTimer;

    public static synchronized DeviceStateManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceStateManager();
        }
        return mInstance;
    }

    public DeviceState getDevicesState(String mac) {
        return mac == null ? null : mDeviceStates.get(mac);
    }

    public void putDeviceState(String mac, DeviceState state) {
        // Replaces any existing object for the MAC, and later updates act on the new object.
        mDeviceStates.put(mac, state);
    }

    public void addDeviceStateCallbacks(DTIDeviceStateCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeDeviceStateCallbacks(DTIDeviceStateCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * 收到设备的局域网回复：刷新近场在线时间；ip 为 null 时保留已知的 ip
     */
    public void broadcastMakeNearStateOnline(String mac, String ip) {
        if (mac == null) {
            return;
        }
        DeviceState state = obtain(mac);
        boolean changed;
        // Locked on the same monitor as the timer task, so the timestamp and the near flag change
        // as one step against the expiry check.
        synchronized (state) {
            if (ip != null) {
                state.setIp(ip);
            }
            state.setNearStateOnLastTime(System.currentTimeMillis());
            // Only a change from not-on to on is reported; repeated replies just refresh the time.
            changed = state.getNearState() != DeviceState.NEAR_STATE_ON;
            state.setNearState(DeviceState.NEAR_STATE_ON);
        }
        startTimeoutCheck();
        if (changed) {
            notifyState(state);
        }
    }

    public void updateRemoteStateMsg(DeviceOnlineNoticeData notice) {
        if (notice == null || notice.getMac() == null) {
            return;
        }
        DeviceState state = obtain(notice.getMac());
        int remote = notice.isOnline() ? DeviceState.REMOTE_STATE_ON : DeviceState.REMOTE_STATE_OFF;
        if (state.getRemoteState() != remote) {
            state.setRemoteState(remote);
            notifyState(state);
        }
    }

    public void allDeviceRemoteStateOff() {
        for (DeviceState state : mDeviceStates.values()) {
            if (state.getRemoteState() != DeviceState.REMOTE_STATE_OFF) {
                state.setRemoteState(DeviceState.REMOTE_STATE_OFF);
                notifyState(state);
            }
        }
    }

    private DeviceState obtain(String mac) {
        DeviceState state = mDeviceStates.get(mac);
        if (state == null) {
            state = new DeviceState();
            state.setMac(mac);
            // putIfAbsent settles two threads creating the same MAC at once: the loser drops its
            // object and uses the winner's, so there is one state per MAC.
            DeviceState old = mDeviceStates.putIfAbsent(mac, state);
            if (old != null) {
                state = old;
            }
        }
        return state;
    }

    private synchronized void startTimeoutCheck() {
        // The timer starts on the first LAN reply and is never cancelled, so it runs for the rest
        // of the process.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer("DeviceNearStateCheck", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                for (DeviceState state : mDeviceStates.values()) {
                    boolean expired;
                    synchronized (state) {
                        // Strictly greater: a reply exactly 30000 ms old keeps the device on, and
                        // one 30001 ms old turns it off.
                        expired = state.getNearState() == DeviceState.NEAR_STATE_ON
                                && now - state.getNearStateOnLastTime() > NEAR_STATE_TIMEOUT;
                        if (expired) {
                            state.setNearState(DeviceState.NEAR_STATE_OFF);
                        }
                    }
                    if (expired) {
                        notifyState(state);
                    }
                }
            }
        }, CHECK_PERIOD, CHECK_PERIOD);
    }

    private void notifyState(DeviceState state) {
        // The snapshot is taken now on the caller's thread, so later changes to state do not alter
        // what this notice reports.
        final DTDeviceState snapshot = DTDeviceState.instance(state);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DTIDeviceStateCallback callback : mCallbacks) {
                    if (snapshot.isOnline()) {
                        callback.onDeviceOnlineNotice(snapshot);
                    } else {
                        callback.onDeviceOfflineNotice(snapshot);
                    }
                }
            }
        });
    }
}
