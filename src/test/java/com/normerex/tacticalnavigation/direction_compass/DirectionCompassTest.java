package com.normerex.tacticalnavigation.direction_compass;

import static org.junit.Assert.assertEquals;

import com.normerex.tacticalnavigation.direction_compass.utils.CoordinateConverter;

import org.junit.Test;

public class DirectionCompassTest {

    // The Eiffel Tower, 48.858222 N 2.294500 E, lies at UTM 31U 448252 5411935 (WGS84).
    @Test
    public void coordinateConverterGivesUtmAndMgrsAndReadsMgrsBack() {
        String[] utm = CoordinateConverter.utmFromLatLon(48.858222, 2.2945).split(" ");
        assertEquals("31", utm[0]);
        assertEquals("N", utm[1]);
        assertEquals(448252, Double.parseDouble(utm[2].replace("E", "")), 1.0);
        assertEquals(5411935, Double.parseDouble(utm[3].replace("N", "")), 1.0);

        assertEquals("31UDQ 48252 11935", CoordinateConverter.mgrsFromLatLon(48.858222, 2.2945));

        double[] latLon = CoordinateConverter.latLonFromMgrs("31UDQ4825211935");
        // 1 m is about 0.00001° of latitude here.
        assertEquals(48.858222, latLon[0], 0.00002);
        assertEquals(2.2945, latLon[1], 0.00002);
    }
}
