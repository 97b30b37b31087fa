/*
 * Gson fills the cloud's error code and message.
 */
package com.bradavan.dtcloud.push;

/**
 * 云端请求结果（Gson）
 */
public class DTRequestResult {
    public int errcode;
    public String errmsg;
}
