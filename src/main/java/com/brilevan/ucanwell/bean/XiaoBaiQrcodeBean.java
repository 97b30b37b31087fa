package com.brilevan.ucanwell.bean;

/**
 * Content of the QR code shown to a XiaoBai device: the Wi-Fi it joins and the account it
 * binds to, as fastjson writes it ({"data":{"token":..,"uid":..},"psw":..,"ssid":..}).
 */
public class XiaoBaiQrcodeBean {

    private String ssid;

    private String psw;

    private DataBean data;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String uid;

        private String token;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
