/*
 * Wraps the platform LocationManager so that a single listener receives location fixes. start
 * first sends the fresher of the last-known GPS and network fixes, then subscribes to GPS updates.
 * Each fix, including the initial one, goes through onLocationChanged, which drops nulls and
 * forwards the rest to the listener set with setListener.
 */
package com.normerex.tacticalnavigation.direction_cam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;

public class LocationProvider implements LocationListener {

    public interface LocationProviderListener{
        void onUpdateLocation(Location location);
    }

    private LocationProviderListener locationProviderListener;

    private DirectionCamPrepareActivity context;
    private LocationManager locationManager;

    public LocationProvider(Context context){
        // The context must be a DirectionCamPrepareActivity, otherwise this cast throws.
        this.context = (DirectionCamPrepareActivity)context;
    }

    public void setListener(LocationProviderListener locationProviderListener){
        try {
            this.locationProviderListener = locationProviderListener;
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        try {
            // Without fine-location permission, nothing is requested and locationManager stays
            // null.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                long GPSLocationTime = 0;
                if (null != gpsLocation) {
                    GPSLocationTime = gpsLocation.getTime();
                }

                long NetLocationTime = 0;

                if (null != networkLocation) {
                    NetLocationTime = networkLocation.getTime();
                }

                // The newer last-known fix wins. Ties go to network, so if both are missing (both
                // times 0) the null network fix is passed on and ignored.
                if ((GPSLocationTime - NetLocationTime) > 0) {
                    onLocationChanged(gpsLocation);
                } else {
                    onLocationChanged(networkLocation);
                }

                // GPS updates come at least 3000 ms apart with no minimum distance, so this
                // listener is called even when the device is stationary.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, /*distance=*/0, this);

            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    public void stop(){
        try {
            locationManager.removeUpdates(this);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Guards the initial last-known call, which can pass null.
        if (location == null)
            return;

        try {
            if(locationProviderListener != null)
                locationProviderListener.onUpdateLocation(location);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    /**
     * LocationListener
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
