/*
 * Wraps org.json reads and writes so that a JSONException is caught, its stack trace printed,
 * often the key logged, and a default returned instead. Defaults differ by method: an empty
 * JSONObject or JSONArray, an empty string, -1 for getInt, getLong, getDouble and getFloat, and 0
 * for the DefZero variants. The list helpers build on getArray and getObject, so a missing array
 * gives an empty list and a non-object element gives an empty object in its place.
 */
package com.normerex.tacticalnavigation.navigation_camera.common;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static JSONObject createObject(String string){
        if (string==null){
            // Null text gives an empty object; unparseable text also ends with the empty object
            // created below.
            return new JSONObject();
        }

        JSONObject jsonArray=new JSONObject();
        try {
            jsonArray = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
    public static JSONObject cloneJsonObject(JSONObject j1){
        JSONObject jsonArray=new JSONObject();
        try {
            // Copies by serialising and parsing again, so the result shares no nested objects with
            // j1; j1 must not be null.
            jsonArray = new JSONObject(j1.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public static JSONArray createJsonArray(String string){
        JSONArray jsonArray=new JSONArray();
        try {
            jsonArray = new JSONArray(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
    public static ArrayList<JSONObject> getJsonObjectsList(String arrayString){
        try {
            JSONArray jsonArray = new JSONArray(arrayString);
            ArrayList<JSONObject> objectArrayList=new ArrayList<>(jsonArray.length());
            for (int i=0;i<jsonArray.length();i++){
                // An element that is not an object becomes an empty object through getObject, so
                // the list length always matches the array length.
                objectArrayList.add(JsonParser.getObject(jsonArray,i));
            }
            return objectArrayList;
        } catch (JSONException e) {
            Log.e("Info","error = "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Reached when parsing fails with a JSONException.
        return new ArrayList<>();
    }
    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray jsonArray){
        ArrayList<JSONObject> objectArrayList=new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++){
            objectArrayList.add(JsonParser.getObject(jsonArray,i));
        }
        return objectArrayList;
    }
    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject jsonObject,String key){
        // A missing key gives an empty array here, so the result is an empty list rather than an
        // error.
        JSONArray jsonArray = JsonParser.getArray(jsonObject,key);
        ArrayList<JSONObject> objectArrayList=new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++){
            objectArrayList.add(JsonParser.getObject(jsonArray,i));
        }
        return objectArrayList;
    }

    public static ArrayList<String> getStringList(JSONObject jsonObject,String key){
        JSONArray jsonArray=JsonParser.getArray(jsonObject,key);
        ArrayList<String> strings=new ArrayList<>(jsonArray.length());
        for (int i=0;i<jsonArray.length();i++) {
            try {
                // An element that cannot be read as a string is skipped, so the list can end up
                // shorter than the array.
                strings.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }
    public static boolean hasKey(JSONObject jsonObject,String key){
        if (jsonObject.has(key)) {
            String s = JsonParser.getString(jsonObject, key);
            // A present key counts only when its text is non-empty; getString already turns "null"
            // in any letter case into an empty string, so {"a":null} and {"a":""} both give false.
            return s.length() > 0 && !s.contentEquals("null");
        }
        return false;
    }


    public static JSONArray cloneJsonArray(JSONArray j1){
        JSONArray jsonArray=new JSONArray();
        try {
            jsonArray = new JSONArray(j1.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public static JSONObject getObject(JSONObject jsonObject, String key) {
        JSONObject object=new JSONObject();
        try {
            object=jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs",key );
        }
        return object;
    }

    public static JSONObject getObject(JSONArray jsonArray, int pos) {

        JSONObject object=new JSONObject();
        try {
            object=jsonArray.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONArray getArray(JSONObject jsonObject, String key) {
        JSONArray jsonArray=new JSONArray();
        try {
            jsonArray=jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            // a single object under the key is wrapped into an array
            try {
                jsonArray.put(jsonObject.getJSONObject(key));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Result: the array itself, a one-element array for a single object, or an empty array
        // when the key is missing or holds some other type.
        return jsonArray;
    }

    public static JSONArray getArray(JSONArray jsonArray, int pos) {
        JSONArray newJsonArray=new JSONArray();
        try {
            newJsonArray=jsonArray.getJSONArray(pos);
        } catch (JSONException e) {
            e.printStackTrace();
            // a single object at the position is wrapped into an array
            try {
                newJsonArray.put(jsonArray.getJSONObject(pos));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Same three outcomes as the key version, looked up by array position.
        return newJsonArray;
    }




    public static String getString(JSONObject jsonObject,String key) {
        String value="";
        try {
            value=jsonObject.getString(key);
            // The text "null" in any letter case, including a JSON null, comes back as an empty
            // string, as does a missing key.
            if (value.toLowerCase().contentEquals("null"))
                value="";

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs",key );
        }
        return value;
    }

    public static String getString(JSONArray jsonArray, int pos) {
        String value="";
        try {
            // Unlike the key version, "null" text is returned as it is.
            value=jsonArray.getString(pos);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs",pos+"" );
        }
        return value;
    }


    public static int getInt(JSONObject jsonObject,String key) {
        int value=-1;
        try {
            value=jsonObject.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs",key );

        }
        return value;

    }

    public static JSONObject setInt(JSONObject jsonObject,String key,int value) {
        JSONObject json=new JSONObject();
        try {
             // put changes jsonObject in place and returns it; if put fails, the caller gets a new
             // empty object instead of the original.
             json=jsonObject.put(key,value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs",key );
        }
        return json;
    }
    public static int getIntDefZero(JSONObject jsonObject,String key) {
        int value=0;
        try {
            value=jsonObject.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs",key );

        }
        return value;

    }
    public static boolean getBoolean(JSONObject jsonObject,String key) {
        boolean value= false;
        try {
            value = jsonObject.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback for non-boolean values: 1 gives true; 0, any other number, and a missing
            // key, where getInt returns -1, give false.
            value=getInt(jsonObject,key)==1;
        }
        return value;

    }
    public static Long getLong(JSONObject jsonObject,String key) {
        // Boxed Long, -1 when the key is missing or not numeric.
        Long value=-1L;
        try {
            value=jsonObject.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs",key );

        }
        return value;

    }

    public static Long getLongDefZero(JSONObject jsonObject,String key) {
        Long value=0L;
        try {
            value=jsonObject.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs",key );

        }
        return value;

    }

    public static double getDouble(JSONObject jsonObject,String key) {
        double value=-1;
        try {
            value=jsonObject.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs",key );

        }
        return value;

    }
    public static float getFloat(JSONObject jsonObject,String key) {
        float value=-1;
        try {
            // Read as a double and narrowed, so precision beyond float is lost.
            value=(float) jsonObject.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs",key );

        }
        return value;

    }

    public static JSONArray createJsonArray(ArrayList<JSONObject> arrInfo) {
        JSONArray arrayJson=new JSONArray();
        for (JSONObject json:arrInfo){
            // Objects are appended in list order and added by reference.
            arrayJson.put(json);
        }
        return arrayJson;
    }
}
