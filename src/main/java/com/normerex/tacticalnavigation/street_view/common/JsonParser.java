/*
 * Static helpers around org.json that return a default instead of letting a JSONException reach
 * the caller. Each lookup starts from an empty object or array, "", -1, 0 or false, and keeps it
 * when parsing or access fails, printing the stack trace and often logging the key. Because of
 * this, a missing or malformed value looks the same as a real value equal to the default, such as
 * -1. The list and array helpers use getObject and getArray, so one bad element becomes an empty
 * object and a single object under a key becomes a one-element array.
 */
package com.normerex.tacticalnavigation.street_view.common;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Null input and malformed text both give an empty object.
	 */
	public static JSONObject createObject(String strInfo) {
		if (strInfo == null) {
			return new JSONObject();
		}

		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Copies by serializing and reparsing, so the clone shares no nested objects with the source.
	 */
	public static JSONObject cloneJsonObject(JSONObject jObj) {
		JSONObject clone = new JSONObject();
		try {
			clone = new JSONObject(jObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clone;
	}

	public static JSONArray createJsonArray(String strInfo) {
		JSONArray jArr = new JSONArray();
		try {
			jArr = new JSONArray(strInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jArr;
	}

	/**
	 * A malformed string gives an empty list; an element that is not an object becomes an empty
	 * JSONObject, so the list length equals the array length.
	 */
	public static ArrayList<JSONObject> getJsonObjectsList(String strInfo) {
		try {
			JSONArray jArr = new JSONArray(strInfo);
			ArrayList<JSONObject> listInfo = new ArrayList<JSONObject>(jArr.length());
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = getObject(jArr, i);
				listInfo.add(jObj);
			}
			return listInfo;
		} catch (JSONException e) {
			Log.e("Info", "error = " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return new ArrayList<JSONObject>();
	}

	public static ArrayList<JSONObject> getJsonObjectsList(JSONArray jArr) {
		ArrayList<JSONObject> listInfo = new ArrayList<JSONObject>(jArr.length());
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jObj = getObject(jArr, i);
			listInfo.add(jObj);
		}
		return listInfo;
	}

	/**
	 * Goes through getArray, so a missing key gives an empty list and a single object under the
	 * key gives a one-element list.
	 */
	public static ArrayList<JSONObject> getJsonObjectsList(JSONObject jObj, String key) {
		ArrayList<JSONObject> listInfo = null;
		JSONArray jArr = getArray(jObj, key);
		listInfo = new ArrayList<JSONObject>(jArr.length());
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jO = getObject(jArr, i);
			listInfo.add(jO);
		}
		return listInfo;
	}

	/**
	 * An element that getString rejects is skipped, so the result can be shorter than the array.
	 */
	public static ArrayList<String> getStringList(JSONObject jObj, String key) {
		ArrayList<String> listInfo = null;
		JSONArray jArr = getArray(jObj, key);
		listInfo = new ArrayList<String>(jArr.length());
		for (int i = 0; i < jArr.length(); i++) {
			try {
				String str = jArr.getString(i);
				listInfo.add(str);
			} catch (
					JSONException e) {
				e.printStackTrace();
			}
		}
		return listInfo;
	}

	/**
	 * Example: {"a":null} and {"a":""} give false because getString turns them into "", while
	 * {"a":0} gives true.
	 */
	public static boolean hasKey(JSONObject jObj, String key) {
		if (jObj.has(key)) {
			String tmp = getString(jObj, key);
			if (tmp.length() > 0 && !tmp.contentEquals("null")) {
				return true;
			}
		}
		return false;
	}

	public static JSONArray cloneJsonArray(JSONArray array) {
		JSONArray clone = new JSONArray();
		try {
			clone = new JSONArray(array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clone;
	}

	public static JSONObject getObject(JSONObject jObj, String key) {
		JSONObject jSubObj = new JSONObject();
		try {
			jSubObj = jObj.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return jSubObj;
	}

	public static JSONObject getObject(JSONArray jArr, int i) {
		JSONObject jObj = new JSONObject();
		try {
			jObj = jArr.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * When the key holds an object rather than an array, it is wrapped: {"pins":{"x":1}} yields
	 * [{"x":1}]; a missing key yields an empty array.
	 */
	public static JSONArray getArray(JSONObject jObj, String key) {
		JSONArray jSubArr = new JSONArray();
		try {
			jSubArr = jObj.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jSubArr.put(jObj.getJSONObject(key));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jSubArr;
	}

	/**
	 * Same wrapping by index: an object at position i comes back as a one-element array.
	 */
	public static JSONArray getArray(JSONArray jArr, int i) {
		JSONArray jSubArr = new JSONArray();
		try {
			jSubArr = jArr.getJSONArray(i);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jSubArr.put(jArr.getJSONObject(i));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jSubArr;
	}

	public static String getString(JSONObject jObj, String key) {
		String result = "";
		try {
			result = jObj.getString(key);
			// Compares case-insensitively, so a JSON null and the strings "NULL" or "Null" all
			// come back as "".
			if (result.toLowerCase().contentEquals("null")) {
				result = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	/**
	 * Unlike the keyed version, this does not replace "null" with "", and a failure returns "".
	 */
	public static String getString(JSONArray jArr, int i) {
		String result = "";
		try {
			result = jArr.getString(i);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("myLogs", i + "");
		}
		return result;
	}

	/**
	 * Returns -1 on failure; getIntDefZero is the variant whose default is 0.
	 */
	public static int getInt(JSONObject jObj, String key) {
		int result = -1;
		try {
			result = jObj.getInt(key);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	public static JSONObject setInt(JSONObject jObj, String key, int val) {
		JSONObject jSubObj = new JSONObject();
		try {
			// put returns the same object, so on success the caller's jObj is returned, and on
			// failure a new empty object.
			jSubObj = jObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return jSubObj;
	}

	public static int getIntDefZero(JSONObject jObj, String key) {
		int result = 0;
		try {
			result = jObj.getInt(key);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	public static boolean getBoolean(JSONObject jObj, String key) {
		boolean result = false;
		try {
			result = jObj.getBoolean(key);
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to an integer read: 1 gives true, and any other number, or the -1
			// returned for a missing key, gives false.
			int val = getInt(jObj, key);
			result = (val == 1);
		}
		return result;
	}

	public static Long getLong(JSONObject jObj, String key) {
		Long result = Long.valueOf(-1);
		try {
			result = jObj.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	public static Long getLongDefZero(JSONObject jObj, String key) {
		Long result = Long.valueOf(0);
		try {
			result = jObj.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	public static double getDouble(JSONObject jObj, String key) {
		double result = -1;
		try {
			result = jObj.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	public static float getFloat(JSONObject jObj, String key) {
		float result = -1;
		try {
			// Read as a double and narrowed, so values such as 0.1 become the nearest float.
			result = (float) jObj.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("myLogs", key);
		}
		return result;
	}

	/**
	 * Keeps the list order; an empty list gives an empty array.
	 */
	public static JSONArray createJsonArray(ArrayList<JSONObject> arrInfo) {
		JSONArray jArr = new JSONArray();
		for (JSONObject jObj : arrInfo) {
			jArr.put(jObj);
		}
		return jArr;
	}
}
