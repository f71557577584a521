/*
 * Formats latitude and longitude values given in degrees as text in several notations, and
 * converts between lat/lon and UTM or MGRS grid strings through the WorldWind coordinate classes.
 * Every method is static and stateless. The minute and second variants split the absolute value
 * into whole degrees and fractions and take the hemisphere letter from the sign of the input.
 */
package com.normerex.tacticalnavigation.net_cell.gps.common;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

public class CoordinateConverter {

	/**
	 * Keeps the sign and six decimals and appends a degree sign; Locale.US keeps a point as the
	 * decimal separator whatever the device locale.
	 */
	public static String decDegs(double coordinatRead) {
		return String.format(Locale.US, "%.6f\u00B0", coordinatRead);
	}

	/**
	 * Hemisphere letter replaces the sign, e.g. -12.5 as latitude gives "12.500000S". Locale.US
	 * keeps a point as the decimal separator, as in decDegs.
	 */
	public static String decDegsMicro(double coord, boolean isLat) {
		String str;
		if (isLat) {
			str = (coord < 0) ? "%.6fS" : "%.6fN";
		} else {
			str = (coord < 0) ? "%.6fW" : "%.6fE";
		}
		return String.format(Locale.US, str, Math.abs(coord));
	}

	public static String decMins(double coordinatRead, boolean isLat) {
		// Exact zero returns a fixed degree-minute string with no hemisphere letter, for latitude
		// and longitude alike; degMinSecs and decMinSecs do the same.
		if (coordinatRead == 0) {
			return "00\u00B000'00''";
		}
		double val = coordinatRead;
		if (val < 0) {
			val *= -1;
		}
		int deg = (int) val;
		// sec holds the fractional degrees times 60, that is, decimal minutes. For example, 12.5
		// as latitude gives deg 12, sec 30.0 and "1230.0000N", while longitude pads degrees to
		// three digits, so 5.25 gives "00515.0000E".
		double sec = (Math.abs(val - deg)) * 60;

		String str;
		if (isLat) {
			str = (coordinatRead < 0) ? "%d%07.4fS" : "%d%07.4fN";
		} else {
			str = (coordinatRead < 0) ? "%03d%07.4fW" : "%03d%07.4fE";
		}
		return String.format(Locale.US, str, deg, sec);
	}

	public static String degMinSecs(double coordinatRead, boolean isLat) {
		if (coordinatRead == 0) {
			return "00\u00B000'00''";
		}
		double val = coordinatRead;
		if (val < 0) {
			val *= -1;
		}
		int deg = (int) val;
		double minutes = (Math.abs(val - deg)) * 60;
		int min = (int) minutes;
		double sec = (Math.abs(minutes - min)) * 60;
		// Seconds at or above 59.9995 would print as 60.000 with three decimals, so they carry
		// into minutes, and 60 minutes then carry into degrees. For example, 10.99999999 gives min
		// 59 and sec about 59.99996, which becomes 11°0'0.000''.
		if (sec >= 59.9995) { sec = 0; min++; }
		if (min == 60) { min = 0; deg++; }

		String str;
		if (isLat) {
			str = (coordinatRead < 0) ? "%d\u00B0%d'%.3f''S" : "%d\u00B0%d'%.3f''N";
		} else {
			str = (coordinatRead < 0) ? "%d\u00B0%d'%.3f''W" : "%d\u00B0%d'%.3f''E";
		}
		return String.format(Locale.US, str, deg, min, sec);
	}

	public static String decMinSecs(double coordinatRead, boolean isLat) {
		if (coordinatRead == 0) {
			return "00\u00B000'00''";
		}
		double val = coordinatRead;
		if (val < 0) {
			val *= -1;
		}
		int deg = (int) val;
		double minutes = (Math.abs(val - deg)) * 60;
		int min = (int) minutes;
		double sec = (Math.abs(minutes - min)) * 60;
		if (sec >= 59.9995) { sec = 0; min++; }
		if (min == 60) { min = 0; deg++; }

		String str;
		if (isLat) {
			// Packed form with no separators: minutes are padded to two digits and seconds to six
			// characters, so 12.5 as latitude gives "123000.000N".
			str = (coordinatRead < 0) ? "%d%02d%06.3fS" : "%d%02d%06.3fN";
		} else {
			str = (coordinatRead < 0) ? "%03d%02d%06.3fW" : "%03d%02d%06.3fE";
		}
		return String.format(Locale.US, str, deg, min, sec);
	}

	// *********** begin MGRS ******************************************

	public static String utmFromLatLon(double lat, double lon) {
		UTMCoord coord = UTMCoord.fromLatLon(Angle.fromDegrees(lat),
				Angle.fromDegrees(lon));
		return coord.toString();
	}

	public static String mgrsFromLatLon(double lat, double lon) {
		MGRSCoord coord = MGRSCoord.fromLatLon(Angle.fromDegrees(lat),
				Angle.fromDegrees(lon));
		return coord.toString();
	}

	// returns {latitude, longitude} in degrees
	public static double[] latLonFromMgrs(String mgrs) {
		MGRSCoord mgrsCoord = MGRSCoord.fromString(mgrs);
		return (new double[] { mgrsCoord.getLatitude().degrees,
				mgrsCoord.getLongitude().degrees });
	}
}
