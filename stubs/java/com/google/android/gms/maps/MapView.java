/*
 * Stand-in for com.google.android.gms.maps.MapView of Google Play services maps. Draws its GoogleMap plainly (a
 * background per map type, polygons, polylines, markers, the my-location dot; no tiles) and turns the user's
 * touches into map actions: a tap hits a marker or gives the LatLng under it, a long press gives a long click or
 * starts dragging a draggable marker, a drag pans the camera, a tap on the open info window clicks it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    private View infoWindow;
    private Marker dragging;
    private boolean panning;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        gestures = new GestureDetector(context, new Gestures());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (created) deliverMap();
    }

    private void deliverMap() {
        for (final OnMapReadyCallback callback : pendingCallbacks) {
            handler.post(() -> callback.onMapReady(map));
        }
        pendingCallbacks.clear();
    }

    /**
     * The saved Bundle is ignored, so no map or camera state is restored, unlike the real MapView.
     */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliverMap();
    }

    /**
     * Empty, as are onResume, onPause, onStop, onLowMemory and onSaveInstanceState; the real
     * MapView expects these lifecycle calls forwarded, but this stub keeps no state for them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map.stopMyLocation();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    // ---- size and projection

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are drawn in a fixed order: polygons, then polylines, then markers, each in list
        // order. The real map orders polygons and polylines by z-index instead.
        canvas.drawColor(backgroundColor(map.getMapType()));
        Projection projection = map.getProjection();
        for (Polygon polygon : map.polygons) {
            Path path = path(projection, polygon.getPoints(), true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            stroke(polygon.getStrokeColor(), polygon.getStrokeWidth());
            canvas.drawPath(path, paint);
        }
        for (Polyline polyline : map.polylines) {
            if (!polyline.isVisible()) continue;
            stroke(polyline.getColor(), polyline.getWidth());
            canvas.drawPath(path(projection, polyline.getPoints(), false), paint);
        }
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) continue;
            Bitmap icon = marker.getIcon().toBitmap(getContext());
            PointF p = projection.toScreen(marker.getPosition());
            // The icon's bottom centre always sits on the position. This matches the real default
            // anchor but ignores any other anchor a marker may set.
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
        }
        Location me = map.myLocationShown();
        if (me != null) {
            PointF p = projection.toScreen(new LatLng(me.getLatitude(), me.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 9 * density(), paint);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(p.x, p.y, 7 * density(), paint);
        }
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                return 0xff3b4a32;
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xff4a5a40;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return 0xffdde3cc;
            case GoogleMap.MAP_TYPE_NONE:
                return 0xfff0f0f0;
            default:
                return 0xfff2efe9;
        }
    }

    private void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    private static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = projection.toScreen(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (close) path.close();
        return path;
    }

    // ---- info window: the view the code's InfoWindowAdapter makes (or title and snippet), above the marker

    void showInfoWindow(final Marker marker, GoogleMap.InfoWindowAdapter adapter) {
        hideInfoWindow();
        View content = null;
        if (adapter != null) {
            content = adapter.getInfoWindow(marker);
            if (content == null) content = adapter.getInfoContents(marker);
        }
        if (content == null) content = defaultInfoContents(marker);
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        FrameLayout window = new FrameLayout(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Like the real map, which shows the info window as a picture: the window as a whole is clicked.
                return true;
            }
        };
        window.addView(content);
        window.setOnClickListener(v -> map.infoWindowTapped(marker));
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        window.measure(MeasureSpec.makeMeasureSpec(mapWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mapHeight(), MeasureSpec.AT_MOST));
        PointF p = map.getProjection().toScreen(marker.getPosition());
        int iconHeight = marker.getIcon().toBitmap(getContext()).getHeight();
        window.setTranslationX(p.x - window.getMeasuredWidth() / 2f);
        window.setTranslationY(p.y - iconHeight - window.getMeasuredHeight());
        infoWindow = window;
    }

    private View defaultInfoContents(Marker marker) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        int pad = Math.round(8 * density());
        box.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(getContext());
        title.setTextColor(Color.BLACK);
        title.setText(marker.getTitle());
        box.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setTextColor(Color.DKGRAY);
            snippet.setText(marker.getSnippet());
            box.addView(snippet);
        }
        return box;
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    // ---- touches

    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (!marker.isVisible()) continue;
            Bitmap icon = marker.getIcon().toBitmap(getContext());
            PointF p = projection.toScreen(marker.getPosition());
            if (Math.abs(x - p.x) <= icon.getWidth() / 2f && y <= p.y && y >= p.y - icon.getHeight()) return marker;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (dragging != null) {
            Marker marker = dragging;
            if (ended) {
                dragging = null;
                map.markerDragged(marker, 1);
            } else if (action == MotionEvent.ACTION_MOVE) {
                marker.setPosition(map.getProjection().fromScreen(event.getX(), event.getY()));
                map.markerDragged(marker, 0);
            }
            return true;
        }
        gestures.onTouchEvent(event);
        if (ended && panning) {
            panning = false;
            map.cameraIdle();
        }
        return true;
    }

    /**
     * Only taps, long presses and one-finger panning are handled. Pinch and double-tap zoom, tilt
     * and rotation, which the real map supports, do nothing here, whatever UiSettings says.
     */
    private class Gestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            map.tapped(markerAt(e.getX(), e.getY()), map.getProjection().fromScreen(e.getX(), e.getY()));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Marker marker = markerAt(e.getX(), e.getY());
            if (marker != null && marker.isDraggable()) {
                dragging = marker;
                map.markerDragged(marker, -1);
            } else {
                map.longPressed(map.getProjection().fromScreen(e.getX(), e.getY()));
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!map.getUiSettings().scrollGesturesEnabled) return false;
            panning = true;
            CameraPosition camera = map.getCameraPosition();
            LatLng centre = map.getProjection().fromScreen(mapWidth() / 2f + distanceX, mapHeight() / 2f + distanceY);
            map.setCamera(new CameraPosition(centre, camera.zoom, camera.tilt, camera.bearing));
            map.cameraMoving();
            return true;
        }
    }
}
