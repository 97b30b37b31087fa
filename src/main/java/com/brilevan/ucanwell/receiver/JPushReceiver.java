/*
 * Handles only JPush custom-message broadcasts and returns on any other action. When the extras
 * JSON has type "xiaobai", it sends the action_xiao_bai_result broadcast with no data. Null
 * extras, a missing type or text that is not JSON send nothing.
 */
package com.brilevan.ucanwell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送自定义消息的接收类：小白体温贴绑定成功的推送转为 action_xiao_bai_result 广播，
 * 添加小白的第二步收到后关闭
 */
public class JPushReceiver extends BroadcastReceiver {
        public static final String LogTag = "JPushReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
                if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                        return;
                }
                String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
                Log.d(LogTag, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE) + " " + extras);
                try {
                        // optString returns no match for a missing type. Text that is not JSON
                        // throws JSONException, which is only printed.
                        if (extras != null && "xiaobai".equals(new JSONObject(extras).optString("type"))) {
                                context.sendBroadcast(new Intent("action_xiao_bai_result"));
                        }
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }
}
