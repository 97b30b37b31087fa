package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;
import java.util.List;

/**
 * The user's rooms of single products. data stays null when the reply has no data key.
 */
public class SingleGroupResult extends BaseResult {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One room. img is the picture number as text ("0".."5"). Serializable because it is passed as
     * an intent extra.
     */
    public static class DataBean implements Serializable {

        private String id;
        private String room_name;
        private String img;

        public String getId() {
            return id;
        }

        public String getRoom_name() {
            return room_name;
        }

        public void setRoom_name(String room_name) {
            this.room_name = room_name;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }
    }
}
