/*
 * Reads a delete reply as device K text through DeviceKData and keeps only its result value. If
 * parsing throws, the trace is printed and getResult returns null.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.receive.DeviceKData;

/**
 * 删除设备账户回执：result 为 "1" 成功，"2" 无权限
 */
public class DTAccountDeleteResult {
    private String result;

    public static DTAccountDeleteResult instance(String reply) {
        DTAccountDeleteResult r = new DTAccountDeleteResult();
        try {
            r.result = DeviceKData.obtainDeviceResult(reply).get("result");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return r;
    }

    public String getResult() {
        return result;
    }
}
