/*
 * Lazily created process-wide LinkManipulator for ESPTouch modules; it adds no behavior but keeps
 * its own session apart from the other subclasses.
 */
package com.bradavan.dtcloud.device.link.lexin;

import com.bradavan.dtcloud.device.link.LinkManipulator;

/**
 * ESPTouch 模块配网
 */
public class EsptouchManipulator extends LinkManipulator {
    private static EsptouchManipulator mInstance;

    public static synchronized EsptouchManipulator getInstance() {
        if (mInstance == null) {
            mInstance = new EsptouchManipulator();
        }
        return mInstance;
    }
}
