/*
 * Lazily created process-wide LinkManipulator for EZConnect modules; it adds no behavior but keeps
 * its own session apart from the other subclasses.
 */
package com.bradavan.dtcloud.device.link.marvellez;

import com.bradavan.dtcloud.device.link.LinkManipulator;

/**
 * EZConnect 模块配网
 */
public class MarvellezLinkManipulator extends LinkManipulator {
    private static MarvellezLinkManipulator mInstance;

    public static synchronized MarvellezLinkManipulator getInstance() {
        if (mInstance == null) {
            mInstance = new MarvellezLinkManipulator();
        }
        return mInstance;
    }
}
