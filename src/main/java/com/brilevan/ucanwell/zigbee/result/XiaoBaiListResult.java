package com.brilevan.ucanwell.zigbee.result;

import java.util.List;

/**
 * The user's XiaoBai devices. data stays null when the reply has no data key.
 */
public class XiaoBaiListResult extends BaseResult {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One device. Cloneable so a rename can work on a copy until the server accepts it.
     */
    public static class DataBean implements Cloneable {

        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
