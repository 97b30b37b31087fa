package com.brilevan.ucanwell.bean;

import java.io.Serializable;

/**
 * One step of a cloud scene: the device (mac, product type), the command ("DT_TURN_ON" or
 * "DT_TURN_OFF") and the delay code ("1", "3", "5"). Stored as {mac, type, command, time} in
 * the scene_data JSON.
 */
public class SceneDevice implements Serializable {

    private String mac;

    private String type;

    private String command;

    private String time;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
