/*
 * Turns each ISettingListener callback into one in-app broadcast, under an action in the
 * com.sjg.yyt namespace. The codes and values are passed on unchanged. Most callbacks put a single
 * int under "result", but several use other keys ("state", "motionState", "buzzerState", "type",
 * "value", "time", "files" and the capacity keys), so a receiver must read the key its callback
 * sets. Only the two remote-defence callbacks forward contactId; every other callback drops it, so
 * those receivers cannot tell which camera replied.
 */
package com.brilevan.ucanwell.zigbee.jw;

import android.content.Intent;

import com.brilevan.ucanwell.MyApp;
import com.p2p.core.ISettingListener;

/**
 * 摄像头设置命令的回调，转成设置界面注册的 com.sjg.yyt.* 广播（结果码在 "result" 或 "state"，取值见各方法）
 */
public class SettingListener implements ISettingListener {

    /**
     * Every callback here sends through this method. setPackage keeps delivery inside this app.
     */
    private static void send(Intent intent) {
        intent.setPackage(MyApp.getInstance().getPackageName());
        MyApp.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onAckGetNpcSettings(String contactId, int result) {
        // Acknowledgement of the settings request; only the code is sent, under "result".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckCheckPassword(String contactId, int result) {
        // The password-check acknowledgement code is sent unchanged under "result".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_CHECK_PASSWORD");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetMotion(String contactId, int result) {
        // The acknowledgement of a motion-detection change goes under "result". The value itself
        // comes later through onRetSetMotion.
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_MOTION");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetBuzzer(String contactId, int result) {
        // The buzzer acknowledgement follows the same "result" pattern as the motion
        // acknowledgement.
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_BUZZER");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetVideoFormat(String contactId, int result) {
        // The video-format acknowledgement uses "result". The format itself arrives through
        // onRetGetVideoFormat under "type".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_VIDEO_FORMAT");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetVideoVolume(String contactId, int result) {
        // The volume acknowledgement code goes under "result"; the volume value is reported
        // separately under "value".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_VIDEO_VOLUME");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetImageReverse(String contactId, int result) {
        // Receivers must register this exact action string to get the image-reverse
        // acknowledgement.
        Intent intent = new Intent("com.sjg.yyt.ACK_VRET_SET_IMAGEREVERSE");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetRecordType(String contactId, int result) {
        // The record-type acknowledgement goes under "result".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_RECORD_TYPE");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetRecordTime(String contactId, int result) {
        // The record-time acknowledgement goes under "result". The time itself comes through
        // onRetGetRecordTime.
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_RECORD_TIME");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetRecordPlanTime(String contactId, int result) {
        // The plan-time acknowledgement code goes under "result".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_RECORD_PLAN_TIME");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetRemoteRecord(String contactId, int result) {
        // The remote-record acknowledgement goes under "result".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_REMOTE_RECORD");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckGetRecordFiles(String contactId, int result) {
        // This only acknowledges the file request. The names themselves arrive through
        // onRetGetRecordFiles under "files".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_GET_RECORD_FILES");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckGetSdCardCapacity(String contactId, int result) {
        // The capacity acknowledgement carries only a code. The sizes come through
        // onRetGetSdCardCapacity.
        Intent intent = new Intent("com.sjg.yyt.ACK_GET_SD_CARD_CAPACITY");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetSdFormat(String contactId, int result) {
        // The format acknowledgement is sent on ACK_GET_SD_CARD_FORMAT, so receivers must listen
        // for that name.
        Intent intent = new Intent("com.sjg.yyt.ACK_GET_SD_CARD_FORMAT");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckGetDeviceTime(String contactId, int result) {
        // The device-time acknowledgement goes under "result". The time string arrives through
        // onRetGetDeviceTime.
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_GET_TIME");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetDeviceTime(String contactId, int result) {
        // The acknowledgement of setting the device time goes under "result".
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_TIME");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetTimeZone(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_TIME_ZONE");
        // This acknowledgement puts its code under "state", not "result".
        intent.putExtra("state", result);
        send(intent);
    }

    @Override
    public void onAckSetDevicePassword(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_DEVICE_PASSWORD");
        // The device-password acknowledgement goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onAckSetVisitorPassword(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.ACK_RET_SET_VISITOR_DEVICE_PASSWORD");
        // Like the time-zone acknowledgement, the visitor-password acknowledgement uses "state"
        // rather than "result".
        intent.putExtra("state", result);
        send(intent);
    }

    @Override
    public void onRetGetRemoteDefence(String contactId, int state) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_REMOTE_DEFENCE");
        // contactId is forwarded here, so a receiver can tell which camera the defence state
        // belongs to.
        intent.putExtra("contactId", contactId);
        intent.putExtra("state", state);
        send(intent);
    }

    @Override
    public void onRetSetRemoteDefence(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_REMOTE_DEFENCE");
        intent.putExtra("contactId", contactId);
        // The set result goes under the same "state" key as the get reply, together with
        // contactId.
        intent.putExtra("state", result);
        send(intent);
    }

    @Override
    public void onRetGetMotion(String contactId, int state) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_MOTION");
        // The motion state uses its own key, "motionState".
        intent.putExtra("motionState", state);
        send(intent);
    }

    @Override
    public void onRetSetMotion(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_MOTION");
        // The motion set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetBuzzer(String contactId, int state) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_BUZZER");
        // The buzzer state uses its own key, "buzzerState".
        intent.putExtra("buzzerState", state);
        send(intent);
    }

    @Override
    public void onRetSetBuzzer(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_BUZZER");
        // The buzzer set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetVideoFormat(String contactId, int type) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_VIDEO_FORMAT");
        // The current video format goes under "type".
        intent.putExtra("type", type);
        send(intent);
    }

    @Override
    public void onRetSetVideoFormat(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_VIDEO_FORMAT");
        // The video-format set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetVideoVolume(String contactId, int value) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_VIDEO_VOLUME");
        // The volume is passed as a raw int under "value".
        intent.putExtra("value", value);
        send(intent);
    }

    @Override
    public void onRetSetVideoVolume(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_VIDEO_VOLUME");
        // The volume set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetImageReverse(String contactId, int type) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_IMAGE_REVERSE");
        // The image-reverse state goes under "type", the same key as the video format but on a
        // different action.
        intent.putExtra("type", type);
        send(intent);
    }

    @Override
    public void onRetGetRecordType(String contactId, int type) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_RECORD_TYPE");
        // The record type goes under "type".
        intent.putExtra("type", type);
        send(intent);
    }

    @Override
    public void onRetSetRecordType(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_RECORD_TYPE");
        // The record-type set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetRecordTime(String contactId, int time) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_RECORD_TIME");
        // The record time is an int under "time".
        intent.putExtra("time", time);
        send(intent);
    }

    @Override
    public void onRetSetRecordTime(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_RECORD_TIME");
        // The record-time set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetRecordPlanTime(String contactId, String time) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_RECORD_PLAN_TIME");
        // The plan time is a String under the same "time" key as the int record time. Receivers
        // tell them apart by action and must read it with getStringExtra.
        intent.putExtra("time", time);
        send(intent);
    }

    @Override
    public void onRetSetRecordPlanTime(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_RECORD_PLAN_TIME");
        // The plan-time set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetRemoteRecord(String contactId, int state) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_REMOTE_RECORD");
        // The remote-record state goes under "state".
        intent.putExtra("state", state);
        send(intent);
    }

    @Override
    public void onRetSetRemoteRecord(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_REMOTE_RECORD");
        // The remote-record set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetRecordFiles(String contactId, String[] files) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_RECORD_FILES");
        // The String array goes under "files", where IpcPlaybackListActivity's receiver reads it.
        // The array is sent as given.
        intent.putExtra("files", files);
        send(intent);
    }

    @Override
    public void onRetGetSdCardCapacity(String contactId, int totalCapacity, int remainCapacity, int sdCardId, int state) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_SD_CARD_CAPACITY");
        // The sizes, card id and state are sent unchanged; no unit conversion happens here.
        intent.putExtra("total_capacity", totalCapacity);
        intent.putExtra("remain_capacity", remainCapacity);
        intent.putExtra("SDcardID", sdCardId);
        intent.putExtra("state", state);
        send(intent);
    }

    @Override
    public void onRetGetUsbCapacity(String contactId, int totalCapacity, int remainCapacity, int usbId, int state) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_USB_CAPACITY");
        intent.putExtra("total_capacity", totalCapacity);
        intent.putExtra("remain_capacity", remainCapacity);
        // The USB id is stored under "SDcardID", the same keys as the SD card reply, so receivers
        // read both the same way and tell them apart only by action.
        intent.putExtra("SDcardID", usbId);
        intent.putExtra("state", state);
        send(intent);
    }

    @Override
    public void onRetSdFormat(String contactId, int result) {
        // The format result is sent on RET_GET_SD_CARD_FORMAT under "result".
        Intent intent = new Intent("com.sjg.yyt.RET_GET_SD_CARD_FORMAT");
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetDeviceTime(String contactId, String time) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_TIME");
        // The device time is a String under "time".
        intent.putExtra("time", time);
        send(intent);
    }

    @Override
    public void onRetSetDeviceTime(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_TIME");
        // The device-time set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetTimeZone(String contactId, int timeZone) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_TIME_ZONE");
        // The time zone is sent as an int under "state".
        intent.putExtra("state", timeZone);
        send(intent);
    }

    @Override
    public void onRetSetDevicePassword(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_DEVICE_PASSWORD");
        // The device-password set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetSetVisitorPassword(String contactId, int result) {
        Intent intent = new Intent("com.sjg.yyt.RET_SET_VISITOR_DEVICE_PASSWORD");
        // The visitor-password set result goes under "result".
        intent.putExtra("result", result);
        send(intent);
    }

    @Override
    public void onRetGetVisitorPassword(String contactId, int password) {
        Intent intent = new Intent("com.sjg.yyt.RET_GET_VISTOR_PASSWORD");
        // The visitor password itself is an int under "result", the key other callbacks use for
        // codes.
        intent.putExtra("result", password);
        send(intent);
    }
}
