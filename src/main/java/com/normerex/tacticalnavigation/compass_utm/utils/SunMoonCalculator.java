package com.normerex.tacticalnavigation.compass_utm.utils;

/**
 * Sun and Moon positions and rise, transit and set times for a place and a moment.
 *
 * The moment is given in UTC and the place in radians (longitude positive east). After
 * calcSunAndMoon, sun and moon hold the azimuth (from north through east) and the elevation
 * (without refraction) in radians, and the rise, transit and set times as Julian days (UT); getDate turns those into UTC
 * calendar fields.
 *
 * The events are those of the day around the given moment: the transit nearest to it, the rise
 * before that transit and the set after it. Rise and set are when the upper limb touches the
 * horizon, with the usual 34' of refraction (and the Moon's parallax). A body that stays above or
 * below the horizon all that day has no rise and set: they are left at NO_EVENT.
 *
 * The Sun follows the low-precision formulas of the Astronomical Almanac (about 0.01°), the Moon
 * the main terms of the ELP-2000 series as given by Meeus (a few hundredths of a degree), so times
 * come out within about a minute.
 */
public class SunMoonCalculator {
    // Rise or set that does not happen on the day
    public static final double NO_EVENT = -1;

    private static final double DEG = Math.PI / 180.0;
    private static final double J2000 = 2451545.0;
    private static final double EARTH_RADIUS_KM = 6378.14;
    private static final double SUN_SEMIDIAMETER = 0.2666 * DEG;
    private static final double REFRACTION_AT_HORIZON = 34.0 / 60.0 * DEG;

    public static class Ephemeris {
        public double azimuth, elevation;
        public double rise = NO_EVENT, transit = NO_EVENT, set = NO_EVENT;
    }

    public final Ephemeris sun = new Ephemeris();
    public final Ephemeris moon = new Ephemeris();

    private final double jd;
    private final double obsLon, obsLat;

    /**
     * year, month (1-12), day, h, m, s: the moment in UTC. obsLon, obsLat: the place in radians,
     * positive east and north.
     */
    public SunMoonCalculator(int year, int month, int day, int h, int m, int s,
                             double obsLon, double obsLat) {
        this.jd = toJulianDay(year, month, day) + (h + (m + s / 60.0) / 60.0) / 24.0;
        this.obsLon = obsLon;
        this.obsLat = obsLat;
    }

    public void calcSunAndMoon() {
        calc(sun, false);
        calc(moon, true);
    }

    /**
     * Calendar fields {year, month (1-12), day, hour, minute, second} in UTC of a Julian day,
     * rounded to the second. NO_EVENT (or any negative day) throws an IllegalArgumentException.
     */
    public static int[] getDate(double jd) {
        if (jd < 0)
            throw new IllegalArgumentException("No such event: " + jd);
        // Whole seconds from the start of the Julian day 0 (noon), then the day from Meeus' rule.
        long seconds = Math.round(jd * 86400.0) + 43200;
        long z = Math.floorDiv(seconds, 86400);
        int secOfDay = (int) (seconds - z * 86400);
        long a = z;
        if (z >= 2299161) {
            long alpha = (long) Math.floor((z - 1867216.25) / 36524.25);
            a = z + 1 + alpha - alpha / 4;
        }
        long b = a + 1524;
        long c = (long) Math.floor((b - 122.1) / 365.25);
        long d = (long) Math.floor(365.25 * c);
        long e = (long) Math.floor((b - d) / 30.6001);
        int day = (int) (b - d - (long) Math.floor(30.6001 * e));
        int month = (int) (e < 14 ? e - 1 : e - 13);
        int year = (int) (month > 2 ? c - 4716 : c - 4715);
        return new int[]{year, month, day, secOfDay / 3600, secOfDay / 60 % 60, secOfDay % 60};
    }

    // Julian day at 0h UT of a Gregorian date
    private static double toJulianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    private void calc(Ephemeris eph, boolean isMoon) {
        double[] pos = position(jd, isMoon);
        double[] azEl = horizontal(jd, pos);
        eph.azimuth = azEl[0];
        // The Moon is seen from the surface, up to a degree lower than from the Earth's centre.
        eph.elevation = azEl[1] - (isMoon ? Math.asin(Math.sin(parallax(pos)) * Math.cos(azEl[1])) : 0);

        // Hour angle rate in radians per day: the sky turns once a sidereal day while the Sun
        // drifts east about 1° a day and the Moon about 13°.
        double rate = 2 * Math.PI * (isMoon ? 0.9661 : 1.0);
        double transit = jd;
        for (int i = 0; i < 6; i++) {
            double ha = normalize(hourAngle(transit, position(transit, isMoon)));
            transit -= ha / rate;
        }
        eph.transit = transit;
        eph.rise = NO_EVENT;
        eph.set = NO_EVENT;

        double halfDay = Math.PI / rate;
        if (altitudeOverHorizon(transit, isMoon) < 0)
            return;
        eph.rise = crossing(transit, transit - halfDay, isMoon);
        eph.set = crossing(transit, transit + halfDay, isMoon);
    }

    /**
     * Time between from (above the horizon) and to where the body crosses the horizon, by steps of
     * 10 minutes then halving; NO_EVENT if it stays above until to.
     */
    private double crossing(double from, double to, boolean isMoon) {
        double step = Math.signum(to - from) * 10.0 / 1440.0;
        double above = from;
        double t = from;
        while (Math.abs(to - t) > 1e-9) {
            double next = Math.abs(to - t) < Math.abs(step) ? to : t + step;
            if (altitudeOverHorizon(next, isMoon) < 0) {
                double below = next;
                for (int i = 0; i < 20; i++) {
                    double mid = (above + below) / 2;
                    if (altitudeOverHorizon(mid, isMoon) < 0) below = mid;
                    else above = mid;
                }
                return (above + below) / 2;
            }
            above = next;
            t = next;
        }
        return NO_EVENT;
    }

    // Geocentric altitude less the altitude of rise and set (h0), in radians
    private double altitudeOverHorizon(double t, boolean isMoon) {
        double[] pos = position(t, isMoon);
        double h0 = isMoon ? 0.7275 * parallax(pos) - REFRACTION_AT_HORIZON
                : -SUN_SEMIDIAMETER - REFRACTION_AT_HORIZON;
        return horizontal(t, pos)[1] - h0;
    }

    // Equatorial horizontal parallax from the distance in km
    private static double parallax(double[] pos) {
        return Math.asin(EARTH_RADIUS_KM / pos[2]);
    }

    /**
     * {azimuth from north through east, altitude}, geocentric, in radians.
     */
    private double[] horizontal(double t, double[] pos) {
        double ha = hourAngle(t, pos);
        double dec = pos[1];
        double alt = Math.asin(Math.sin(obsLat) * Math.sin(dec) + Math.cos(obsLat) * Math.cos(dec) * Math.cos(ha));
        // atan2 gives the azimuth from the south through the west; half a turn moves it to north.
        double az = Math.atan2(Math.sin(ha), Math.cos(ha) * Math.sin(obsLat) - Math.tan(dec) * Math.cos(obsLat)) + Math.PI;
        return new double[]{az % (2 * Math.PI), alt};
    }

    private double hourAngle(double t, double[] pos) {
        double d = t - J2000;
        double centuries = d / 36525.0;
        double gmst = 280.46061837 + 360.98564736629 * d + 0.000387933 * centuries * centuries;
        return gmst * DEG + obsLon - pos[0];
    }

    // Angle brought into -PI..PI
    private static double normalize(double a) {
        return a - 2 * Math.PI * Math.floor((a + Math.PI) / (2 * Math.PI));
    }

    /**
     * {right ascension, declination (radians), distance (km)} of the Sun or the Moon.
     */
    private static double[] position(double t, boolean isMoon) {
        double d = t - J2000;
        double centuries = d / 36525.0;
        double lon, lat, dist;
        if (isMoon) {
            double[] ecl = moonEcliptic(centuries);
            lon = ecl[0];
            lat = ecl[1];
            dist = ecl[2];
        } else {
            double l = 280.460 + 0.9856474 * d;
            double g = (357.528 + 0.9856003 * d) * DEG;
            lon = (l + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * DEG;
            lat = 0;
            dist = (1.00014 - 0.01671 * Math.cos(g) - 0.00014 * Math.cos(2 * g)) * 149597870.7;
        }
        double eps = (23.439291 - 0.0130042 * centuries) * DEG;
        double x = Math.cos(lat) * Math.cos(lon);
        double y = Math.cos(eps) * Math.cos(lat) * Math.sin(lon) - Math.sin(eps) * Math.sin(lat);
        double z = Math.sin(eps) * Math.cos(lat) * Math.sin(lon) + Math.cos(eps) * Math.sin(lat);
        return new double[]{Math.atan2(y, x), Math.asin(z), dist};
    }

    // Multiples of D, M, M', F and the sine coefficient of longitude (1e-6°) and cosine
    // coefficient of distance (m)
    private static final int[][] MOON_LR = {
            {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968}, {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733}, {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0}, {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824}, {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403}, {0, 1, -2, 0, -2689, -7003},
    };

    // Multiples of D, M, M', F and the sine coefficient of latitude (1e-6°)
    private static final int[][] MOON_B = {
            {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237}, {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198}, {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463},
            {2, -1, 0, 1, 2211}, {2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870},
            {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794}, {0, 0, 0, 3, -1749},
            {0, 1, -1, 1, -1565}, {1, 0, 0, 1, -1491}, {0, 1, 1, 1, -1475},
            {0, 1, 1, -1, -1410}, {0, 1, 0, -1, -1344}, {1, 0, 0, -1, -1335},
            {0, 0, 3, 1, 1107},
    };

    /**
     * {ecliptic longitude, latitude (radians), distance (km)} of the Moon, T in Julian centuries
     * from J2000.
     */
    private static double[] moonEcliptic(double t) {
        double lp = (218.3164477 + 481267.88123421 * t) * DEG;
        double dd = (297.8501921 + 445267.1114034 * t) * DEG;
        double m = (357.5291092 + 35999.0502909 * t) * DEG;
        double mp = (134.9633964 + 477198.8675055 * t) * DEG;
        double f = (93.2720950 + 483202.0175233 * t) * DEG;
        double a1 = (119.75 + 131.849 * t) * DEG;
        double a2 = (53.09 + 479264.290 * t) * DEG;
        double a3 = (313.45 + 481266.484 * t) * DEG;
        // Terms with the Sun's anomaly shrink as the Earth's orbit gets rounder.
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;

        double sl = 0, sr = 0, sb = 0;
        for (int[] row : MOON_LR) {
            double arg = row[0] * dd + row[1] * m + row[2] * mp + row[3] * f;
            double k = Math.pow(e, Math.abs(row[1]));
            sl += row[4] * k * Math.sin(arg);
            sr += row[5] * k * Math.cos(arg);
        }
        for (int[] row : MOON_B) {
            double arg = row[0] * dd + row[1] * m + row[2] * mp + row[3] * f;
            sb += row[4] * Math.pow(e, Math.abs(row[1])) * Math.sin(arg);
        }
        sl += 3958 * Math.sin(a1) + 1962 * Math.sin(lp - f) + 318 * Math.sin(a2);
        sb += -2235 * Math.sin(lp) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f)
                + 175 * Math.sin(a1 + f) + 127 * Math.sin(lp - mp) - 115 * Math.sin(lp + mp);

        return new double[]{lp + sl * 1e-6 * DEG, sb * 1e-6 * DEG, 385000.56 + sr / 1000.0};
    }
}
