/*
 * Lazily created process-wide LinkManipulator for SmartLink modules; it adds no behavior but keeps
 * its own session apart from the other subclasses.
 */
package com.bradavan.dtcloud.device.link.smartlink;

import com.bradavan.dtcloud.device.link.LinkManipulator;

/**
 * SmartLink 模块配网
 */
public class HfLinkManipulator extends LinkManipulator {
    private static HfLinkManipulator mInstance;

    public static synchronized HfLinkManipulator getInstance() {
        if (mInstance == null) {
            mInstance = new HfLinkManipulator();
        }
        return mInstance;
    }
}
