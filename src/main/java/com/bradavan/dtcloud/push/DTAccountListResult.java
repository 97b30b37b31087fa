/*
 * Reads an account list reply as device K text through DeviceKData, keeping the result value and
 * splitting accounts on commas. A reply without accounts gives an empty list. A reply that throws
 * while parsing gives a null list, so callers can tell the two cases apart.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.receive.DeviceKData;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备账户列表回执：result$1&accounts$a,b,c；result 为 "2" 表示无权限
 */
public class DTAccountListResult {
    private String result;
    private List<String> accounts;

    public static DTAccountListResult instance(String reply) {
        DTAccountListResult r = new DTAccountListResult();
        try {
            DeviceKData data = DeviceKData.obtainDeviceResult(reply);
            r.result = data.get("result");
            // Created before accounts is read, so a missing key still yields an empty list rather
            // than null.
            r.accounts = new ArrayList<String>();
            String list = data.get("accounts");
            if (list != null) {
                // For example "a,b,c" gives three entries; trailing commas are dropped by split,
                // so "a,b," gives two.
                for (String s : list.split(",")) {
                    r.accounts.add(s);
                }
            }
        } catch (Throwable e) {
            // 无法解析的回执：accounts 为 null
            r.accounts = null;
        }
        return r;
    }

    public String getResult() {
        return result;
    }

    public List<String> getAccounts() {
        return accounts;
    }
}
