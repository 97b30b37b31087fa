/*
 * Returns the camera account saved in preferences as an Account, reading the stored login id on
 * every call instead of caching it.
 */
package com.brilevan.ucanwell.zigbee.jw.data;

import android.content.Context;

import com.brilevan.ucanwell.business.DHomePrefs_;

/**
 * 当前摄像头账号：登录摄像头云后保存的用户 id（DHomePrefs.gwellLoginId）
 */
public class AccountPersist {
    private static AccountPersist instance;

    public static synchronized AccountPersist getInstance() {
        if (instance == null) {
            instance = new AccountPersist();
        }
        return instance;
    }

    /** 没有保存的账号时返回 null */
    public Account getActiveAccountInfo(Context context) {
        String id = new DHomePrefs_(context).gwellLoginId().get();
        // Null and empty ids both mean no login, so callers get null rather than an Account with a
        // blank id.
        if (id == null || id.isEmpty()) {
            return null;
        }
        Account account = new Account();
        account.three_number = id;
        return account;
    }
}
