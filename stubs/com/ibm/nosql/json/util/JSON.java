/*
 * Stand-in for the JSON API's parser, which can't be had here: it hands the parsing on to
 * org.json and returns the API's own types, a BasicDBObject for an object and a BasicDBList
 * for an array; other values come as they are, whole numbers as Integer where they fit.
 */
package com.ibm.nosql.json.util;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON {

	public static Object parse(String text) {
		return convert(new JSONTokener(text).nextValue());
	}

	private static Object convert(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			BasicDBObject obj = new BasicDBObject();
			for (String key : json.keySet()) {
				obj.put(key, convert(json.get(key)));
			}
			return obj;
		}
		if (value instanceof JSONArray) {
			BasicDBList list = new BasicDBList();
			for (Object item : (JSONArray) value) {
				list.add(convert(item));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
