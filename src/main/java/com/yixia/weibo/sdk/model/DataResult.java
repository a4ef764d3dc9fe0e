package com.yixia.weibo.sdk.model;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The items of one server reply; the caller fills result from the reply's "result" array.
 */
public class DataResult {

	public ArrayList result = new ArrayList();

	public DataResult(JSONObject obj) {
	}
}
