/*
 * Builds a firmware result either from a device reply read as K text, tagged with the caller's
 * type, or from a broadcast's BroadcastDeviceInfo. Parse failures are printed and leave result at
 * -1.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceKData;

/**
 * 固件检测/升级回执（TCP 11、13）及固件下载通知（UDP 12，result 5 为下载完成）
 */
public class DTFirmwareUpgradeResult {
    private String mac;
    /**
     * -1 marks a result that could not be parsed, since parse errors are caught and swallowed.
     */
    private int result = -1;
    private int type;

    public static DTFirmwareUpgradeResult instance(String reply, int type) {
        DTFirmwareUpgradeResult r = new DTFirmwareUpgradeResult();
        // Set before parsing, so the type is kept even when the reply is unreadable; the broadcast
        // variant leaves it 0.
        r.type = type;
        try {
            DeviceKData data = DeviceKData.obtainDeviceResult(reply);
            r.mac = data.getMac();
            // A missing result key makes parseInt throw, which is caught; mac may already be set
            // while result stays -1.
            r.result = Integer.parseInt(data.get("result"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return r;
    }

    public static DTFirmwareUpgradeResult instance(BroadcastDeviceInfo info) {
        DTFirmwareUpgradeResult r = new DTFirmwareUpgradeResult();
        r.mac = info.getMac();
        try {
            // The mac is set outside the try, so it is kept even when the result text is not a
            // number.
            r.result = Integer.parseInt(info.getResult());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return r;
    }

    public String getMac() {
        return mac;
    }

    public int getResult() {
        return result;
    }
}
