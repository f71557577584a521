package com.normerex.tacticalnavigation.gps_stamp_cam.weather;

import com.normerex.tacticalnavigation.altimeter_pro_tools.weather.AltimeterProToolsVolleyRequestHelper;

/**
 * The app's one Volley request queue, started by initVolley from the Application.
 */
public class GpsStampCamVolleyRequestHelper extends AltimeterProToolsVolleyRequestHelper {
}
