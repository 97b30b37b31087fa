package com.brilevan.ucanwell.common;

import com.brilevan.ucanwell.R;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide constants: the cloud address, the product id and sign suffix that every request
 * signs with, and the icons of the Zigbee devices.
 */
public class Constants {

    /**
     * Base address of the cloud server; every path is appended to it, so it ends in "/". Not
     * final, so a run or a test can point it elsewhere; the system property ucanwell.url_base
     * sets it at start.
     */
    public static String URL_BASE = System.getProperty("ucanwell.url_base", "http://127.0.0.1:8765/");

    /** Product id sent as productId and put first in the old sign. */
    public static final String PRODUCT_ID = "201";

    /** Suffix of every signed string ("&key=" + SIGN_EXTRA in the new scheme, appended in the old). */
    public static final String SIGN_EXTRA = "ucanwell-sign";

    /**
     * Icons by Zigbee device id. IAS zone sensors (0x0402) are left out, so their icon comes
     * from HaimanIconMap by zone type.
     */
    public static final Map<Integer, Integer> FbeeIconMap = new HashMap<Integer, Integer>();

    /** Icons of the zone sensors by zone type. */
    public static final Map<Integer, Integer> HaimanIconMap = new HashMap<Integer, Integer>();

    static {
        FbeeIconMap.put(0x0002, R.drawable.zb_icon_switch);
        FbeeIconMap.put(0x0004, R.drawable.zb_icon_switch);
        FbeeIconMap.put(0x0009, R.drawable.zb_icon_plug);
        FbeeIconMap.put(0x000A, R.drawable.zb_icon_lock);
        FbeeIconMap.put(0x0101, R.drawable.zb_icon_light);
        FbeeIconMap.put(0x0106, R.drawable.zb_icon_sensor);
        FbeeIconMap.put(0x0161, R.drawable.zb_icon_ir);
        FbeeIconMap.put(0x0202, R.drawable.zb_icon_curtain);
        FbeeIconMap.put(0x0210, R.drawable.zb_icon_light);
        FbeeIconMap.put(0x0220, R.drawable.zb_icon_light);
        FbeeIconMap.put(0x0302, R.drawable.zb_icon_sensor);
        FbeeIconMap.put(0x0403, R.drawable.zb_icon_alarm);

        HaimanIconMap.put(0, R.drawable.zb_icon_sensor);
        HaimanIconMap.put(13, R.drawable.zb_icon_sensor);
        HaimanIconMap.put(21, R.drawable.zb_icon_door);
        HaimanIconMap.put(40, R.drawable.zb_icon_alarm);
        HaimanIconMap.put(42, R.drawable.zb_icon_alarm);
        HaimanIconMap.put(43, R.drawable.zb_icon_alarm);
        HaimanIconMap.put(44, R.drawable.zb_icon_alarm);
        HaimanIconMap.put(277, R.drawable.zb_icon_switch);
        HaimanIconMap.put(-32768, R.drawable.zb_icon_alarm);
        HaimanIconMap.put(-32767, R.drawable.zb_icon_alarm);
    }
}
