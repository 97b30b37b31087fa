/*
 * Keeps shared users in the ShareUser ActiveAndroid table. Static helpers look up one user by id,
 * returning the first row or null, and fetch all rows.
 */
package com.brilevan.ucanwell.zigbee.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "ShareUser")
public class ShareUser extends Model implements Serializable
{
	/**
	 * The column name ShareUserId starts with a capital S, and getById's where clause must spell
	 * it exactly that way.
	 */
	@Column(name = "ShareUserId")
	public int shareUserId;
	@Column(name = "nickName")
	public String nickName;
	@Column(name = "createTime")
	public long createTime;
	private static final long serialVersionUID = -5802046019766543842L;

	public static ShareUser getById(int devId)
	{
		List<ShareUser> results = new Select().from(ShareUser.class).where("ShareUserId = ?", devId).execute();
		ShareUser shareUser = null;
		if ((results != null) && (!results.isEmpty())) {
			shareUser = results.get(0);
		}
		return shareUser;
	}

	public static List<ShareUser> getAll()
	{
		return new Select().from(ShareUser.class).execute();
	}
}
