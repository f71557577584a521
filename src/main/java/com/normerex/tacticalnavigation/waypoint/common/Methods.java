/*
 * Helpers for the waypoint activity: current date and time strings, coordinate text in the
 * configured format, and upkeep of the saved pins. Pins live in two linked structures on the
 * activity. pinsHashMap is keyed by a "lat,lon" string, and each key maps a name to its time in
 * milliseconds; it is persisted as JSON through configSettings. pinsArray is a list of
 * WayPointInfo ordered newest first. getLocalWayPoints rebuilds both from the stored JSON.
 * renameLocation and updateLocation edit both and write the map back, while deleteLocation changes
 * only the in-memory copies.
 */
package com.normerex.tacticalnavigation.waypoint.common;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.model.WayPointInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Methods
{
    private final WayPointPrepareActivity context;

    public Methods(WayPointPrepareActivity con)
    {
        context = con;
    }

    public String getWeekDay()
    {
        String weekDay="";

        Calendar cal = Calendar.getInstance();
        // Calendar numbers the days 1 for Sunday through 7 for Saturday, in the device's default
        // time zone.
        int dayNumber = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayNumber)
        {
            case 2:
                weekDay = "Monday";
                break;
            case 3:
                weekDay = "Tuesday";
                break;
            case 4:
                weekDay = "Wednesday";
                break;
            case 5:
                weekDay = "Thursday";
                break;
            case 6:
                weekDay = "Friday";
                break;
            case 7:
                weekDay = "Saturday";
                break;
            case 1:
                weekDay = "Sunday";
                break;
        }

        return weekDay;
    }

    public String[] getDayInfo()
    {
        String dayInfo[] = new String[2];

        Date date = new Date();

        // SimpleDateFormat without a locale or zone uses the device defaults. Index 0 holds the
        // month-first date, and index 1 holds the day-first date.
        SimpleDateFormat simpleDateFormatUS = new SimpleDateFormat("MM.dd.yyyy");
        dayInfo[0] = simpleDateFormatUS.format(date);

        SimpleDateFormat simpleDateFormatEU = new SimpleDateFormat("dd.MM.yyyy");
        dayInfo[1] = simpleDateFormatEU.format(date);

        return dayInfo;
    }

    public String[] getHourInfo()
    {
        Date date = Calendar.getInstance().getTime();
        // Local time is given in 24-hour form and in unpadded 12-hour form with an AM/PM marker.
        String localTimeStamp = (new SimpleDateFormat("HH:mm:ss")).format(date);
        String localTimeStamp2 = (new SimpleDateFormat("h:mm a")).format(date);

        Calendar cal = Calendar.getInstance();
        TimeZone timeZone = cal.getTimeZone();
        int offMillis = timeZone.getOffset(cal.getTimeInMillis());
        // Subtracting the zone's current offset, which includes daylight saving at this instant,
        // makes the default-zone formatter print UTC clock time. For example, offset +2h turns
        // local 14:00 into 12:00.
        cal.add(Calendar.MILLISECOND, -offMillis);

        Date date2 = cal.getTime();
        String zuluTimeStamp = (new SimpleDateFormat("HH:mm:ss")).format(date2);
        // Unlike the local 12-hour string, the Zulu 12-hour string pads the hour to two digits.
        String zuluTimeStamp2 = (new SimpleDateFormat("hh:mm a")).format(date2);

        // The order is local 24h, local 12h, Zulu 24h, Zulu 12h.
        return new String[]{localTimeStamp, localTimeStamp2, zuluTimeStamp, zuluTimeStamp2};
    }

    public String getCoordinateByFormat(double latitude, double longitude)
    {
        // Codes 0 to 6 choose a format, and any other value yields an empty string. The latitude
        // and longitude parts are joined by four spaces, while UTM and MGRS return a single
        // combined string.
        int coordinateFormat = context.configSettings.getCoordinateFormat();

        if(coordinateFormat==0) //dd.ddddd°
        {
            return CoordinateConverter.decDegs(latitude) + "    " + CoordinateConverter.decDegs(longitude);
        }
        else if(coordinateFormat==1) //dd.dddddN
        {
            return CoordinateConverter.decDegsMicro(latitude, true) + "    " +
                    CoordinateConverter.decDegsMicro(longitude, false);
        }
        else if(coordinateFormat==2) //dddmm.mmmmN
        {
            return CoordinateConverter.decMins(latitude, true) + "    " +
                    CoordinateConverter.decMins(longitude, false);
        }
        else if(coordinateFormat==3) //dd°mm'ss.ssN
        {
            return CoordinateConverter.degMinSecs(latitude, true) + "    " +
                    CoordinateConverter.degMinSecs(longitude, false);
        }
        else if(coordinateFormat==4) //ddmmss.sssN
        {
            return CoordinateConverter.decMinSecs(latitude, true) + "    " +
                    CoordinateConverter.decMinSecs(longitude, false);
        }
        else if(coordinateFormat==5) //UTM
        {
            return CoordinateConverter.utmFromLatLon(latitude, longitude);
        }
        else if(coordinateFormat==6) //MGRS
        {
            return CoordinateConverter.mgrsFromLatLon(latitude, longitude);
        }
        return "";
    }

    public void getLocalWayPoints()
    {
        try
        {
            Gson gson = new Gson();

            // Both structures are cleared first, so they end empty when the stored JSON parses to
            // null or fails to parse.
            context.pinsHashMap.clear();
            context.pinsArray.clear();
            Type type = new TypeToken<HashMap<String, HashMap<String, Long>>>(){}.getType();
            HashMap<String, HashMap<String, Long>> hashMap = gson.fromJson(context.configSettings.getLocalWayPoints(),type);

            // Gson returns null for missing or empty input, and then the freshly cleared map is
            // kept.
            if(hashMap!=null)
                context.pinsHashMap = hashMap;

            for (String key: context.pinsHashMap.keySet())
            {
                WayPointInfo wayPointInfo = new WayPointInfo();

                wayPointInfo.latLng = key;

                HashMap<String, Long> hashMap1 = context.pinsHashMap.get(key);

                // Each location is expected to hold one name. If it holds several, the last one in
                // HashMap iteration order wins.
                for (String key1: hashMap1.keySet())
                {
                    wayPointInfo.name = key1;
                    wayPointInfo.time = hashMap1.get(key1);
                }

                context.pinsArray.add(wayPointInfo);

                // The list is re-sorted after every add, and the final order is by descending
                // time. For example, times 100 and 300 end as 300, then 100.
                Collections.sort(context.pinsArray, new Comparator<WayPointInfo>()
                {
                    @Override
                    public int compare(WayPointInfo u1, WayPointInfo u2)
                    {
                        return Long.valueOf(u2.time).compareTo(u1.time);
                    }
                });
            }
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Uses the same two date patterns as getDayInfo, but for a stored millisecond time. If
     * formatting throws, the affected entries stay null.
     */
    public String[] getWayPointDate(long lastTimeStamp)
    {
        String[] wayPointDate = new String[2];

        try
        {
            Date date = new Date(lastTimeStamp);

            SimpleDateFormat simpleDateFormatUS = new SimpleDateFormat("MM.dd.yyyy");
            String bc_dateUS = simpleDateFormatUS.format(date);
            wayPointDate[0] = bc_dateUS;

            SimpleDateFormat simpleDateFormatEU = new SimpleDateFormat("dd.MM.yyyy");
            String bc_dateEU = simpleDateFormatEU.format(date);
            wayPointDate[1] = bc_dateEU;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return wayPointDate;
    }

    public long getCurrentTime()
    {
        return  System.currentTimeMillis();
    }

    public boolean checkIfLocationExists(LatLng latLng)
    {
        // The key uses Java's double-to-string form, so LatLng(48.8566, 2.3522) becomes
        // "48.8566,2.3522". It matches only when a stored key was built the same way.
        String key = latLng.latitude + "," + latLng.longitude;

        return context.pinsHashMap.containsKey(key);
    }

    public void deleteLocation(LatLng latLng)
    {
        try
        {
            // Removes the pin from the map and the first matching list entry. The break stops the
            // index loop right after the removal shifts later entries. Nothing is written to
            // configSettings here.
            String deletedKey = latLng.latitude + "," + latLng.longitude;

            context.pinsHashMap.remove(deletedKey);

            for(int a=0; a<context.pinsArray.size(); a++)
            {
                WayPointInfo wayPointInfo = context.pinsArray.get(a);

                if(wayPointInfo.latLng.equals(deletedKey))
                {
                    context.pinsArray.remove(wayPointInfo);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void renameLocation(WayPointInfo wayPointInfo, String newName)
    {
        try
        {
            Gson gson = new Gson();

            // The inner map is replaced by a single entry holding the new name and the original
            // time, then the whole map is saved as JSON.
            if(context.pinsHashMap.containsKey(wayPointInfo.latLng))
            {
                context.pinsHashMap.remove(wayPointInfo.latLng);
                HashMap<String, Long> subHashMap = new HashMap<>();
                subHashMap.put(newName, wayPointInfo.time);
                context.pinsHashMap.put(wayPointInfo.latLng, subHashMap);

                context.configSettings.setLocalWayPoints(gson.toJson(context.pinsHashMap));
            }

            // The list entry is found through contains and indexOf, which rely on WayPointInfo's
            // equals, and only its name is changed.
            if(context.pinsArray.contains(wayPointInfo))
            {
                int index = context.pinsArray.indexOf(wayPointInfo);
                WayPointInfo wayPointInfoFromArray = context.pinsArray.get(index);
                wayPointInfoFromArray.name = newName;
            }
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void updateLocation(String oldKey, LatLng newLocation)
    {
        try
        {
            Gson gson = new Gson();

            String newKey = newLocation.latitude + "," + newLocation.longitude;

            // The name/time map moves from oldKey to newKey, and an existing pin at newKey is
            // replaced. The result is saved only when oldKey was present.
            if(context.pinsHashMap.containsKey(oldKey))
            {
                HashMap<String, Long> subHashMap = context.pinsHashMap.get(oldKey);
                context.pinsHashMap.remove(oldKey);

                context.pinsHashMap.put(newKey, subHashMap);
                context.configSettings.setLocalWayPoints(gson.toJson(context.pinsHashMap));
            }

            for(int a=0; a<context.pinsArray.size(); a++)
            {
                WayPointInfo wayPointInfo = context.pinsArray.get(a);

                // Only the first list entry with oldKey gets the new key. Its time is unchanged,
                // so the newest-first order still holds.
                if(wayPointInfo.latLng.equals((oldKey)))
                {
                    wayPointInfo.latLng = newKey;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
