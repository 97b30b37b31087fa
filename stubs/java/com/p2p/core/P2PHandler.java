// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: the P2P link to the cameras.
// Talks to the simulated cameras of SimulatedCamera; every answer comes through the two listeners given to p2pInit, on the main thread.
// The app's code names no SDK call for the smart-link or for the list of recordings: startSmartLink and getRecordFiles
// are named here in the style of the others.
package com.p2p.core;

import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class P2PHandler {
    /** How long a request to a camera that doesn't answer waits before it reports the network error. */
    static final long NO_ANSWER_MS = 3000;

    private static final P2PHandler INSTANCE = new P2PHandler();

    private final SecureRandom random = new SecureRandom();
    /** Verify codes the camera cloud handed out at login, by user id. */
    private final Map<String, int[]> issuedCodes = new HashMap<>();
    private volatile String connectedUserId;
    private volatile Handler handler;
    private volatile IP2PListener p2pListener;
    private volatile ISettingListener settingListener;
    private volatile Call call;

    /** The live-video call in progress. */
    static class Call {
        final SimulatedCamera camera;
        final String callId;
        volatile int videoMode;
        volatile boolean micOpen;
        /** Counted among the camera's viewers (from the accept on). */
        boolean watching;
        final long startedAt = System.currentTimeMillis();

        Call(SimulatedCamera camera, String callId, int videoMode) {
            this.camera = camera;
            this.callId = callId;
            this.videoMode = videoMode;
        }
    }

    private interface Ack {
        void send(ISettingListener listener, String contactId, int result);
    }

    private interface Work {
        void run(ISettingListener listener, String contactId, SimulatedCamera camera);
    }

    public static P2PHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Turns a password as typed into the form the cameras compare: a number of up to nine digits
     * stays as it is, any other text becomes a number taken from its MD5 digest.
     */
    public String EntryPassword(String password) {
        if (password.matches("\\d{1,9}")) {
            return password;
        }
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            int n = ((d[0] & 0x7f) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
            return String.valueOf(n);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized int[] issueCodes(String userId) {
        int[] codes = {random.nextInt(Integer.MAX_VALUE), random.nextInt(Integer.MAX_VALUE)};
        issuedCodes.put(userId, codes);
        return codes;
    }

    /** Opens the link for a user the camera cloud logged in, checking the two verify codes it handed out. */
    public synchronized boolean p2pConnect(String userId, int code1, int code2) {
        int[] codes = issuedCodes.get(userId);
        if (codes == null || codes[0] != code1 || codes[1] != code2) {
            return false;
        }
        connectedUserId = userId;
        return true;
    }

    public void p2pInit(Context context, IP2PListener p2pListener, ISettingListener settingListener) {
        this.handler = new Handler(context.getMainLooper());
        this.p2pListener = p2pListener;
        this.settingListener = settingListener;
    }

    public void p2pDisconnect() {
        endCall();
        connectedUserId = null;
    }

    Call getCall() {
        return call;
    }

    private SimulatedCamera reachable(String idOrLanPart) {
        return connectedUserId == null ? null : SimulatedCamera.find(idOrLanPart);
    }

    // live video

    public void call(String loginId, final String password, boolean isOutCall, int callType, String callId,
                     String ipAddress, String pushMessage, int videoMode, String contactId) {
        final IP2PListener listener = p2pListener;
        if (listener == null) {
            return;
        }
        endCall();
        boolean loggedIn = loginId != null && loginId.equals(connectedUserId);
        SimulatedCamera camera = loggedIn ? reachable(callId) : null;
        if (loggedIn && camera == null && ipAddress != null && ipAddress.lastIndexOf('.') >= 0) {
            camera = reachable(ipAddress.substring(ipAddress.lastIndexOf('.') + 1));
        }
        if (camera == null) {
            handler.postDelayed(() -> listener.onCallReject(callId, IP2PListener.REJECT_NO_ANSWER), NO_ANSWER_MS);
            return;
        }
        final Call c = new Call(camera, callId, videoMode >= 5 && videoMode <= 7 ? videoMode : 6);
        call = c;
        handler.post(() -> {
            if (call != c) {
                return;
            }
            if (c.camera.rights(password) == SimulatedCamera.RIGHTS_NONE) {
                call = null;
                listener.onCallReject(callId, IP2PListener.REJECT_PASSWORD);
                return;
            }
            c.watching = true;
            c.camera.viewers++;
            listener.onCallAccept(callId, c.videoMode, 1);
            listener.onCallReady(callId);
            listener.onMonitorNumberChange(callId, c.camera.viewers);
        });
    }

    public void reject() {
        final Call c = call;
        final IP2PListener listener = p2pListener;
        endCall();
        if (c != null && listener != null) {
            handler.post(() -> listener.onCallReject(c.callId, IP2PListener.REJECT_HANG_UP));
        }
    }

    private void endCall() {
        final Call c = call;
        call = null;
        if (c != null && handler != null) {
            handler.post(() -> {
                if (c.watching) {
                    c.watching = false;
                    c.camera.viewers--;
                }
            });
        }
    }

    /** The simulated cameras send no sound; their picture flows from the accept on. */
    public void openAudioAndStartPlaying(int mode) {
    }

    /** Switches the stream of the call in progress: 5 standard, 6 normal, 7 high definition. */
    public void setVideoMode(int mode) {
        Call c = call;
        if (c != null && mode >= 5 && mode <= 7) {
            c.videoMode = mode;
            System.out.println("[camera] " + c.callId + " video " + MediaPlayer.QUALITY[mode - 5]);
        }
    }

    void setMicOpen(boolean open) {
        Call c = call;
        if (c != null) {
            c.micOpen = open;
        }
    }

    // settings

    /**
     * Sends one command: an unknown or unreachable camera answers the network error after a while;
     * otherwise the password is checked (settings need the admin password), acknowledged, and on success the work runs on the main
     * thread (where the camera's state lives).
     */
    private void command(final String idOrLanPart, final String password, final Ack ack, final Work work) {
        final ISettingListener listener = settingListener;
        if (listener == null) {
            return;
        }
        final SimulatedCamera camera = reachable(idOrLanPart);
        if (camera == null) {
            handler.postDelayed(() -> ack.send(listener, idOrLanPart, ISettingListener.ACK_NET_ERROR), NO_ANSWER_MS);
            return;
        }
        handler.post(() -> {
            int rights = camera.rights(password);
            int result = rights == SimulatedCamera.RIGHTS_ADMIN ? ISettingListener.ACK_OK
                    : rights == SimulatedCamera.RIGHTS_VISITOR ? ISettingListener.ACK_NO_RIGHTS : ISettingListener.ACK_PASSWORD_ERROR;
            ack.send(listener, idOrLanPart, result);
            if (result == ISettingListener.ACK_OK) {
                work.run(listener, idOrLanPart, camera);
            }
        });
    }

    public void checkPassword(String contactId, String password) {
        command(contactId, password, ISettingListener::onAckCheckPassword, (l, id, c) -> { });
    }

    /** Reports everything the settings screens show. */
    public void getNpcSettings(String contactId, String password) {
        command(contactId, password, ISettingListener::onAckGetNpcSettings, (l, id, c) -> {
            l.onRetGetVideoFormat(id, c.videoFormat);
            l.onRetGetVideoVolume(id, c.volume);
            l.onRetGetImageReverse(id, c.imageReverse);
            l.onRetGetRecordType(id, c.recordType);
            l.onRetGetRecordTime(id, c.recordTime);
            l.onRetGetRecordPlanTime(id, c.plan());
            l.onRetGetRemoteRecord(id, c.remoteRecord);
            l.onRetGetMotion(id, c.motion);
            l.onRetGetBuzzer(id, c.buzzer);
            l.onRetGetTimeZone(id, c.timeZone);
            l.onRetGetVisitorPassword(id, c.visitorPassword);
        });
    }

    public void getDefenceStates(final String contactId, final String password) {
        final ISettingListener listener = settingListener;
        if (listener == null) {
            return;
        }
        final SimulatedCamera camera = reachable(contactId);
        if (camera == null) {
            handler.postDelayed(() -> listener.onRetGetRemoteDefence(contactId, ISettingListener.DEFENCE_NET_ERROR), NO_ANSWER_MS);
            return;
        }
        handler.post(() -> listener.onRetGetRemoteDefence(contactId,
                camera.rights(password) != SimulatedCamera.RIGHTS_NONE ? camera.defence : ISettingListener.DEFENCE_PASSWORD_ERROR));
    }

    public void setRemoteDefence(final String contactId, final String password, final int state) {
        final ISettingListener listener = settingListener;
        if (listener == null) {
            return;
        }
        final SimulatedCamera camera = reachable(contactId);
        if (camera == null) {
            handler.postDelayed(() -> listener.onRetSetRemoteDefence(contactId, ISettingListener.DEFENCE_NET_ERROR), NO_ANSWER_MS);
            return;
        }
        handler.post(() -> {
            boolean admin = camera.rights(password) == SimulatedCamera.RIGHTS_ADMIN;
            if (admin && (state == 0 || state == 1)) {
                camera.defence = state;
            }
            listener.onRetSetRemoteDefence(contactId, admin ? (state == 0 || state == 1 ? 0 : 1)
                    : ISettingListener.DEFENCE_PASSWORD_ERROR);
        });
    }

    private static int result(boolean done) {
        return done ? 0 : 1;
    }

    public void setMotion(String contactId, String password, final int state) {
        command(contactId, password, ISettingListener::onAckSetMotion, (l, id, c) -> {
            boolean ok = state == 0 || state == 1;
            if (ok) {
                c.motion = state;
            }
            l.onRetSetMotion(id, result(ok));
        });
    }

    public void setBuzzer(String contactId, String password, final int state) {
        command(contactId, password, ISettingListener::onAckSetBuzzer, (l, id, c) -> {
            boolean ok = state >= 0 && state <= 3;
            if (ok) {
                c.buzzer = state;
            }
            l.onRetSetBuzzer(id, result(ok));
        });
    }

    public void setVideoFormat(String contactId, String password, final int format) {
        command(contactId, password, ISettingListener::onAckSetVideoFormat, (l, id, c) -> {
            boolean ok = format == 0 || format == 1;
            if (ok) {
                c.videoFormat = format;
            }
            l.onRetSetVideoFormat(id, result(ok));
        });
    }

    public void setVideoVolume(String contactId, String password, final int volume) {
        command(contactId, password, ISettingListener::onAckSetVideoVolume, (l, id, c) -> {
            boolean ok = volume >= 0;
            if (ok) {
                c.volume = volume;
            }
            l.onRetSetVideoVolume(id, result(ok));
        });
    }

    /** The camera takes 0 or 1 and says so in the acknowledgement alone. */
    public void setImageReverse(String contactId, String password, final int reverse) {
        command(contactId, password, ISettingListener::onAckSetImageReverse, (l, id, c) -> {
            if (reverse == 0 || reverse == 1) {
                c.imageReverse = reverse;
            }
        });
    }

    public void setRecordType(String contactId, String password, final int type) {
        command(contactId, password, ISettingListener::onAckSetRecordType, (l, id, c) -> {
            boolean ok = type >= 0 && type <= 2;
            if (ok) {
                c.recordType = type;
            }
            l.onRetSetRecordType(id, result(ok));
        });
    }

    public void setRecordTime(String contactId, String password, final int time) {
        command(contactId, password, ISettingListener::onAckSetRecordTime, (l, id, c) -> {
            boolean ok = time >= 0 && time <= 2;
            if (ok) {
                c.recordTime = time;
            }
            l.onRetSetRecordTime(id, result(ok));
        });
    }

    public void setRecordPlanTime(String contactId, String password, final String time) {
        command(contactId, password, ISettingListener::onAckSetRecordPlanTime,
                (l, id, c) -> l.onRetSetRecordPlanTime(id, result(c.setPlan(time))));
    }

    /** Starting a manual recording and stopping it makes a recording on the camera's storage. */
    public void setRemoteRecord(String contactId, String password, final int state) {
        command(contactId, password, ISettingListener::onAckSetRemoteRecord, (l, id, c) -> {
            boolean ok = state == 0 || state == 1;
            if (ok && state != c.remoteRecord) {
                if (state == 1) {
                    c.recordingSince = c.clock("yyyy-MM-dd_HH-mm-ss");
                } else {
                    c.recordings.add(c.recordingSince + "_M.av");
                }
            }
            if (ok) {
                c.remoteRecord = state;
            }
            l.onRetSetRemoteRecord(id, result(ok));
        });
    }

    /** Reports the recordings on the camera's storage, by file name, oldest first. */
    public void getRecordFiles(String contactId, String password) {
        command(contactId, password, ISettingListener::onAckGetRecordFiles,
                (l, id, c) -> l.onRetGetRecordFiles(id, c.recordings.toArray(new String[0])));
    }

    /**
     * Sends the phone's network and its password to the cameras not yet on a network, as the
     * smart-link does over the air: each joins the network named with the password sent.
     */
    public void startSmartLink(String ssid, String password) {
        for (SimulatedCamera camera : SimulatedCamera.all()) {
            if (!camera.online && ssid != null && !ssid.isEmpty()) {
                camera.wifiSsid = ssid;
                camera.wifiPassword = password;
                camera.online = true;
            }
        }
    }

    /** Reports the storage: the SD card slot always, a USB drive where the camera has one. */
    public void getSdCardCapacity(String contactId, String password, String command) {
        command(contactId, password, ISettingListener::onAckGetSdCardCapacity, (l, id, c) -> {
            int remain = c.storageTotal - c.storageUsed;
            if (c.hasSdCard) {
                l.onRetGetSdCardCapacity(id, c.storageTotal, remain, SimulatedCamera.SD_CARD_ID, 1);
            } else {
                l.onRetGetSdCardCapacity(id, 0, 0, SimulatedCamera.SD_CARD_ID, 0);
                l.onRetGetUsbCapacity(id, c.storageTotal, remain, SimulatedCamera.USB_DRIVE_ID, 1);
            }
        });
    }

    public void setSdFormat(String contactId, String password, final int sdCardId) {
        command(contactId, password, ISettingListener::onAckSetSdFormat, (l, id, c) -> {
            if (!c.hasSdCard) {
                l.onRetSdFormat(id, ISettingListener.SD_NOT_EXIST);
            } else if (sdCardId != SimulatedCamera.SD_CARD_ID) {
                l.onRetSdFormat(id, ISettingListener.SD_FORMAT_FAIL);
            } else {
                c.storageUsed = 0;
                l.onRetSdFormat(id, ISettingListener.SD_FORMAT_OK);
            }
        });
    }

    public void getDeviceTime(String contactId, String password) {
        command(contactId, password, ISettingListener::onAckGetDeviceTime,
                (l, id, c) -> l.onRetGetDeviceTime(id, c.clock("yyyy-MM-dd HH:mm")));
    }

    public void setDeviceTime(String contactId, String password, final String time) {
        command(contactId, password, ISettingListener::onAckSetDeviceTime,
                (l, id, c) -> l.onRetSetDeviceTime(id, result(c.setClock(time))));
    }

    /** Zone codes as the time settings screen sends them: 0..23 are UTC-11..UTC+12, 24..29 the half-hour zones. */
    public void setTimeZone(String contactId, String password, final int timeZone) {
        command(contactId, password, ISettingListener::onAckSetTimeZone, (l, id, c) -> {
            if (timeZone >= 0 && timeZone <= 29) {
                c.timeZone = timeZone;
            }
        });
    }

    /** The old password is the one the command is sent with. */
    public void setDevicePassword(String contactId, String oldPassword, final String newPassword) {
        command(contactId, oldPassword, ISettingListener::onAckSetDevicePassword, (l, id, c) -> {
            boolean ok = newPassword != null && !newPassword.isEmpty();
            if (ok) {
                c.adminPassword = newPassword;
            }
            l.onRetSetDevicePassword(id, result(ok));
        });
    }

    /** The visitor password is a number (as EntryPassword leaves one of up to nine digits). */
    public void setDeviceVisitorPassword(String contactId, String password, final String visitorPassword) {
        command(contactId, password, ISettingListener::onAckSetVisitorPassword, (l, id, c) -> {
            boolean ok = visitorPassword != null && visitorPassword.matches("[1-9]\\d{0,8}");
            if (ok) {
                c.visitorPassword = Integer.parseInt(visitorPassword);
            }
            l.onRetSetVisitorPassword(id, result(ok));
        });
    }
}
