/*
 * Connects sensors, camera and map for one screen. onResume creates the location provider, compass
 * and camera loader once, adds a fresh GPU preview, opens the camera and starts a 100 ms tick;
 * onPause stops the tick, stops the location provider and compass, saves the camera state and
 * removes the preview. Each fix goes through updateLocation into seven coordinate strings, which
 * feed the host's scheduler, the pager and the stamp. A capture saves the GPU frame, then
 * stampPhoto draws the stamp view into the file and notifies the gallery.
 */
package com.normerex.tacticalnavigation.direction_cam.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.CompassMagnetic;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.direction_cam.LocationProvider;
import com.normerex.tacticalnavigation.direction_cam.model.Enums;
import com.normerex.tacticalnavigation.direction_cam.utils.CameraLoader;
import com.normerex.tacticalnavigation.direction_cam.utils.UnitConverter;
import com.normerex.tacticalnavigation.direction_cam.widgets.RollerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Camera, map and compass screen. The camera preview fills the screen; over it sit the heading and
 * its roller, the coordinate pages, the map box with the blue eye, the bubble level and the stamp
 * (date, time, heading and the coordinate of the page shown), which is drawn into every photo.
 * CompassMagnetic reads the public fields to turn the map and the blue eye.
 */
public class MainFrg extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * The host activity. Its methods, fileManager, scheduleTask and commitFragment are used
     * throughout this class.
     */
    private DirectionCamPrepareActivity context;
    private View rootView;

    /**
     * Toggled by the rotate button. While it is true, updateLocation leaves the map alone and
     * scroll gestures are disabled.
     */
    public boolean canRotateMap = false;
    public GoogleMap googleMap;
    /**
     * The last fix; it is null until the first one arrives. Share, SMS and map recentering all do
     * nothing without it.
     */
    public Location savedLocation;
    /**
     * Every camera move made by this class uses this zoom.
     */
    public float mapViewCurrentZoom = 16;
    public View blueLookingEye;

    private MapView mapView;
    private RelativeLayout cameraLyt;
    private GPUImageView gpuImageView;
    private CameraLoader cameraLoader;
    private CompassMagnetic compassMagnetic;
    private LocationProvider locationProvider;
    private ViewPager coordinatePager;
    private RollerView rollerView;
    private View levelerLyt, levelerInfoLyt, stampLyt, rotateMapImg;
    private ImageView mapCompassImg, levelerImg, galleryImg;
    private TextView azimuthTxt, levelerTxt, whiteBalanceTxt, stampDateTxt, stampHeadingTxt, stampCoordinateTxt;

    /**
     * Replaced as a whole on each fix and indexed by the pager's current page; it is empty before
     * the first fix.
     */
    private ArrayList<String> coordinates = new ArrayList<>();
    /**
     * The heading seen at the previous tick; the roller moves by the difference from it.
     */
    private float rolledAzimuth = 0;
    private Picasso picasso = Picasso.get();

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            // The host must be DirectionCamPrepareActivity. Otherwise the cast failure is recorded
            // and context stays null.
            this.context = (DirectionCamPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // The root view is inflated once and reused, so listeners and pages survive the
            // fragment's view being recreated.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.direction_cam_fragment_main, container, false);

                cameraLyt = rootView.findViewById(R.id.mainCameraLyt);
                azimuthTxt = rootView.findViewById(R.id.mainAzimuthTxt);
                rollerView = rootView.findViewById(R.id.mainRollerView);
                coordinatePager = rootView.findViewById(R.id.mainCoordinatePager);
                mapCompassImg = rootView.findViewById(R.id.mainMapCompassImg);
                blueLookingEye = rootView.findViewById(R.id.mainBlueLookingEyeImg);
                rotateMapImg = rootView.findViewById(R.id.mainRotateMapImg);
                levelerLyt = rootView.findViewById(R.id.mainLevelerLyt);
                levelerImg = rootView.findViewById(R.id.mainLevelerImg);
                levelerInfoLyt = rootView.findViewById(R.id.mainLevelerInfoLyt);
                levelerTxt = rootView.findViewById(R.id.mainLevelerTxt);
                stampLyt = rootView.findViewById(R.id.mainStampLyt);
                stampDateTxt = rootView.findViewById(R.id.mainStampDateTxt);
                stampHeadingTxt = rootView.findViewById(R.id.mainStampHeadingTxt);
                stampCoordinateTxt = rootView.findViewById(R.id.mainStampCoordinateTxt);
                galleryImg = rootView.findViewById(R.id.mainGalleryImg);
                whiteBalanceTxt = rootView.findViewById(R.id.mainWhiteBalanceTxt);

                rotateMapImg.setOnClickListener(this);
                galleryImg.setOnClickListener(this);
                whiteBalanceTxt.setOnClickListener(this);
                rootView.findViewById(R.id.mainCaptureImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainSwitchCameraImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainShareImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainSmsImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainZeroImg).setOnClickListener(this);

                // One page per coordinate format, in the order of Methods.getCurrentCoordinate.
                coordinatePager.setAdapter(new CoordinateAdapter(getChildFragmentManager()));
                // Switching pages rewrites the stamp so it always shows the format on screen.
                coordinatePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        updateStampCoordinate();
                    }
                });
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // The MapView is set up only while no map has arrived; once onMapReady has stored one,
            // later view creations skip this.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.mainMapView);
                // MapView needs its lifecycle calls forwarded. getMapAsync later calls onMapReady.
                mapView.onCreate(savedInstanceState);
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // Created once and kept across pauses; each fix it delivers goes to updateLocation.
            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);
                locationProvider.setListener(this::updateLocation);
            }

            if (compassMagnetic == null) {
                compassMagnetic = new CompassMagnetic(context);
                compassMagnetic.setAzimuthTextView(azimuthTxt);
                compassMagnetic.setArrowImageView(mapCompassImg);
                // Runs only alongside the compass's creation, because the leveler callback calls
                // into compassMagnetic.
                initLeveler();
            }

            if (cameraLoader == null) {
                cameraLoader = new CameraLoader(context);
            }

            // onPause drops the GPU view, so a fresh one is added on every resume; the loader needs
            // it before the camera opens.
            gpuImageView = new GPUImageView(context);
            cameraLyt.addView(gpuImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            cameraLoader.setGpuImageView(gpuImageView);
            // Restores what saveState stored in onPause before the camera is opened.
            cameraLoader.restoreState(context);
            cameraLoader.openCamera();
            // Runs after openCamera because the label reads the open camera's parameters.
            showWhiteBalance();

            displayLastPhoto();

            locationProvider.start();
            compassMagnetic.start();

            // tickRunnable reposts itself, so this single post starts the loop.
            tickHandler.post(tickRunnable);
            if (mapView != null)
                mapView.onResume();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mapView != null)
                mapView.onPause();
            // Removing the pending tick ends the loop until the next onResume posts it again.
            tickHandler.removeCallbacks(tickRunnable);
            locationProvider.stop();
            compassMagnetic.stop();

            // The white balance chosen per camera and the camera in use are kept for next time.
            cameraLoader.saveState(context);
            // The camera is released before its preview view is paused and removed.
            cameraLoader.releaseCamera();
            if (gpuImageView != null) {
                gpuImageView.onPause();
                cameraLyt.removeView(gpuImageView);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // mapView is set only if onViewCreated created it.
            if (mapView != null)
                mapView.onDestroy();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        super.onDestroy();
    }

    /**
     * The bubble rests where the layout put it, at the middle of its cord; its size is known only
     * after the first layout. setZeroForAccelerometer then lets the bubble and its text move.
     */
    private void initLeveler() {
        try {
            levelerLyt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A width of 0 means no layout has happened yet, so the listener stays
                    // registered for the next pass.
                    if (levelerLyt.getWidth() == 0)
                        return;
                    // Removed after the first real layout so that setLeveler runs only once.
                    levelerLyt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Passes the cord's width and the bubble's resting position as read after
                    // layout.
                    compassMagnetic.setLeveler(levelerImg, levelerInfoLyt, levelerTxt, levelerLyt.getWidth(), levelerImg.getX(), levelerImg.getY());
                    compassMagnetic.setZeroForAccelerometer();
                }
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // A fix that arrived before the map was ready centres it now.
            if (savedLocation != null) {
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()), mapViewCurrentZoom));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each fix is turned into all seven formats; the pages pick their own entry from the list.
     * While the map does not rotate it follows the fix here; otherwise CompassMagnetic moves it.
     */
    private void updateLocation(Location location) {
        try {
            savedLocation = location;

            ArrayList<String> coordinatesInfo = new ArrayList<>();
            // Index i (0 to 6) holds format i; the pager uses the same indexes.
            for (int i = 0; i < 7; i++) {
                coordinatesInfo.add(context.methods.getCurrentCoordinate(i, location));
            }
            coordinates = coordinatesInfo;
            // The same list is also posted to the host's scheduler as UpdateCoordinates.
            context.scheduleTask(Enums.LiveDataMsg.UpdateCoordinates, coordinatesInfo);
            updateStampCoordinate();

            // While rotation is on, the map is not moved here.
            if (googleMap != null && !canRotateMap) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mapViewCurrentZoom));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateStampCoordinate() {
        try {
            // Before the first fix the list is empty and the stamp keeps its text. With page 3
            // shown and seven entries, entry 3 is used.
            if (coordinates.size() > coordinatePager.getCurrentItem())
                stampCoordinateTxt.setText(coordinates.get(coordinatePager.getCurrentItem()));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private final Handler tickHandler = new Handler();
    /**
     * Every 100 ms: the stamp's clock and heading, and the roller scrolled by the heading change
     * since the last tick (the turn taken the short way round, 4 px a degree).
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Shows weekday, day and time from the host's methods, separated by spaces.
                stampDateTxt.setText(String.format("%s %s %s", context.methods.getWeekDay(), context.methods.getDayInfo(), context.methods.getTimeInfo()));

                float azimuth = compassMagnetic.getAzimuth();
                // The int cast truncates, so 359.7 shows as 359, and headingSymbol receives the
                // same truncated value.
                stampHeadingTxt.setText(String.format(Locale.US, "%d° %s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth)));

                // Yields the turn in -180..180. From 350 to 10: (10-350)%360 is -340, plus 540 is
                // 200, %360 is 200, minus 180 gives 20. From 10 to 350 the result is -20.
                float turn = ((azimuth - rolledAzimuth) % 360 + 540) % 360 - 180;
                rolledAzimuth = azimuth;
                // The roller steps opposite to the turn by 4 px per degree, so a 20° turn gives
                // -80.
                rollerView.setStep(-turn * 4);
                rollerView.invalidate();

                tickHandler.postDelayed(this, 100);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onClick(final View v) {
        try {
            // Disables the tapped view for 200 ms to drop repeat taps.
            v.setEnabled(false);
            // Dispatches on the id of the tapped view.
            switch (v.getId()) {
                case R.id.mainCaptureImg:
                    capturePhoto();
                    break;
                case R.id.mainSwitchCameraImg:
                    cameraLoader.switchCamera();
                    // The label is refreshed because the newly selected camera may report a
                    // different white balance.
                    showWhiteBalance();
                    break;
                case R.id.mainWhiteBalanceTxt:
                    changeWhiteBalance();
                    break;
                case R.id.mainGalleryImg:
                    // Asks the host to show the fragment tagged gallery_frg.
                    context.commitFragment("gallery_frg");
                    break;
                case R.id.mainShareImg:
                    // Share and SMS send the coordinate in the format of the page on screen, built
                    // fresh from savedLocation; without a fix they do nothing.
                    if (savedLocation != null)
                        context.scheduleTask(Enums.LiveDataMsg.Share, context.methods.getCurrentCoordinate(coordinatePager.getCurrentItem(), savedLocation));
                    break;
                case R.id.mainSmsImg:
                    if (savedLocation != null)
                        context.scheduleTask(Enums.LiveDataMsg.SMS, context.methods.getCurrentCoordinate(coordinatePager.getCurrentItem(), savedLocation));
                    break;
                case R.id.mainRotateMapImg:
                    setMapRotation();
                    break;
                case R.id.mainZeroImg:
                    compassMagnetic.setZeroForAccelerometer();
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // Being in finally, the view is re-enabled even when the action threw.
            new Handler().postDelayed(() -> v.setEnabled(true), 200);
        }
    }

    /**
     * While rotation is on the map turns with the heading. Turning it off faces the map north
     * again at the saved location.
     */
    private void setMapRotation() {
        try {
            canRotateMap = !canRotateMap;
            // The button's selected state mirrors the flag.
            rotateMapImg.setSelected(canRotateMap);
            // Without a map, only the flag and the button change.
            if (googleMap == null)
                return;
            // Scroll gestures are off while the map rotates.
            googleMap.getUiSettings().setScrollGesturesEnabled(!canRotateMap);
            if (!canRotateMap && savedLocation != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()))
                        .bearing(0)
                        .zoom(mapViewCurrentZoom)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Steps to the camera's next white balance; the loader keeps it per camera.
     */
    private void changeWhiteBalance() {
        try {
            Camera camera = cameraLoader.getCamera();
            if (camera == null || !cameraLoader.supportWhiteBalance())
                return;
            Camera.Parameters parameters = camera.getParameters();
            List<String> values = parameters.getSupportedWhiteBalance();
            // Moves to the next supported value and wraps around: with three values and the
            // current one at index 2, (2+1)%3 gives index 0. A current value not in the list gives
            // indexOf -1, which selects index 0.
            String value = values.get((values.indexOf(parameters.getWhiteBalance()) + 1) % values.size());
            parameters.setWhiteBalance(value);
            camera.setParameters(parameters);
            // The loader is told the new value so that it can keep it for this camera.
            cameraLoader.setCurrentWhiteBalance(value);
            showWhiteBalance();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showWhiteBalance() {
        try {
            Camera camera = cameraLoader.getCamera();
            // The label reads WB alone when no camera is open or white balance is unsupported;
            // otherwise it is WB followed by the value in upper case.
            String value = camera != null && cameraLoader.supportWhiteBalance() ? camera.getParameters().getWhiteBalance() : null;
            whiteBalanceTxt.setText(value == null ? "WB" : "WB " + value.toUpperCase(Locale.US));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void capturePhoto() {
        try {
            // With no open camera, nothing is captured.
            if (cameraLoader.getCamera() == null)
                return;
            String folder = getString(R.string.direction_cam_folder_name);
            // The file name is the current epoch time in milliseconds plus .jpg.
            String name = System.currentTimeMillis() + ".jpg";
            // stampPhoto is passed as the callback and receives the saved File.
            gpuImageView.saveToPictures(folder, name, 0, this::stampPhoto);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Draws the stamp over the bottom of the saved frame, scaled as the preview is to the frame,
     * and writes the photo back as a JPEG at quality 100. The gallery hears of it through
     * GalleryUpdated.
     */
    private void stampPhoto(File file) {
        try {
            // The decoded bitmap is copied to a mutable ARGB_8888 bitmap because a Canvas can draw
            // only into a mutable one.
            Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
            // The on-screen stamp layout is rendered to a bitmap.
            Bitmap stamp = context.methods.loadBitmapFromView(stampLyt);
            if (stamp != null) {
                // The scale maps preview pixels to photo pixels. With a 1080-wide photo and a
                // 540-wide camera layout the scale is 2, so a 300×100 stamp fills a 600×200 area
                // at the bottom left.
                float scale = photo.getWidth() / (float) cameraLyt.getWidth();
                RectF dst = new RectF(0, photo.getHeight() - stamp.getHeight() * scale, stamp.getWidth() * scale, photo.getHeight());
                new Canvas(photo).drawBitmap(stamp, null, dst, null);
            }
            // Overwrites the same file; try-with-resources closes the stream.
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            // The file is added to the host's file manager before the thumbnail reloads from
            // getLastPhotoUri.
            context.fileManager.addPhoto(file);
            displayLastPhoto();
            context.scheduleTask(Enums.LiveDataMsg.GalleryUpdated, null);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void displayLastPhoto() {
        try {
            String uri = context.fileManager.getLastPhotoUri();
            // With no photo URI, the thumbnail is left unchanged.
            if (uri != null) {
                picasso.load(uri).into(galleryImg);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
