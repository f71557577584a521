/*
 * Compares the timestamps of the GPS and network last-known fixes and forwards the newer one. It
 * then asks for GPS updates and passes each non-null fix to the listener. setListener must come
 * before start, or that first fix is dropped; stop removes the registration made by start.
 */
package com.normerex.tacticalnavigation.barometer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Wraps LocationManager for the barometer and street_view screens. It delivers the most recent
 * known fix at once, then sends GPS updates to a single listener.
 */
public class LocationProvider implements LocationListener {

    private Context context;
    private LocationManager locationManager;
    private LocationProviderListener locationProviderListener;

    public interface LocationProviderListener {
        void onUpdateLocation(Location location);
    }

    /**
     * Instantiates a new Location provider.
     *
     * @param context the context
     */
    public LocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(LocationProviderListener listener) {
        this.locationProviderListener = listener;
    }

    public void start() {
        // Without fine location permission this does nothing. Any exception is logged, and no
        // location arrives.
        try {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Location provider priority
                long gpsLocationTime;
                long networkLocationTime;

                Location gpsLocationLast = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocationLast != null) gpsLocationTime = gpsLocationLast.getTime();
                else gpsLocationTime = 0;

                Location networkLocationLast = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkLocationLast != null)
                    networkLocationTime = networkLocationLast.getTime();
                else networkLocationTime = 0;

                // A missing fix counts as time 0, and ties go to network. With GPS at 1000 ms and
                // network at 1500 ms the difference is -500, so the network fix is sent. If both
                // are missing, the null is passed on and ignored.
                if ((gpsLocationTime - networkLocationTime) > 0)
                    onLocationChanged(gpsLocationLast);
                else
                    onLocationChanged(networkLocationLast);

                // Updates come from GPS alone, at most every 3000 ms and with no minimum distance,
                // and arrive at this object's onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        } catch (Exception e) {
            Log.e("LocationProvider", "Failed to start location updates", e);
        }
    }

    /**
     * Stop updates.
     */
    public void stop() {
        // Unregisters this object from the manager obtained in start.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Guards against the null that start passes when a provider has no last-known fix.
        if (location == null) {
            return;
        }
        // A fix that arrives before setListener is dropped here.
        if (locationProviderListener != null) {
            locationProviderListener.onUpdateLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
