/*
 * Gson fills these private fields directly from the cloud JSON, so renaming one breaks its mapping
 * unless it is annotated; only getters are exposed.
 */
package com.bradavan.dtcloud.push;

/**
 * 已绑定设备（Gson，字段名同云端 JSON）
 */
public class DTBindingDevice {
    private String id;
    private String device_id;
    private String mac;
    private String name;
    /**
     * Keys missing from the JSON leave the int fields at 0 and the strings at null.
     */
    private int type;
    private int status;
    // "switch" 是关键字，JSON 键名由注解对应
    @com.google.gson.annotations.SerializedName("switch")
    private int switchState;

    public String getId() {
        return id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getSwitch() {
        return switchState;
    }
}
