/*
 * Builds the signed POST that adds or edits a family member at URL_BASE + "family/save". The
 * constructor stores the uid, token, member id and the relationship, sex, age, weight and height
 * strings. getParams sends them with the base device fields and a fresh timestamp, then adds the
 * sign over the full map.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 添加、编辑家人/family/save
public class PostSaveFamilyMember extends BasePostRequest {

	private String mUid, mToken;
	private String id;
	private String relationship;
	private String sex;
	private String age;
	private String weight;
	private String height;

	/**
	 * All values are taken as strings and stored unchanged, so any number formatting is up to the
	 * caller.
	 */
	public PostSaveFamilyMember(String uid, String token, String id,
								String relationship, String sex, String age, String weight,
								String height) {
		mUid = uid;
		mToken = token;
		this.id = id;
		this.relationship = relationship;
		this.sex = sex;
		this.age = age;
		this.weight = weight;
		this.height = height;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "family/save";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();

		try {
			// 获取本地基础信息
			String mac = this.getMac();
			String version = this.getVersion();
			String rtime = System.currentTimeMillis() + "";

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("mac", mac);
			paramsMap.put("version", version);
			paramsMap.put("rtime", rtime);
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);
			// Each member field is put under its own name; a null argument is stored as a null
			// value and still reaches getSign.
			paramsMap.put("id", id);
			paramsMap.put("relationship", relationship);
			paramsMap.put("sex", sex);
			paramsMap.put("age", age);
			paramsMap.put("weight", weight);
			paramsMap.put("height", height);

			// 获取sign
			String mSign = this.getSign(paramsMap);

			// The sign is put last, once all other fields, member data included, are in the map.
			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			// On any exception the map built so far is returned, possibly without sign.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
