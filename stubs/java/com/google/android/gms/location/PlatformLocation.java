/*
 * Part of the Google Play services location stand-in (no counterpart in play-services-location): fused location
 * here is the platform LocationManager. A request listens to every enabled provider but the passive one and
 * passes its fixes on no more often than the request's interval (and displacement) to the code's
 * LocationCallback or LocationListener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class PlatformLocation {

    /** Platform listeners by the code's LocationCallback or LocationListener (held weakly both ways). */
    private static final Map<Object, android.location.LocationListener> LISTENERS = new WeakHashMap<>();

    private PlatformLocation() {
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static synchronized void request(Context context, LocationRequest request, Object callbackOrListener, Looper looper) {
        remove(context, callbackOrListener);
        LocationManager manager = manager(context);
        final WeakReference<Object> target = new WeakReference<>(callbackOrListener);
        android.location.LocationListener listener = location -> deliver(target.get(), location);
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener,
                    looper != null ? looper : Looper.getMainLooper());
        }
        LISTENERS.put(callbackOrListener, listener);
    }

    private static void deliver(Object target, Location location) {
        if (target instanceof LocationCallback) {
            ((LocationCallback) target).onLocationResult(LocationResult.create(Collections.singletonList(location)));
        } else if (target instanceof LocationListener) {
            ((LocationListener) target).onLocationChanged(location);
        }
    }

    static synchronized void remove(Context context, Object callbackOrListener) {
        android.location.LocationListener listener = LISTENERS.remove(callbackOrListener);
        if (listener != null) manager(context).removeUpdates(listener);
    }

    /** The newest last known fix of any provider, or null. */
    static Location lastLocation(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    /** Location settings are met when a provider other than the passive one is on. */
    static boolean anyProviderEnabled(Context context) {
        for (String provider : manager(context).getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) return true;
        }
        return false;
    }
}
