package com.brilevan.ucanwell.zigbee.result;

/**
 * The envelope every cloud reply shares. Moshi maps fields by name, so errcode and errmsg are the
 * JSON keys. errcode 0 means success; errmsg is the text the screens toast otherwise.
 */
public class BaseResult {
    public int errcode;
    public String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
