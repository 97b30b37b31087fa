/*
 * Handles callbacks from the push service's base receiver. Only two callbacks act: a shown
 * notification has its content printed to standard output through show, and a registration result
 * is logged as success or failure with its error code. Every other callback is an empty override.
 */
package com.brilevan.ucanwell.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * 消息收发处理的接收类
 * 
 */
public class MessageReceiver extends XGPushBaseReceiver {
        public static final String LogTag = "TPushReceiver";
        private Intent intent = new Intent("com.brilevan.qitai.activity.UPDATE_LISTVIEW");

        /**
         * The context is ignored, and the text goes to standard output rather than through Log and
         * LogTag.
         */
        private void show(Context context, String text) {
        	System.out.println("MessageReceiver, text:  "+text);
        }

        @Override
        public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
                // Returns early when either argument is null, so getContent is never called on a
                // null result.
                if (context == null || notifiShowedRlt == null) {
                        return;
                }
                String content = notifiShowedRlt.getContent();
                show(context, "您有1条新消息, " + "通知被展示 ， " + content);
        }

        @Override
        public void onUnregisterResult(Context context, int errorCode) {
        }

        @Override
        public void onSetTagResult(Context context, int errorCode, String tagName) {
        }

        @Override
        public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        }

        @Override
        public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        }

        @Override
        public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
                // A null context or result ends the callback with nothing logged.
                if (context == null || message == null) {
                        return;
                }
                String text = "";
                // Only errorCode 0 counts as success; any other value is appended to the failure
                // text, so errorCode 2 logs the result object's text followed by the failure
                // message and 2.
                if (errorCode == 0) {
                        text = message + "注册成功";
                        // 在这里拿token
                        message.getToken();
                } else {
                        text = message + "注册失败，错误码：" + errorCode;
                }
                // Both outcomes are logged at debug level under LogTag.
                Log.d(LogTag, text);
        }

        @Override
        public void onTextMessage(Context context, XGPushTextMessage message) {
        }

}
