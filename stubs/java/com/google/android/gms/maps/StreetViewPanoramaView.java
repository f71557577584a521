/*
 * Stand-in for com.google.android.gms.maps.StreetViewPanoramaView of Google Play services maps: a plain view
 * (no imagery) holding a StreetViewPanorama; a horizontal drag turns its camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StreetViewPanoramaView extends FrameLayout {

    private final StreetViewPanorama panorama = new StreetViewPanorama();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnStreetViewPanoramaReadyCallback> pendingCallbacks = new ArrayList<>();
    private boolean created;
    private float lastX;

    public StreetViewPanoramaView(Context context) {
        this(context, null);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    /**
     * Empty, as are onPause, onDestroy and onLowMemory, where the real view expects these
     * forwarded; onCreate ignores its Bundle.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (created) deliver();
    }

    private void deliver() {
        for (final OnStreetViewPanoramaReadyCallback callback : pendingCallbacks) {
            handler.post(() -> callback.onStreetViewPanoramaReady(panorama));
        }
        pendingCallbacks.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xff8fa3b8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only horizontal drags act, and they change just the bearing; the real view also tilts,
        // zooms and follows links.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A drag across the whole view turns the camera by 180 degrees.
            float degrees = (lastX - event.getX()) * 180f / Math.max(1, getWidth());
            panorama.turnTo(panorama.camera().bearing + degrees);
        }
        lastX = event.getX();
        return true;
    }
}
