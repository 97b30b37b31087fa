package com.brilevan.ucanwell.zigbee.result;

import java.util.List;

/**
 * Single products that are in no room. image is relative to domain. data stays null when the reply
 * has no data key.
 */
public class NoGroupResult extends BaseResult {

    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String mac;
        private String device_id;
        private String deviceName;
        private String is_bind;
        private String image;
        /**
         * Ticked in the list; screen state only, so Moshi skips it.
         */
        private transient boolean check;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getDevice_id() {
            return device_id;
        }

        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getIs_bind() {
            return is_bind;
        }

        public void setIs_bind(String is_bind) {
            this.is_bind = is_bind;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
