// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: call-backs of the camera's settings commands.
// Named from the app's zigbee.jw.SettingListener, which implements it and turns each call-back into the com.sjg.yyt.* broadcast noted.
package com.p2p.core;

/**
 * Answers to the {@link P2PHandler} settings commands, on the main thread. Each command is first
 * acknowledged (onAck...: result {@link #ACK_OK}, {@link #ACK_NET_ERROR}, {@link #ACK_PASSWORD_ERROR}
 * or {@link #ACK_NO_RIGHTS}); after ACK_OK the values follow (onRet...). A set's result is 0 when
 * the camera took the value. The broadcast and its extras are named at each method.
 */
public interface ISettingListener {
    /** The camera did it. */
    int ACK_OK = 9997;
    /** No answer from the camera (unknown id, not online, not logged in); the caller may send again. */
    int ACK_NET_ERROR = 9998;
    /** The password is not the camera's. */
    int ACK_PASSWORD_ERROR = 9999;
    /** The visitor password: enough to watch, not to change settings. */
    int ACK_NO_RIGHTS = 9996;

    /** Defence states reported by {@link #onRetGetRemoteDefence}. */
    int DEFENCE_OFF = 0;
    int DEFENCE_ON = 1;
    int DEFENCE_PASSWORD_ERROR = 3;
    int DEFENCE_NET_ERROR = 4;

    /** Results of {@link #onRetSdFormat}. */
    int SD_FORMAT_OK = 0x50;
    int SD_FORMAT_FAIL = 0x51;
    int SD_NOT_EXIST = 0x52;

    // acknowledgements (extra "result" unless noted)

    /** ACK_RET_GET_NPC_SETTINGS */
    void onAckGetNpcSettings(String contactId, int result);

    /** ACK_RET_CHECK_PASSWORD */
    void onAckCheckPassword(String contactId, int result);

    /** ACK_RET_SET_MOTION */
    void onAckSetMotion(String contactId, int result);

    /** ACK_RET_SET_BUZZER */
    void onAckSetBuzzer(String contactId, int result);

    /** ACK_RET_SET_VIDEO_FORMAT */
    void onAckSetVideoFormat(String contactId, int result);

    /** ACK_RET_SET_VIDEO_VOLUME */
    void onAckSetVideoVolume(String contactId, int result);

    /** ACK_VRET_SET_IMAGEREVERSE */
    void onAckSetImageReverse(String contactId, int result);

    /** ACK_RET_SET_RECORD_TYPE */
    void onAckSetRecordType(String contactId, int result);

    /** ACK_RET_SET_RECORD_TIME */
    void onAckSetRecordTime(String contactId, int result);

    /** ACK_RET_SET_RECORD_PLAN_TIME */
    void onAckSetRecordPlanTime(String contactId, int result);

    /** ACK_RET_SET_REMOTE_RECORD */
    void onAckSetRemoteRecord(String contactId, int result);

    /** ACK_RET_GET_RECORD_FILES */
    void onAckGetRecordFiles(String contactId, int result);

    /** ACK_GET_SD_CARD_CAPACITY */
    void onAckGetSdCardCapacity(String contactId, int result);

    /** ACK_GET_SD_CARD_FORMAT */
    void onAckSetSdFormat(String contactId, int result);

    /** ACK_RET_GET_TIME */
    void onAckGetDeviceTime(String contactId, int result);

    /** ACK_RET_SET_TIME */
    void onAckSetDeviceTime(String contactId, int result);

    /** ACK_RET_SET_TIME_ZONE (extra "state") */
    void onAckSetTimeZone(String contactId, int result);

    /** ACK_RET_SET_DEVICE_PASSWORD */
    void onAckSetDevicePassword(String contactId, int result);

    /** ACK_RET_SET_VISITOR_DEVICE_PASSWORD (extra "state") */
    void onAckSetVisitorPassword(String contactId, int result);

    // values

    /** RET_GET_REMOTE_DEFENCE (extras "contactId", "state"): one of the DEFENCE_ values. */
    void onRetGetRemoteDefence(String contactId, int state);

    /** RET_SET_REMOTE_DEFENCE (extras "contactId", "state"): 0 done, else a DEFENCE_ error value. */
    void onRetSetRemoteDefence(String contactId, int result);

    /** RET_GET_MOTION (extra "motionState"): 1 on, 0 off. */
    void onRetGetMotion(String contactId, int state);

    /** RET_SET_MOTION */
    void onRetSetMotion(String contactId, int result);

    /** RET_GET_BUZZER (extra "buzzerState"): 0 off, 1..3 minutes. */
    void onRetGetBuzzer(String contactId, int state);

    /** RET_SET_BUZZER */
    void onRetSetBuzzer(String contactId, int result);

    /** RET_GET_VIDEO_FORMAT (extra "type"): 1 PAL, 0 NTSC. */
    void onRetGetVideoFormat(String contactId, int type);

    /** RET_SET_VIDEO_FORMAT */
    void onRetSetVideoFormat(String contactId, int result);

    /** RET_GET_VIDEO_VOLUME (extra "value") */
    void onRetGetVideoVolume(String contactId, int value);

    /** RET_SET_VIDEO_VOLUME */
    void onRetSetVideoVolume(String contactId, int result);

    /** RET_GET_IMAGE_REVERSE (extra "type"): 1 the picture is turned upside down, 0 not. */
    void onRetGetImageReverse(String contactId, int type);

    /** RET_GET_RECORD_TYPE (extra "type"): 0 manual, 1 on alarm, 2 by plan. */
    void onRetGetRecordType(String contactId, int type);

    /** RET_SET_RECORD_TYPE */
    void onRetSetRecordType(String contactId, int result);

    /** RET_GET_RECORD_TIME (extra "time"): alarm recording length code 0..2. */
    void onRetGetRecordTime(String contactId, int time);

    /** RET_SET_RECORD_TIME */
    void onRetSetRecordTime(String contactId, int result);

    /** RET_GET_RECORD_PLAN_TIME (extra "time", String "HH:MM-HH:MM") */
    void onRetGetRecordPlanTime(String contactId, String time);

    /** RET_SET_RECORD_PLAN_TIME */
    void onRetSetRecordPlanTime(String contactId, int result);

    /** RET_GET_REMOTE_RECORD (extra "state"): 1 recording, 0 not. */
    void onRetGetRemoteRecord(String contactId, int state);

    /** RET_SET_REMOTE_RECORD */
    void onRetSetRemoteRecord(String contactId, int result);

    /** RET_GET_RECORD_FILES (extra "files", String[]): the recordings' file names, oldest first. */
    void onRetGetRecordFiles(String contactId, String[] files);

    /**
     * RET_GET_SD_CARD_CAPACITY (extras "total_capacity", "remain_capacity" in MB, "SDcardID",
     * "state" 1 present / 0 none).
     */
    void onRetGetSdCardCapacity(String contactId, int totalCapacity, int remainCapacity, int sdCardId, int state);

    /** RET_GET_USB_CAPACITY (same extras as the SD card's, "SDcardID" holding the drive's id). */
    void onRetGetUsbCapacity(String contactId, int totalCapacity, int remainCapacity, int usbId, int state);

    /** RET_GET_SD_CARD_FORMAT (extra "result"): SD_FORMAT_OK, SD_FORMAT_FAIL or SD_NOT_EXIST. */
    void onRetSdFormat(String contactId, int result);

    /** RET_GET_TIME (extra "time", String "yyyy-MM-dd HH:mm", the camera's clock in its time zone) */
    void onRetGetDeviceTime(String contactId, String time);

    /** RET_SET_TIME */
    void onRetSetDeviceTime(String contactId, int result);

    /** RET_GET_TIME_ZONE (extra "state"): the zone code the settings screen sends. */
    void onRetGetTimeZone(String contactId, int timeZone);

    /** RET_SET_DEVICE_PASSWORD */
    void onRetSetDevicePassword(String contactId, int result);

    /** RET_SET_VISITOR_DEVICE_PASSWORD */
    void onRetSetVisitorPassword(String contactId, int result);

    /** RET_GET_VISTOR_PASSWORD (extra "result"): the visitor password as a number, 0 when none is set. */
    void onRetGetVisitorPassword(String contactId, int password);
}
