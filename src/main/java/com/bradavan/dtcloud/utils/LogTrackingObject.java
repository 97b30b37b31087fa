/*
 * Collects one packet's messages in order, each followed by "; ". It writes them as a single debug
 * line under the tag, and only if something was added.
 */
package com.bradavan.dtcloud.utils;

import com.brilevan.ucanwell.utils.Debugger;

/**
 * 一次收包处理的日志跟踪：记录各步骤，处理完后一并打印
 */
public class LogTrackingObject {
    private final String mTag;
    private final StringBuilder mLog = new StringBuilder();

    public LogTrackingObject(String tag) {
        this.mTag = tag;
    }

    public void addLog(String msg) {
        mLog.append(msg).append("; ");
    }

    public void toLogString() {
        if (mLog.length() > 0) {
            Debugger.logD(mTag, mLog.toString());
        }
    }
}
