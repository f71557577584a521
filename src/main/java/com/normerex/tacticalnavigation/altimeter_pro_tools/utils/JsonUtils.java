/*
 * Builds and reads JSON arrays of objects one entry at a time, so a single bad entry is skipped
 * rather than failing the whole array.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools.utils;

import com.google.android.gms.maps.model.LatLng;
import com.normerex.tacticalnavigation.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a track's route into the JSON text it is stored as ({latitude, longitude} objects) and
 * back, and a stored JSON array into its list of objects.
 */
public class JsonUtils {

    public static JSONArray toJsonArray(List<LatLng> points) {
        JSONArray array = new JSONArray();
        for (LatLng point : points) {
            // The try is per point: JSONObject.put rejects NaN or infinite doubles with a
            // JSONException, which is recorded and drops only that point.
            try {
                JSONObject item = new JSONObject();
                item.put("latitude", point.latitude);
                item.put("longitude", point.longitude);
                array.put(item);
            } catch (JSONException e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return array;
    }

    public static List<LatLng> toLatLngList(JSONArray array) {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects give null and are left out.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // A missing key gives NaN from optDouble rather than an exception.
                points.add(new LatLng(item.optDouble("latitude"), item.optDouble("longitude")));
            }
        }
        return points;
    }

    public static ArrayList<JSONObject> toList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Non-object entries are skipped here in the same way as in toLatLngList.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
