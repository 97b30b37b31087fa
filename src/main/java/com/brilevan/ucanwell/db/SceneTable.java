package com.brilevan.ucanwell.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table "scene": the cloud scenes of each user, kept to show the list offline.
 * sceneData is the JSON array text of {mac, type, command, time}.
 */
@DatabaseTable(tableName = "scene")
public class SceneTable implements Serializable {

    public static final String UID = "uid";

    public static final String SCENE_ID = "sceneId";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = SCENE_ID)
    private String sceneId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String sceneData;

    @DatabaseField(columnName = UID)
    private String uid;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSceneData() {
        return sceneData;
    }

    public void setSceneData(String sceneData) {
        this.sceneData = sceneData;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
