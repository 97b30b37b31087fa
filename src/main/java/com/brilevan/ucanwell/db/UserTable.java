package com.brilevan.ucanwell.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table "user": one row per cloud account that has signed in on this phone.
 * type 1 = signed in (the row MyApp restores at start), 2 = signed out.
 */
@DatabaseTable(tableName = "user")
public class UserTable implements Serializable {

    public static final String UID = "uid";

    public static final String TYPE = "type";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = UID)
    private String uid;

    @DatabaseField
    private String token;

    @DatabaseField
    private String userName;

    /**
     * DES-encrypted (DESUtils.encrypt), never the plain password.
     */
    @DatabaseField
    private String password;

    @DatabaseField(columnName = TYPE)
    private int type;

    /**
     * How the account signed in; 1 = phone number and password.
     */
    @DatabaseField
    private int source;

    @DatabaseField
    private String nick;

    /**
     * Avatar URL.
     */
    @DatabaseField
    private String icon;

    @DatabaseField
    private int sex;

    @DatabaseField
    private String birthday;

    @DatabaseField
    private String height;

    @DatabaseField
    private String weight;

    public int getId() {
        return id;
    }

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * The user name the Wi-Fi devices know this account by (k6 of a command, the uid prefix of a
     * type 15 frame): the one the SDK's provisioning registers on the device.
     */
    public String getCmdUser() {
        return com.bradavan.dtcloud.utils.Constants.DEFAULT_USER;
    }
}
