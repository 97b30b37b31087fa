// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: one simulated camera and its settings.
// The cameras are a setting (system property p2p.cameras, "id:password,id:password"); P2PHandler reads and changes them.
// Those of p2p.new_cameras (same form) are not yet on a network: they join the one a smart-link sends them.
package com.p2p.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SimulatedCamera {
    static final String CAMERAS_PROPERTY = "p2p.cameras";
    static final String DEFAULT_CAMERAS = "3000001:123456,3000002:123456";
    static final String NEW_CAMERAS_PROPERTY = "p2p.new_cameras";
    static final String DEFAULT_NEW_CAMERAS = "3000003:123456";

    static final int RIGHTS_NONE = 0, RIGHTS_VISITOR = 1, RIGHTS_ADMIN = 2;
    /** The SD card's id has bit 4 set, a USB drive's has not. */
    static final int SD_CARD_ID = 0x11, USB_DRIVE_ID = 0x01;

    private static List<SimulatedCamera> cameras;

    final String id;
    /** Last part of the camera's LAN address; requests may name it instead of the id. */
    final String lanPart;
    final int tint;
    String adminPassword;
    int visitorPassword;

    int defence = 0, motion = 1, buzzer = 1, videoFormat = 1, volume = 5, imageReverse = 0;
    int recordType = 0, recordTime = 0, remoteRecord = 0;
    int planStartMinute = 8 * 60, planEndMinute = 18 * 60;
    int timeZone = 19;
    long clockOffset = 0;
    final boolean hasSdCard;
    int storageTotal, storageUsed;
    int viewers = 0;
    /** On a network (reachable and found by the LAN search); the network it joined and its password. */
    boolean online = true;
    String wifiSsid, wifiPassword;
    /** The recordings on its storage, by file name, and the start of the manual recording running. */
    final List<String> recordings = new ArrayList<>();
    String recordingSince;

    private SimulatedCamera(String id, String password, int index) {
        this.id = id;
        this.lanPart = String.valueOf(101 + index);
        this.adminPassword = P2PHandler.getInstance().EntryPassword(password);
        this.hasSdCard = index % 2 == 0;
        this.storageTotal = hasSdCard ? 7580 : 14800;
        this.storageUsed = hasSdCard ? 1214 : 3020;
        this.tint = index % 2 == 0 ? 0xFF27496D : 0xFF2E6B4F;
    }

    static synchronized List<SimulatedCamera> all() {
        if (cameras == null) {
            cameras = new ArrayList<>();
            String[] settings = {System.getProperty(CAMERAS_PROPERTY, DEFAULT_CAMERAS),
                    System.getProperty(NEW_CAMERAS_PROPERTY, DEFAULT_NEW_CAMERAS)};
            for (int list = 0; list < settings.length; list++) {
                for (String entry : settings[list].split(",")) {
                    String[] idAndPassword = entry.trim().split(":", 2);
                    if (idAndPassword.length == 2) {
                        SimulatedCamera camera = new SimulatedCamera(idAndPassword[0], idAndPassword[1], cameras.size());
                        camera.online = list == 0;
                        cameras.add(camera);
                    }
                }
            }
        }
        return cameras;
    }

    /** The camera on the network that a request names by id or by the last part of its LAN address. */
    static SimulatedCamera find(String idOrLanPart) {
        for (SimulatedCamera camera : all()) {
            if (camera.online && (camera.id.equals(idOrLanPart) || camera.lanPart.equals(idOrLanPart))) {
                return camera;
            }
        }
        return null;
    }

    int rights(String password) {
        if (adminPassword.equals(password)) {
            return RIGHTS_ADMIN;
        }
        if (visitorPassword != 0 && String.valueOf(visitorPassword).equals(password)) {
            return RIGHTS_VISITOR;
        }
        return RIGHTS_NONE;
    }

    /** Offset of the zone code from UTC in minutes; codes 0..23 are UTC-11..UTC+12, 24..29 the half-hour zones. */
    static int zoneMinutes(int code) {
        switch (code) {
            case 24: return 5 * 60 + 30;
            case 25: return 3 * 60 + 30;
            case 26: return 4 * 60 + 30;
            case 27: return 6 * 60 + 30;
            case 28: return 9 * 60 + 30;
            case 29: return -(3 * 60 + 30);
            default: return (code - 11) * 60;
        }
    }

    private SimpleDateFormat clockFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private long localNow() {
        return System.currentTimeMillis() + clockOffset + zoneMinutes(timeZone) * 60000L;
    }

    String clock(String pattern) {
        return clockFormat(pattern).format(new Date(localNow()));
    }

    /**
     * Sets the clock from the date the settings screen sends: five numbers year (two or four
     * digits), month, day, hour, minute, in any separators, or run together as yyMMddHHmm.
     */
    boolean setClock(String time) {
        List<Integer> numbers = numbers(time);
        if (time != null && time.trim().matches("\\d{10}|\\d{12}")) {
            String digits = time.trim();
            int yearDigits = digits.length() - 8;
            numbers.clear();
            numbers.add(Integer.parseInt(digits.substring(0, yearDigits)));
            for (int i = yearDigits; i < digits.length(); i += 2) {
                numbers.add(Integer.parseInt(digits.substring(i, i + 2)));
            }
        }
        if (numbers.size() < 5) {
            return false;
        }
        int year = numbers.get(0) < 100 ? 2000 + numbers.get(0) : numbers.get(0);
        String text = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, numbers.get(1), numbers.get(2),
                numbers.get(3), numbers.get(4));
        try {
            SimpleDateFormat format = clockFormat("yyyy-MM-dd HH:mm");
            format.setLenient(false);
            long local = format.parse(text).getTime();
            clockOffset = local - zoneMinutes(timeZone) * 60000L - System.currentTimeMillis();
            return true;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    /** Takes the plan from four numbers: start hour, start minute, end hour, end minute. */
    boolean setPlan(String time) {
        List<Integer> n = numbers(time);
        if (n.size() != 4 || n.get(0) > 23 || n.get(1) > 59 || n.get(2) > 23 || n.get(3) > 59) {
            return false;
        }
        planStartMinute = n.get(0) * 60 + n.get(1);
        planEndMinute = n.get(2) * 60 + n.get(3);
        return true;
    }

    String plan() {
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", planStartMinute / 60, planStartMinute % 60,
                planEndMinute / 60, planEndMinute % 60);
    }

    private static List<Integer> numbers(String text) {
        List<Integer> numbers = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(text == null ? "" : text);
        while (m.find()) {
            numbers.add(Integer.parseInt(m.group().length() > 9 ? "0" : m.group()));
        }
        return numbers;
    }
}
