package com.normerex.tacticalnavigation.compass_utm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;

import org.junit.Test;

public class CompassUtmTest {

    /**
     * Greenwich (51.4769 N, 0.0005 W) on 21 June 2024: the almanac gives sunrise 03:43 and sunset
     * 20:21 UTC (04:43 and 21:21 BST), the Sun due south at 12:02 UTC.
     */
    @Test
    public void sunMoonCalculatorGivesAlmanacSunTimes() {
        SunMoonCalculator calc = new SunMoonCalculator(2024, 6, 21, 12, 0, 0,
                Math.toRadians(-0.0005), Math.toRadians(51.4769));
        calc.calcSunAndMoon();

        assertMinutes(3 * 60 + 43, SunMoonCalculator.getDate(calc.sun.rise));
        assertMinutes(12 * 60 + 2, SunMoonCalculator.getDate(calc.sun.transit));
        assertMinutes(20 * 60 + 21, SunMoonCalculator.getDate(calc.sun.set));
        // Two minutes before noon the Sun stands just east of south.
        assertEquals(180, Math.toDegrees(calc.sun.azimuth), 1.5);
    }

    private static void assertMinutes(int expectedMinuteOfDay, int[] date) {
        assertArrayEquals(new int[]{2024, 6, 21}, new int[]{date[0], date[1], date[2]});
        assertEquals(expectedMinuteOfDay, date[3] * 60 + date[4] + date[5] / 60.0, 2.0);
    }
}
