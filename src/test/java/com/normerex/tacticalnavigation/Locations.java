package com.normerex.tacticalnavigation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * Test helper for location fixes: made at a place, and handed to the location manager's
 * listeners as the GPS would.
 */
public final class Locations {

    private Locations() {
    }

    /** The platform Geocoder, answering every lookup with the address a test gives it. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        public static volatile List<Address> answer = Collections.emptyList();
        /** The thread of the last lookup. */
        public static volatile Thread askedOn;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOn = Thread.currentThread();
            return answer;
        }
    }

    /** A GPS fix at the place, taken now (wall clock). */
    public static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The same, with its time on the elapsed-realtime clock too, which fused location reads. */
    public static Location realtimeFix(double lat, double lon) {
        Location location = fix(lat, lon);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Hands the fix to the listeners of the context's location manager and runs what they post. */
    public static void feed(Context context, Location fix) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Screens.idle();
    }
}
