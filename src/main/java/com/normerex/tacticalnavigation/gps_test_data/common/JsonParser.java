/*
 * Reads and builds org.json values without ever passing a JSONException to the caller. Each reader
 * starts from a default (empty object, array or string, -1, 0 or false), tries the typed lookup,
 * and on failure prints the stack trace, often logs the key or index, and returns that default.
 * The list helpers call getArray and getObject, so a bad element or key becomes an empty object
 * rather than an error. Callers therefore cannot tell a missing or mistyped value from a stored
 * value equal to the default.
 */
package com.normerex.tacticalnavigation.gps_test_data.common;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * A null string and a string that fails to parse both give a new empty object.
     */
    public static JSONObject createObject(String jObj) {
        if (jObj == null) {
            return new JSONObject();
        }

        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Makes a deep copy by printing jObj to text and parsing it again, so later changes to the
     * copy do not touch jObj.
     */
    public static JSONObject cloneJsonObject(JSONObject jObj) {
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    public static JSONArray createJsonArray(String json) {
        JSONArray arr = new JSONArray();
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Any parse failure of the whole string gives an empty list. An element that is not an object
     * becomes an empty object through getObject, so the list keeps the array's length.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(String jArray) {
        try {
            JSONArray arr = new JSONArray(jArray);
            ArrayList<JSONObject> objects = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                objects.add(getObject(arr, i));
            }
            return objects;
        } catch (JSONException e) {
            Log.e("Info", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray jArr) {
        ArrayList<JSONObject> objects = new ArrayList<>(jArr.length());
        for (int i = 0; i < jArr.length(); i++) {
            objects.add(getObject(jArr, i));
        }
        return objects;
    }

    /**
     * Through getArray, a single object stored under key gives a one-element list, and a missing
     * key gives an empty list.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject jObj, String key) {
        JSONArray arr = getArray(jObj, key);
        ArrayList<JSONObject> objects = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            objects.add(getObject(arr, i));
        }
        return objects;
    }

    /**
     * An element that getString rejects is skipped rather than replaced, so the list can be
     * shorter than the array.
     */
    public static ArrayList<String> getStringList(JSONObject jObj, String key) {
        JSONArray arr = getArray(jObj, key);
        ArrayList<String> strings = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            try {
                strings.add(arr.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }

    /**
     * Returns true only for a present key whose string form is non-empty and not "null". For
     * example, {"a":"x"} gives true, while {"a":""} and {"a":"NULL"} give false, since getString
     * turns any case of "null" into "".
     */
    public static boolean hasKey(JSONObject jObj, String key) {
        if (jObj.has(key)) {
            String value = getString(jObj, key);
            if (value.length() > 0 && !value.contentEquals(("null"))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static JSONArray cloneJsonArray(JSONArray jArray) {
        JSONArray arr = new JSONArray();
        try {
            arr = new JSONArray(jArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * If the value is missing or not an object, the key is logged and a new empty object is
     * returned.
     */
    public static JSONObject getObject(JSONObject jObj, String key) {
        JSONObject obj = new JSONObject();
        try {
            obj = jObj.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return obj;
    }

    public static JSONObject getObject(JSONArray jArr, int pos) {
        JSONObject obj = new JSONObject();
        try {
            obj = jArr.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * If the key holds an array, that array is returned. If it holds an object, the object is
     * wrapped in a new one-element array, so {"k":{...}} is read like {"k":[{...}]}. Anything else
     * gives an empty array.
     */
    public static JSONArray getArray(JSONObject jObj, String key) {
        JSONArray arr = new JSONArray();
        try {
            arr = jObj.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                arr.put(jObj.getJSONObject(key));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return arr;
    }

    public static JSONArray getArray(JSONArray jArr, int pos) {
        JSONArray arr = new JSONArray();
        try {
            arr = jArr.getJSONArray(pos);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                arr.put(jArr.getJSONObject(pos));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * Any exception is caught, so a missing key gives "". A stored "null" is also mapped to "", in
     * any letter case.
     */
    public static String getString(JSONObject jObj, String key) {
        String result = "";
        try {
            result = jObj.getString(key);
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
     * Unlike the object version, a "null" text value is returned as it is.
     */
    public static String getString(JSONArray arr, int pos) {
        String result = "";
        try {
            result = arr.getString(pos);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", "" + pos);
        }
        return result;
    }

    /**
     * Returns -1 when the key is missing or not numeric, so a stored -1 looks the same as a
     * failure. getIntDefZero works the same way but falls back to 0.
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

    /**
     * On success this returns jObj itself, changed in place. On failure it returns a new empty
     * object instead of jObj.
     */
    public static JSONObject setInt(JSONObject jObj, String key, int value) {
        JSONObject result = new JSONObject();
        try {
            result = jObj.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static int getIntDefZero(JSONObject jObj, String key)
    {
        int result = 0;
        try {
            result = jObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    /**
     * If the strict boolean read fails, the value is read as an int and counts as true only when
     * it equals 1. So {"b":1} gives true, and a missing key gives false, because getInt returns
     * -1.
     */
    public static boolean getBoolean(JSONObject jObj, String key)
    {
        boolean result = false;
        try
        {
            result = jObj.getBoolean(key);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = getInt(jObj,key) == 1;
        }
        return result;
    }

    /**
     * Returns a boxed Long and catches only JSONException, unlike getInt, which catches any
     * Exception.
     */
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

    /**
     * Reads the value as a double and narrows it to float, which can lose precision. Failure gives
     * -1.
     */
    public static float getFloat(JSONObject jObj, String key) {
        float result = -1;
        try {
            result = (float) jObj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    /**
     * Copies the objects into a new array in list order. An empty list gives an empty array.
     */
    public static JSONArray createJsonArray(ArrayList<JSONObject> arrInfo) {
        JSONArray arr = new JSONArray();
        for (JSONObject obj : arrInfo) {
            arr.put(obj);
        }
        return arr;
    }
}
