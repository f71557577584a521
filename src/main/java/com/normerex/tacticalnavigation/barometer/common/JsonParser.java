/*
 * Wraps org.json reads and writes so that a malformed or mismatched value never throws to the
 * caller. Each method catches the error, prints or logs it, and returns a fallback such as an
 * empty object or array, an empty string, -1, 0 or false. The list and array helpers are built on
 * getObject and getArray, so that lenient handling carries through; for example, a single object
 * where an array was expected becomes a one-element array. A returned -1, 0, false or empty value
 * may therefore mean either the stored value or a failed read.
 */
package com.normerex.tacticalnavigation.barometer.common;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class JsonParser {

    public static JSONObject createObject(String sData){
        // Both null and unparsable text give an empty object, so the caller always receives a
        // usable JSONObject.
        if(sData==null){
            return new JSONObject();
        }

        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(sData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public static JSONObject cloneJsonObject(JSONObject jObj){
        JSONObject newJObj = new JSONObject();
        try {
            // Serializing and reparsing yields a copy that shares no nested objects or arrays with
            // the source.
            newJObj = new JSONObject(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newJObj;
    }

    public static JSONArray createJsonArray(String sData){
        JSONArray jArr = new JSONArray();
        try {
            jArr = new JSONArray(sData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArr;
    }

    public static JSONArray createJsonArray(ArrayList<JSONObject> arrInfo){
        JSONArray jArr = new JSONArray();
        for(JSONObject info: arrInfo) {
            jArr.put(info);
        }
        return jArr;
    }

    // Elements that are not objects become empty objects through getObject, which keeps the list
    // the same length as the array. Text that does not parse as an array gives an empty list.
    public static ArrayList<JSONObject> getJsonObjectsList(String sData){
        ArrayList<JSONObject> arrInfo;

        try {
            JSONArray jArr = new JSONArray(sData);
            arrInfo = new ArrayList<>(jArr.length());
            for(int i=0; i<jArr.length(); i++){
                arrInfo.add(getObject(jArr, i));
            }
        } catch (JSONException e) {
            arrInfo = new ArrayList<>();
            Log.e("Info", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return arrInfo;
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray jArr){
        ArrayList<JSONObject> arrInfo;

        arrInfo = new ArrayList<>(jArr.length());
        for(int i=0; i<jArr.length(); i++){
            arrInfo.add(getObject(jArr, i));
        }
        return arrInfo;
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject obj, String key){
        ArrayList<JSONObject> arrInfo;

        // Because this goes through getArray, a single object stored under key yields a
        // one-element list and a missing key an empty one.
        JSONArray jArr = JsonParser.getArray(obj, key);
        arrInfo = new ArrayList<>(jArr.length());
        for(int i=0; i<jArr.length(); i++){
            arrInfo.add(getObject(jArr, i));
        }
        return arrInfo;
    }

    public static ArrayList<String> getStringList(JSONObject jObj, String key) {

        JSONArray jArr = getArray(jObj, key);

        ArrayList<String> list = new ArrayList<>(jArr.length());

        // Numbers and booleans are read as their text form; a failed read is skipped rather than
        // stored.
        for(int i=0; i<jArr.length(); i++) {
            try {
                list.add(jArr.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    // A key counts as present only when its value reads as non-empty text other than null. So
    // {"a":""} and {"a":null} give false, while {"a":0} gives true.
    public static boolean hasKey(JSONObject jObj, String name) {
        boolean res = false;
        if (jObj.has(name)) {
            String strKey = getString(jObj, name);
            if (strKey.length() > 0 && !strKey.contentEquals("null")) {
                res = true;
            }
        }
        return res;
    }

    public static JSONArray cloneJsonArray(JSONArray jArr){
        JSONArray newJArr = new JSONArray();
        try {
            newJArr = new JSONArray(jArr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newJArr;
    }

    public static JSONObject getObject(JSONObject jObj, String name) {

        JSONObject tmp = new JSONObject();
        try {
            tmp = jObj.getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static JSONObject getObject(JSONArray jArr, int index) {

        JSONObject tmp = new JSONObject();
        try {
            tmp = jArr.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    public static JSONArray getArray(JSONObject jObj, String name) {

        JSONArray tmp = new JSONArray();
        try {
            tmp = jObj.getJSONArray(name);
        } catch (JSONException e) {
            e.printStackTrace();
            // When the value is an object rather than an array, it is wrapped as the single
            // element, so {"items":{"id":1}} reads as [{"id":1}]. Anything else, or a missing key,
            // gives an empty array.
            try {
                tmp.put(jObj.getJSONObject(name));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return tmp;
    }

    public static JSONArray getArray(JSONArray jArr, int index) {

        JSONArray tmp = new JSONArray();
        try {
            tmp = jArr.getJSONArray(index);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                tmp.put(jArr.getJSONObject(index));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return tmp;
    }
    public static String getString(JSONObject jObj, String name) {

        String tmp = "";
        try {
            tmp = jObj.getString(name);

            // A JSON null is read as the text null, and that text, in any letter case, is returned
            // as an empty string.
            if(tmp.toLowerCase().contentEquals("null")){
                tmp = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static String getString(JSONArray jArr, int index) {

        String tmp = "";
        try {
            // Unlike the object variant, a null element comes back as the text null, not as an
            // empty string.
            tmp = jArr.getString(index);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", index + "");
        }
        return tmp;
    }

    public static int getInt(JSONObject jObj, String name) {

        // -1 is the fallback for a missing or non-numeric value; org.json also accepts numeric
        // strings such as "42".
        int tmp = -1;
        try {
            tmp = jObj.getInt(name);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static JSONObject setInt(JSONObject jObj, String name, int value) {
        JSONObject tmp = new JSONObject();
        try {
            // put returns the same object, so success returns jObj itself, while a failed put
            // returns a new empty object rather than jObj.
            tmp = jObj.put(name, value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static int getIntDefZero(JSONObject jObj, String name) {

        int tmp = 0;
        try {
            tmp = jObj.getInt(name);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static boolean getBoolean(JSONObject jObj, String name) {

        boolean tmp = false;
        try {
            tmp = jObj.getBoolean(name);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to reading an integer, so 1 means true. Any other number, or an
            // unreadable value that getInt turns into -1, means false.
            tmp = (getInt(jObj, name) == 1);
        }
        return tmp;
    }

    public static Long getLong(JSONObject jObj, String name){
        // The result is boxed but never null, with -1 as the fallback. Only JSONException is
        // caught here, unlike the int readers, which catch any Exception.
        Long tmp = -1L;
        try {
            tmp = jObj.getLong(name);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static Long getLongDefZero(JSONObject jObj, String name){
        Long tmp = 0L;
        try {
            tmp = jObj.getLong(name);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static double getDouble(JSONObject jObj, String name){
        double tmp = -1.0;
        try {
            tmp = jObj.getDouble(name);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

    public static float getFloat(JSONObject jObj, String name){
        // Read as a double and then narrowed to float, with -1 as the fallback.
        float tmp = -1.0f;
        try {
            tmp = (float)jObj.getDouble(name);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", name);
        }
        return tmp;
    }

}
