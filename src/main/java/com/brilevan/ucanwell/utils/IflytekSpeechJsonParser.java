/*
 * Turns a speech dictation result in JSON into plain text.
 */
package com.brilevan.ucanwell.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析语音听写结果 JSON：{"ws":[{"cw":[{"w":"词"}, ...]}, ...]}，每段取第一个候选词拼接
 */
public class IflytekSpeechJsonParser {

	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Takes the first candidate of each segment. For example, two segments whose first
				// w values are 你 and 好 give 你好.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			// On any parse error, the text gathered so far is returned, which may be empty.
			e.printStackTrace();
		}
		return ret.toString();
	}
}
