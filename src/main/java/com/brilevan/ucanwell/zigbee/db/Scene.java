/*
 * Persists scenes in the Scene ActiveAndroid table. Each row has an id, a name, a device count and
 * several array columns: uids, deviceIds, four data arrays, delays and IRID. Static helpers fetch
 * the first scene matching an id or a name, or every scene.
 */
package com.brilevan.ucanwell.zigbee.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "Scene")
public class Scene extends Model implements Serializable
{
	@Column(name = "sceneId")
	public int sceneId;
	@Column(name = "sceneName")
	public String sceneName;
	/**
	 * deviceNum is stored by itself, and nothing here checks it against the lengths of the array
	 * fields.
	 */
	@Column(name = "deviceNum")
	public int deviceNum;
	@Column(name = "uids")
	public int[] uids;
	@Column(name = "deviceIds")
	public short[] deviceIds;
	@Column(name = "data1")
	public byte[] data1;
	@Column(name = "data2")
	public byte[] data2;
	@Column(name = "data3")
	public byte[] data3;
	@Column(name = "data4")
	public byte[] data4;
	@Column(name = "delays")
	public byte[] delays;
	@Column(name = "IRID")
	public byte[] IRID;

	/**
	 * devId is matched against sceneId. Returns the first matching row, or null when there is
	 * none.
	 */
	public static Scene getById(int devId)
	{
		List<Scene> results = new Select().from(Scene.class).where("sceneId = ?", devId).execute();
		Scene scene = null;
		if ((results != null) && (!results.isEmpty())) {
			scene = results.get(0);
		}
		return scene;
	}

	/**
	 * Exact match on sceneName. If several scenes share a name, only the first row returned is
	 * used.
	 */
	public static Scene getByName(String scenName)
	{
		List<Scene> results = new Select().from(Scene.class).where("sceneName = ?", scenName).execute();
		Scene scene = null;
		if ((results != null) && (!results.isEmpty())) {
			scene = results.get(0);
		}
		return scene;
	}

	public static List<Scene> getAll()
	{
		return new Select().from(Scene.class).execute();
	}
}
