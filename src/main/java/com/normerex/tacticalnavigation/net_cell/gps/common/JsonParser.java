/*
 * Wraps org.json reads and writes so that a JSONException becomes a fallback value instead of
 * propagating: the failing call prints its stack trace, several also log the key under LOG_TAG,
 * and a default is returned. Defaults differ by method (-1, 0, false, "" or an empty object or
 * array), so a stored -1 or "" reads the same as a missing or mistyped key. The list builders sit
 * on getArray and getObject, so a malformed element turns into an empty object rather than
 * aborting the whole list.
 */
package com.normerex.tacticalnavigation.net_cell.gps.common;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private static final String LOG_TAG = "myLogs";

    public static JSONObject createObject(String strJson) {
        // A null string yields an empty object, and so does unparsable text once the stack trace
        // is printed.
        if (strJson == null) {
            return new JSONObject();
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public static JSONObject cloneJsonObject(JSONObject jObj) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Makes a deep copy by serializing to text and parsing it back, so the nested objects
            // and arrays in the result are new instances rather than the ones held by jObj.
            jsonObject = new JSONObject(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONArray createJsonArray(String strJson) {
        JSONArray jArr = new JSONArray();
        try {
            jArr = new JSONArray(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArr;
    }

    public static ArrayList<JSONObject> getJsonObjectsList(String jArrStr) {
        try {
            // For text that is not a JSON array, the error is logged and an empty list returned.
            // Elements that are not objects become empty objects through getObject, so the list
            // has one entry per array element.
            JSONArray jArr = new JSONArray(jArrStr);
            ArrayList<JSONObject> arrInfo = new ArrayList<>(jArr.length());
            for (int idx = 0; idx < jArr.length(); idx++) {
                arrInfo.add(getObject(jArr, idx));
            }

            return arrInfo;
        } catch (JSONException e) {
            Log.e("Info", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray jArr) {
        ArrayList<JSONObject> arrInfo = new ArrayList<>(jArr.length());
        for (int idx = 0; idx < jArr.length(); idx++) {
            arrInfo.add(getObject(jArr, idx));
        }

        return arrInfo;
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject jObj, String key) {
        JSONArray jArr = getArray(jObj, key);
        ArrayList<JSONObject> arrInfo = new ArrayList<>(jArr.length());
        for (int idx = 0; idx < jArr.length(); idx++) {
            arrInfo.add(getObject(jArr, idx));
        }

        return arrInfo;
    }

    public static ArrayList<String> getStringList(JSONObject jObj, String key) {
        JSONArray jArr = getArray(jObj, key);
        ArrayList<String> arrInfo = new ArrayList<>(jArr.length());
        for (int idx = 0; idx < jArr.length(); idx++) {
            try {
                // An element that getString rejects is skipped, so the result can be shorter than
                // the array.
                arrInfo.add(jArr.getString(idx));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arrInfo;
    }

    public static boolean hasKey(JSONObject jObj, String key) {
        // True only when the key exists and its string form is non-empty and not "null". Because
        // getString already turns "null" in any letter case into "", a stored JSON null and an
        // empty string both count as absent.
        if (jObj.has(key)) {
            String val = JsonParser.getString(jObj, key);
            if (val.length() > 0 && !val.contentEquals("null")) {
                return true;
            }
        }

        return false;
    }

    public static JSONArray cloneJsonArray(JSONArray jArray1) {
        JSONArray jArray2 = new JSONArray();
        try {
            // Uses the same text round-trip copy as cloneJsonObject.
            jArray2 = new JSONArray(jArray1.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray2;
    }

    public static JSONObject getObject(JSONObject jObj, String key) {
        JSONObject jChild = new JSONObject();
        try {
            jChild = jObj.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return jChild;
    }

    public static JSONObject getObject(JSONArray jArr, int idx) {
        JSONObject jChild = new JSONObject();
        try {
            jChild = jArr.getJSONObject(idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jChild;
    }

    public static JSONArray getArray(JSONObject jObj, String key) {
        JSONArray jArray = new JSONArray();
        try {
            // When the value under key is a single object rather than an array, it is wrapped in a
            // one-element array, so callers can iterate either shape the same way; when it is
            // neither, the empty array is returned.
            jArray = jObj.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                jArray.put(jObj.getJSONObject(key));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jArray;
    }

    public static JSONArray getArray(JSONArray jArr, int idx) {
        JSONArray jArray = new JSONArray();
        try {
            jArray = jArr.getJSONArray(idx);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                jArray.put(jArr.getJSONObject(idx));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jArray;
    }

    public static String getString(JSONObject jObj, String key) {
        String val = "";

        try {
            // getString turns numbers and booleans into text. A missing key gives "", and the text
            // "null" in any letter case, including a JSON null, is also mapped to "".
            val = jObj.getString(key);
            if (val.toLowerCase().contentEquals("null")) {
                val = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static String getString(JSONArray jArr, int idx) {
        String val = "";

        try {
            // Unlike the keyed overload, this one returns a "null" string unchanged.
            val = jArr.getString(idx);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "" + idx);
        }
        return val;
    }

    public static int getInt(JSONObject jObj, String key) {
        // -1 marks a missing or non-numeric value; getIntDefZero returns 0 in the same cases.
        int val = -1;

        try {
            val = jObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static JSONObject setInt(JSONObject jObj, String key, int val) {
        JSONObject jChild = new JSONObject();
        try {
            // put returns jObj itself, so on success the caller gets the same object, now
            // modified. Only a rejected put, such as one with a null key, returns a fresh empty
            // object.
            jChild = jObj.put(key, val);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return jChild;
    }

    public static int getIntDefZero(JSONObject jObj, String key) {
        int val = 0;

        try {
            val = jObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static boolean getBoolean(JSONObject jObj, String key) {
        boolean val = false;

        try {
            val = jObj.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to getInt, so a numeric 1 reads as true, and any other number or a
            // missing key (which gives -1) reads as false.
            val = (getInt(jObj, key) == 1);
        }
        return val;
    }

    public static Long getLong(JSONObject jObj, String key) {
        // Returns -1 when the value is missing or not numeric; getLongDefZero returns 0 instead.
        Long val = Long.valueOf(-1);

        try {
            val = jObj.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static Long getLongDefZero(JSONObject jObj, String key) {
        Long val = Long.valueOf(0);

        try {
            val = jObj.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static double getDouble(JSONObject jObj, String key) {
        double val = -1;

        try {
            val = jObj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static float getFloat(JSONObject jObj, String key) {
        float val = -1;

        try {
            // The value is read as a double and narrowed, so precision beyond float is lost; the
            // result is -1 on failure.
            val = (float) jObj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, key);
        }
        return val;
    }

    public static JSONArray createJsonArray(ArrayList<JSONObject> arrInfo) {
        JSONArray jArray = new JSONArray();
        // Does the reverse of getJsonObjectsList(JSONArray), putting the objects into a new array
        // in list order.
        for (JSONObject value : arrInfo) {
            jArray.put(value);
        }
        return jArray;
    }
}
