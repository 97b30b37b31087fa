/*
 * Parsed form of the gateway version file: a total count plus a list of UpdBean entries, each
 * holding the binname, binupdlog, verName and url strings.
 */
package com.brilevan.ucanwell.zigbee.result;

import java.util.List;

public class GateWayVersionResult {

    /**
     * Moshi fills these private fields directly by name, so renaming one changes which JSON key it
     * reads; an absent total stays 0 and an absent upd stays null.
     */
    private int total;
    private List<UpdBean> upd;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<UpdBean> getUpd() {
        return upd;
    }

    public void setUpd(List<UpdBean> upd) {
        this.upd = upd;
    }

    /**
     * Static nested, so Moshi can build entries without an enclosing GateWayVersionResult
     * instance.
     */
    public static class UpdBean {

        private String binname;
        private String binupdlog;
        private String verName;
        private String url;

        public String getBinname() {
            return binname;
        }

        public void setBinname(String binname) {
            this.binname = binname;
        }

        public String getBinupdlog() {
            return binupdlog;
        }

        public void setBinupdlog(String binupdlog) {
            this.binupdlog = binupdlog;
        }

        public String getVerName() {
            return verName;
        }

        public void setVerName(String verName) {
            this.verName = verName;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
