/*
 * Supplies device locations to a single registered listener for the navigation camera. start does
 * nothing unless fine-location permission is granted. With permission, it immediately reports the
 * newer of the last known GPS and network fixes, then subscribes to GPS updates every 3 seconds
 * with no minimum distance. Every fix, including the initial one, goes through onLocationChanged.
 * That method drops null fixes and forwards the rest to the listener set by setListener. stop
 * removes the GPS subscription.
 */
package com.normerex.tacticalnavigation.navigation_camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;

public class LocationProvider implements LocationListener {

    private NavigationCameraPrepareActivity context;
    private LocationManager locationManager;

    /*** Create an interface for communicating new location */
    public interface LocationProviderListener {
        public abstract void onUpdateLocation(Location newLocation);
    }

    /*** listener to receive new location */
    private LocationProviderListener locationProviderListener;

    public LocationProvider(Context context) {
        // The context must be a NavigationCameraPrepareActivity, otherwise the cast throws.
        this.context = (NavigationCameraPrepareActivity) context;
    }

    /**
     * Called by other classes to set listener to receive location
     * @param locationProviderListener the class
     */
    public void setListener(LocationProviderListener locationProviderListener) {
        try {
            this.locationProviderListener = locationProviderListener;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    /**
     * Start the location services
     */
    public void start() {
        try {
            // Check for permission
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Get the location manager
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                Location loc, bestLocation;
                Location gpsLocation = null;
                Location networkLocation = null;
                // A missing fix keeps its time at 0, so a present fix always counts as newer than
                // a missing one.
                long GPSLocationTime = 0;
                long NetLocationTime = 0;

                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (gpsLocation != null) {
                    GPSLocationTime = gpsLocation.getTime();
                }
                if (networkLocation != null) {
                    NetLocationTime = networkLocation.getTime();
                }
                // GPS is chosen only when it is strictly newer. For example, times 1000 against
                // 900 pick GPS, while equal times or a missing GPS fix pick network, which may
                // itself be null.
                if (0 < GPSLocationTime - NetLocationTime) {
                    loc = gpsLocation;
                } else {
                    loc = networkLocation;
                }
                bestLocation = loc;
                // The initial fix goes through the same path as updates, so a null best fix is
                // simply not reported.
                onLocationChanged(bestLocation);

                // Update the cached location when GPS changes
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    /**
     * Stop location services
     */
    public void stop() {
        try {
            // Removes only this listener's updates.
            locationManager.removeUpdates(this);
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Null fixes are dropped, and non-null ones reach the listener only if one has been set.
        if (newLocation != null) {
            try {
                if (locationProviderListener != null) {
                    locationProviderListener.onUpdateLocation(newLocation);
                }
            }
            catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
        }
    }

    //region unused
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
    //endregion
}
