/*
 * Stateless static helpers used by the camera code for pauses, input checks, file cleanup and time
 * strings.
 */
package com.brilevan.ucanwell.zigbee.jw.data;

import java.io.File;
import java.util.Locale;

/**
 * 摄像头用到的工具方法
 */
public class Utils {
    public static void sleepThread(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** 只由数字组成（非空） */
    public static boolean isNumeric(String s) {
        // Without Unicode flags, \d matches only 0-9, and + rejects "". So "0123" is true, while
        // "" and "12a" are false.
        return s != null && s.matches("\\d+");
    }

    /** 删除文件或整个目录 */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted first because a directory can only be deleted once it is
                // empty; failed deletes are ignored.
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** 录像计划时间 "HH:MM-HH:MM" */
    public static String convertPlanTime(int hourFrom, int minuteFrom, int hourTo, int minuteTo) {
        // Each part is padded to two digits, so (8, 5, 17, 30) gives "08:05-17:30". Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", hourFrom, minuteFrom, hourTo, minuteTo);
    }

    /** 设备时间 "yy-MM-dd HH:mm"，年份传入 year - 2000 */
    public static String convertDeviceTime(int year, int month, int day, int hour, int minute) {
        return String.format(Locale.US, "%02d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
    }
}
