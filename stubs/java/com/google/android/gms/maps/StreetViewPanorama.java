/*
 * Stand-in for com.google.android.gms.maps.StreetViewPanorama of Google Play services maps (no imagery here):
 * keeps the position and camera and calls the change listeners, on the main thread, when they change.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;

public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    StreetViewPanorama() {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Every position gives a location at exactly that point, with no links and an id built from
     * the coordinates. The real panorama looks up the nearest imagery, so its location, links and
     * id come from the service.
     */
    public void setPosition(LatLng position) {
        String panoId = String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude);
        location = new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], position, panoId);
        final StreetViewPanoramaLocation reported = location;
        handler.post(() -> {
            if (changeListener != null) changeListener.onStreetViewPanoramaChange(reported);
        });
    }

    StreetViewPanoramaCamera camera() {
        return camera;
    }

    /** The user turned the view (StreetViewPanoramaView). */
    void turnTo(float bearing) {
        camera = new StreetViewPanoramaCamera(camera.zoom, camera.tilt, bearing);
        if (cameraChangeListener != null) cameraChangeListener.onStreetViewPanoramaCameraChange(camera);
    }
}
