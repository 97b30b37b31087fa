package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;
import java.util.List;

/**
 * The devices of one room. image is relative to domain. data stays null when the reply has no data
 * key.
 */
public class SingleProductDetailResult extends BaseResult {

    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One device of the room. Serializable because a list of them is passed as an intent extra.
     */
    public static class DataBean implements Serializable {

        private String mac;
        private String device_id;
        private String deviceName;
        private String is_bind;
        private String image;
        /**
         * The product type (1101, 1102, 1103...). The screens fill it in from the local device
         * with the same mac.
         */
        private int type;
        /**
         * Ticked in the list; screen state only, so Moshi skips it.
         */
        private transient boolean check;

        public String getMac() {
            return mac;
        }

        public String getDevice_id() {
            return device_id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getIs_bind() {
            return is_bind;
        }

        public String getImage() {
            return image;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
