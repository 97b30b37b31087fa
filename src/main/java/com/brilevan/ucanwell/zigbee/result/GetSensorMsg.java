package com.brilevan.ucanwell.zigbee.result;

import java.io.Serializable;
import java.util.List;

/**
 * Warnings of one sensor. electricity is the battery reading as text (a voltage such as "3.0").
 * data stays null when the reply has no data key.
 */
public class GetSensorMsg extends BaseResult {

    private String electricity;
    private List<DataBean> data;

    public String getElectricity() {
        return electricity;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One warning. ctime is epoch seconds as text. Serializable because a list of them is passed
     * as an intent extra.
     */
    public static class DataBean implements Serializable {

        private String ctime;
        private String content;

        public String getCtime() {
            return ctime;
        }

        public String getContent() {
            return content;
        }
    }
}
