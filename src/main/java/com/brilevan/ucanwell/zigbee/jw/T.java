/*
 * Static shortcuts that show a Toast from a string resource or plain text, either short or with a
 * given duration; like any Toast, call them on a thread with a Looper.
 */
package com.brilevan.ucanwell.zigbee.jw;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具
 */
public class T {
    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
