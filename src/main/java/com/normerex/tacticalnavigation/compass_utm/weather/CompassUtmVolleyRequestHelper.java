package com.normerex.tacticalnavigation.compass_utm.weather;

import com.normerex.tacticalnavigation.altimeter_pro_tools.weather.AltimeterProToolsVolleyRequestHelper;

/**
 * The app's one Volley request queue, started by initVolley from the Application.
 */
public class CompassUtmVolleyRequestHelper extends AltimeterProToolsVolleyRequestHelper {
}
