/*
 * Success carries a result object; failure an error object and message.
 */
package com.bradavan.dtcloud.push;

/**
 * 操作结果回调
 */
public interface DTIOperateCallback {
    void onSuccess(Object result, int code);

    void onFail(Object error, int code, String message);
}
