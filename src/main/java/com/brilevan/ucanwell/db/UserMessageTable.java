package com.brilevan.ucanwell.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table "user_message": a message shown in the message list and detail screens.
 * sendId "1" is drawn on the left side.
 */
@DatabaseTable(tableName = "user_message")
public class UserMessageTable implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String sendId;

    @DatabaseField
    private String title;

    @DatabaseField
    private String content;

    /**
     * Milliseconds since the epoch.
     */
    @DatabaseField
    private long receiveTime;

    public String getSendId() {
        return sendId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }
}
