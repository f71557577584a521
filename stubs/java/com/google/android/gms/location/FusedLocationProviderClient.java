/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services location,
 * over the platform LocationManager (see PlatformLocation).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(PlatformLocation.lastLocation(context));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Priority and fastest interval go unused here, unlike Play services; each enabled
        // non-passive platform provider reports.
        PlatformLocation.request(context, request, callback, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        PlatformLocation.remove(context, callback);
        return Tasks.forResult(null);
    }
}
