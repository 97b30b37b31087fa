/*
 * Lets a component react to network changes, receiving the broadcast's Context and Intent as
 * delivered.
 */
package com.bradavan.dtcloud.net;

import android.content.Context;
import android.content.Intent;

/**
 * 网络状态变化观察者（DtCloudManager 收到网络变化广播时通知）
 */
public interface NetworkStateObserver {
    void onNetworkStateReceive(Context context, Intent intent);
}
