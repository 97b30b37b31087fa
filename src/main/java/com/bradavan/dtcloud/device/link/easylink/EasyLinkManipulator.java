/*
 * Lazily created process-wide LinkManipulator for EasyLink modules; it adds no behavior but keeps
 * its own session apart from the other subclasses.
 */
package com.bradavan.dtcloud.device.link.easylink;

import com.bradavan.dtcloud.device.link.LinkManipulator;

/**
 * EasyLink 模块配网
 */
public class EasyLinkManipulator extends LinkManipulator {
    private static EasyLinkManipulator mInstance;

    public static synchronized EasyLinkManipulator getInstance() {
        if (mInstance == null) {
            mInstance = new EasyLinkManipulator();
        }
        return mInstance;
    }
}
