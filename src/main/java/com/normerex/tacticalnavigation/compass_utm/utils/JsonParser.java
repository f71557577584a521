/*
 * Wraps org.json lookups so callers never handle JSONException: each helper tries the typed read,
 * and on failure prints the stack trace (often logging the key under the "myLogs" tag) and returns
 * a fallback instead. Fallbacks differ by method: an empty object or array, an empty string, -1
 * for getInt, getLong, getDouble and getFloat, 0 for the DefZero variants, and false for
 * getBoolean. The list builders go through getArray and getObject, so a non-object element becomes
 * an empty JSONObject rather than being dropped. Because fallbacks look like real values, a caller
 * cannot tell a stored -1 or "" from a missing key.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * A null input returns an empty object, and malformed text also yields an empty object after
     * the trace is printed.
     */
    public static JSONObject createObject(String txtJson) {
        JSONObject jSon = new JSONObject();
        if (txtJson == null) {
            return jSon;
        }
        try {
            jSon = new JSONObject(txtJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jSon;
    }

    /**
     * Copies by serializing to text and parsing it back, so the result shares no nested objects
     * with jObj; it returns an empty object only if that reparse fails.
     */
    public static JSONObject cloneJsonObject(JSONObject jObj) {
        JSONObject clnObj = new JSONObject();

        try {
            clnObj = new JSONObject(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return clnObj;
    }

    public static JSONArray createJsonArray(String txtJson) {
        JSONArray jSon = new JSONArray();
        try {
            jSon = new JSONArray(txtJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jSon;
    }

    /**
     * Element count is preserved: a non-object entry comes back from getObject as an empty
     * JSONObject placeholder. Only an unparseable string gives an empty list, logged under the
     * "Info" tag.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(String jsnArr) {
        try {
            JSONArray arr = new JSONArray(jsnArr);

            ArrayList<JSONObject> objList = new ArrayList<JSONObject>(arr.length());
            for (int idx = 0; idx < arr.length(); idx++) {
                JSONObject obj = getObject(arr, idx);
                objList.add(obj);
            }

            return objList;
        } catch (JSONException e) {
            Log.e("Info", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return new ArrayList<JSONObject>();
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray jsnArr) {
        ArrayList<JSONObject> objList = new ArrayList<JSONObject>(jsnArr.length());
        for (int idx = 0; idx < jsnArr.length(); idx++) {
            JSONObject obj = getObject(jsnArr, idx);
            objList.add(obj);
        }

        return objList;
    }

    /**
     * Uses getArray, so a key holding a single object yields a one-element list and a missing key
     * yields an empty list.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject jObj, String strItem) {
        JSONArray arr = getArray(jObj, strItem);

        ArrayList<JSONObject> objList = new ArrayList<JSONObject>(arr.length());
        for (int idx = 0; idx < arr.length(); idx++) {
            JSONObject obj = getObject(arr, idx);
            objList.add(obj);
        }

        return objList;
    }

    /**
     * A failing element is skipped after its trace is printed, so the list can be shorter than the
     * array.
     */
    public static ArrayList<String> getStringList(JSONObject jObj, String nodeName) {
        JSONArray arr = getArray(jObj, nodeName);

        ArrayList<String> strList = new ArrayList<String>(arr.length());
        for (int idx = 0; idx < arr.length(); idx++) {
            try {
                strList.add(arr.getString(idx));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return strList;
    }

    /**
     * True only when the key exists and its value, read through getString, is non-empty and not
     * "null"; getString already turns any casing of "null" into "", so {"a":"NULL"} and {"a":""}
     * both give false.
     */
    public static boolean hasKey(JSONObject object, String key) {
        if (object.has(key)) {
            String str = getString(object, key);
            if (str.length() > 0 && !str.contentEquals("null")) {
                return true;
            }
        }

        return false;
    }

    public static JSONArray cloneJsonArray(JSONArray jArr) {
        JSONArray clnArr = new JSONArray();
        try {
            clnArr = new JSONArray(jArr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return clnArr;
    }

    public static JSONObject getObject(JSONObject jObj, String key) {
        JSONObject retObj = new JSONObject();
        try {
            retObj = jObj.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return retObj;
    }

    public static JSONObject getObject(JSONArray jArr, int idx) {
        JSONObject retObj = new JSONObject();
        try {
            retObj = jArr.getJSONObject(idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retObj;
    }

    /**
     * Falls back in two steps: a value that is an object rather than an array is wrapped as a
     * one-element array, so {"k":{"x":1}} gives [{"x":1}]; anything else gives an empty array.
     * Traces are printed even on the object path.
     */
    public static JSONArray getArray(JSONObject jObj, String key) {
        JSONArray retArr = new JSONArray();
        try {
            retArr = jObj.getJSONArray(key);
        } catch (JSONException e1) {
            e1.printStackTrace();
            try {
                JSONObject obj = jObj.getJSONObject(key);
                retArr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retArr;
    }

    /**
     * Same two-step fallback as the key-based version, applied to an array element.
     */
    public static JSONArray getArray(JSONArray jArr, int idx) {
        JSONArray retArr = new JSONArray();
        try {
            retArr = jArr.getJSONArray(idx);
        } catch (JSONException e1) {
            e1.printStackTrace();
            try {
                JSONObject obj = jArr.getJSONObject(idx);
                retArr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retArr;
    }

    /**
     * A missing key or a value that reads as "null" in any letter case both return "". Catching
     * Exception also turns a null jObj into "".
     */
    public static String getString(JSONObject jObj, String key) {
        String str = "";
        try {
            str = jObj.getString(key);
            if (str.toLowerCase().contentEquals("null")) {
                str = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return str;
    }

    /**
     * Unlike the key-based version, a "null" string is returned as it is.
     */
    public static String getString(JSONArray jArr, int idx) {
        String str = "";
        try {
            str = jArr.getString(idx);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", "" + idx);
        }

        return str;
    }

    /**
     * Returns -1 when the key is missing or not numeric, which a caller cannot tell apart from a
     * stored -1.
     */
    public static int getInt(JSONObject jObj, String key) {
        int num = -1;
        try {
            num = jObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return num;
    }

    /**
     * On success returns jObj itself, because put returns its receiver, now holding the value; on
     * failure returns a fresh empty object instead of jObj.
     */
    public static JSONObject setInt(JSONObject jObj, String key, int value) {
        JSONObject obj = new JSONObject();
        try {
            obj = jObj.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return obj;
    }

    public static int getIntDefZero(JSONObject jObj, String key) {
        int num = 0;
        try {
            num = jObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return num;
    }

    /**
     * When the value is not a boolean, falls back to getInt, so a numeric 1 gives true and any
     * other number gives false. A missing key also gives false, because getInt returns -1.
     */
    public static boolean getBoolean(JSONObject jObj, String key) {
        boolean isTrue = false;
        try {
            isTrue = jObj.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            isTrue = getInt(jObj, key) == 1;
        }

        return isTrue;
    }

    /**
     * Only JSONException is caught here, unlike getInt, so a null jObj throws NullPointerException
     * to the caller.
     */
    public static Long getLong(JSONObject jObj, String key) {
        Long lNum = (long) -1;
        try {
            lNum = jObj.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return lNum;
    }

    public static Long getLongDefZero(JSONObject jObj, String key) {
        Long lNum = (long) 0;
        try {
            lNum = jObj.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return lNum;
    }

    public static double getDouble(JSONObject jObj, String key) {
        double dbl = -1.0;
        try {
            dbl = jObj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return dbl;
    }

    /**
     * Read as a double and narrowed to float, so precision beyond float range is lost.
     */
    public static float getFloat(JSONObject jObj, String key) {
        float flt = -1.0f;
        try {
            flt = (float) jObj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return flt;
    }

    public static JSONArray createJsonArray(ArrayList<JSONObject> arrInfo) {
        JSONArray jArr = new JSONArray();
        for (JSONObject obj : arrInfo) {
            jArr.put(obj);
        }

        return jArr;
    }

}
