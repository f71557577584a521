/*
 * Robolectric tests that run the navigation camera tool from end to end. Each test grants
 * permissions and starts the tool from its splash through open(). It then feeds location fixes
 * with feed(), compass and tilt readings with facing(), camera frames through CameraFrames, and
 * taps with click() or touch(). It checks the texts, views, files, intents and saved preferences
 * that result. Time runs on the paused main looper, which idle() moves forward by a set number of
 * milliseconds, while waitFor() also sleeps in real time so the tool's off-thread work, such as
 * address and visibility lookups, can finish.
 */
package com.normerex.tacticalnavigation.navigation_camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.normerex.tacticalnavigation.CameraFrames;
import com.normerex.tacticalnavigation.Locations;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.Screens;
import com.normerex.tacticalnavigation.Sensors;
import com.normerex.tacticalnavigation.StubServers;
import com.normerex.tacticalnavigation.navigation_camera.coordinates.CoordinatesFrg;
import com.normerex.tacticalnavigation.navigation_camera.gallery.GalleryFrg;
import com.normerex.tacticalnavigation.navigation_camera.main.MainFrg;
import com.normerex.tacticalnavigation.navigation_camera.photo_view.PhotoViewFrg;
import com.normerex.tacticalnavigation.navigation_camera.sensor.SensorFrg;
import com.normerex.tacticalnavigation.navigation_camera.settings.SettingsFrg;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The xhdpi qualifier doubles every dp, so the 640×360 dp landscape screen is 1280×720 px; that is
 * where the map, stamp and gallery sizes asserted below come from. Native graphics mode makes
 * bitmaps hold real pixels, which getPixel checks need. The FedCamera shadow replaces the platform
 * camera for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = NavigationCameraTest.FedCamera.class)
public class NavigationCameraTest {

    /** Robolectric's camera with the focus modes and zoom steps (1x, 1.5x, 2x, 3x) of a phone camera. */
    @Implements(Camera.class)
    public static class FedCamera extends CameraFrames.FedCamera {

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Builds on the parent shadow's parameters and adds only what a plain Robolectric
            // camera lacks: tap-focus modes and a zoom table.
            Camera.Parameters parameters = super.getParameters();
            // The defaults are written only while zoom-ratios is absent. If the parent hands back
            // parameters that already carry them, a zoom index or focus mode the tool has set is
            // not reset to 0 on the next read.
            if (parameters.get("zoom-ratios") == null) {
                parameters.set("focus-mode-values", "auto,continuous-picture");
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", "3");
                // Ratios are in hundredths and indexed 0 to 3, matching max-zoom 3. Index 1 is
                // 1.5x and index 3 is 3x, the values the zoom test reads back through getZoom().
                parameters.set("zoom-ratios", "100,150,200,300");
                parameters.set("zoom", "0");
            }
            return parameters;
        }
    }

    /**
     * The order matters to the refused-permission test, which denies only the first entry and
     * grants the other two.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    // Trafalgar Square, London; the weather stand-in's London station sees 8000 m.
    private static final double LAT = 51.5080, LON = -0.1281;
    /**
     * The colour the frame fed through CameraFrames.frame shows as once the preview filter has
     * run. The preview and stamp tests compare pixels against it.
     */
    private static final int GREEN = Color.rgb(0, 255, 1);

    private Application app;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    /**
     * Kept from the latest open() so a test can recreate, pause or destroy the same activity it is
     * checking.
     */
    private ActivityController<NavigationCameraPrepareActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before any activity so the weather lookup the tool makes after a fix has
        // something to answer it.
        StubServers.start();
        // On a device Picasso's content provider gives it its context; Robolectric starts no providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Set up before the tool starts so photos written or listed by the tests land in the
        // pictures folder that CameraFrames.picturesFolder reads back.
        CameraFrames.deviceStorage();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The two sensors the tool needs to compute its heading and levels. They are named so the
        // sensor list test can match row text, and they are registered in this order, which is the
        // order that test expects.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(accelerometer).setName("Accelerometer");
        shadowOf(magnetometer).setName("Magnetometer");
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        // Cleared so a test never reads the camera a previous test opened; after open(), it holds
        // the camera the tool opened in this test.
        FedCamera.last = null;
        CameraFrames.installCameras(false);
    }

    // ---- jobs

    @Test
    public void splashAsksForThePermissionsThenOpensTheCamera() {
        // setup() runs the splash through create, start and resume, which schedules its hand-off
        // on the paused main looper.
        NavigationCameraSplashActivity splash = Robolectric.buildActivity(NavigationCameraSplashActivity.class).setup().get();
        // After 1900 ms nothing has started yet, and after 100 ms more the next activity has. So
        // the splash delay lies between 1900 and 2000 ms.
        idle(1900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());

        NavigationCameraPrepareActivity activity = Robolectric.buildActivity(NavigationCameraPrepareActivity.class, next).setup().get();
        // The tool asks for its permissions under request code 101; the same code is passed back
        // below as the system would.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.mainFrg);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Each 0 is PackageManager.PERMISSION_GRANTED. The grant is also made on the shadow first,
        // so later checkSelfPermission calls agree with the result.
        activity.onRequestPermissionsResult(101, PERMISSIONS, new int[]{0, 0, 0});
        idle(500);
        assertTrue(screen(activity) instanceof MainFrg);
        // Camera id 0 is the first camera Robolectric knows, which the tool opens once the main
        // screen is up.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // the screen stays on by default
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void locationOffShowsTheGpsPromptWhichOpensTheSettings() {
        // Both providers are turned off, because the prompt only appears when neither GPS nor
        // network location is on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NavigationCameraPrepareActivity activity = open();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.gpsEnableDlgYesBtn).performClick();
        assertFalse(prompt.isShowing());
        // Tapping yes closes the prompt and sends the user to the system's location source
        // settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // turned off again, the prompt comes back; turned on, it goes
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The broadcast is sent while both providers are still off, so the prompt has to show
        // again. The short idle lets the receiver's work run on the main looper.
        idle(10);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(10);
        assertFalse(again.isShowing());
    }

    @Test
    public void previewZoomsByButtonsAndPinchAndFocusesWhereTapped() {
        NavigationCameraPrepareActivity activity = open();
        // Queues a frame for the fake camera; the preview below renders it through GPUImage.
        CameraFrames.frame(150, 44, 21);
        GPUImageView preview = CameraFrames.preview(activity, R.id.mainCameraLyt);
        Bitmap shown = preview.getGPUImage().getBitmapWithFilterApplied();
        // The filtered bitmap is 640×480, the frame's size rather than the screen's, so its centre
        // pixel is (320, 240).
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        assertEquals(GREEN, shown.getPixel(320, 240));
        assertEquals("1.0x", Screens.text(activity, R.id.mainZoomTxt));

        // three steps of 0.2: 1.6x, the camera's 1.5x step with no digital scale
        for (int i = 0; i < 3; i++) click(activity, R.id.mainPhotoZoomInLyt);
        // Each tap adds 0.2 to the shown zoom: 1.0, 1.2, 1.4, 1.6. The camera is left at index 1
        // (ratio 150), the highest ratio not above 1.6x.
        assertEquals("1.6x", Screens.text(activity, R.id.mainZoomTxt));
        assertEquals(1, FedCamera.last.camera.getParameters().getZoom());
        // held down, it goes on every 25 ms until let go: past the last step (3x) the picture is scaled
        View zoomIn = activity.findViewById(R.id.mainPhotoZoomInLyt);
        zoomIn.performLongClick();
        // 300 ms at one repeat per 25 ms is about twelve repeats, lifting 1.6x to around 4.0x at
        // 0.2 per repeat. The ACTION_UP and the following idle let the repeating stop before the
        // value is read.
        idle(300);
        touch(zoomIn, MotionEvent.ACTION_UP, 5, 5);
        idle(500);
        float zoom = Float.parseFloat(Screens.text(activity, R.id.mainZoomTxt).replace("x", ""));
        // The range 3.4–4.6 leaves room for a few repeats more or less. The camera index stays at
        // 3 because 3x is its top ratio, so anything above it is scaled on screen.
        assertTrue("zoom " + zoom, zoom >= 3.4f && zoom <= 4.6f);
        assertEquals(3, FedCamera.last.camera.getParameters().getZoom());
        // Thirty taps of 0.2 are more than the eighteen needed from 4.6x. The extra taps show the
        // zoom stops at 1.0x and the camera returns to index 0.
        for (int i = 0; i < 30; i++) click(activity, R.id.mainPhotoZoomOutLyt);
        assertEquals("1.0x", Screens.text(activity, R.id.mainZoomTxt));
        assertEquals(0, FedCamera.last.camera.getParameters().getZoom());

        // fingers spreading step the camera's zoom up
        pinch(preview, 100, 150);
        assertEquals(2, FedCamera.last.camera.getParameters().getZoom());

        // a tap focuses there and marks it
        touch(preview, MotionEvent.ACTION_DOWN, 300, 200);
        touch(preview, MotionEvent.ACTION_UP, 302, 201);
        ImageView mark = activity.findViewById(R.id.mainFocusImg);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, FedCamera.last.camera.getParameters().getFocusMode());
        // The tap switches the camera to auto focus mode and asks it to focus. The callback
        // invoked next plays the camera's answer, which picks the success or failure icon for the
        // mark.
        assertTrue(FedCamera.last.hasRequestedAutoFocus());
        FedCamera.last.invokeAutoFocusCallback(true, null);
        assertEquals(R.drawable.navigation_camera_focus_succeed, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // the next tap, with the mark laid out, centres it on the finger
        touch(preview, MotionEvent.ACTION_DOWN, 600, 300);
        touch(preview, MotionEvent.ACTION_UP, 600, 300);
        assertEquals(600 - mark.getWidth() / 2f, mark.getX(), 1f);
        assertEquals(300 - mark.getHeight() / 2f, mark.getY(), 1f);
        FedCamera.last.invokeAutoFocusCallback(false, null);
        assertEquals(R.drawable.navigation_camera_focus_failed, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The mark hides about a second after focusing ends; 1100 ms is past that delay.
        idle(1100);
        assertEquals(View.GONE, mark.getVisibility());
    }

    @Test
    public void sensorsGiveTheHeadingTheLevelsAndTheSunAndMoonMarkers() {
        NavigationCameraPrepareActivity activity = open();
        // A fix is needed before the sun and moon markers can be placed, because their bearings
        // depend on position and time.
        feed(LAT, LON, 35);
        // 10.5° shows as 10°; the heading is cut to whole degrees, not rounded.
        facing(10.5, 0);
        assertEquals("10°N MAGNETIC", Screens.text(activity, R.id.mainCompassValue));
        // The angle each marker sits at on its ConstraintLayout circle, read while facing roughly
        // north, is the base that the turn below is measured against.
        float sunFacingNorth = circleAngle(activity, R.id.mainOrbitSunImg);
        float moonFacingNorth = circleAngle(activity, R.id.mainOrbitMoonImg);

        facing(100.5, 0);
        assertEquals("100°E MAGNETIC", Screens.text(activity, R.id.mainCompassValue));
        assertEquals("100°E MAGNETIC", Screens.text(activity, R.id.captureCompassValue));
        // the markers stay on their bearings: turning right by 90° moves them 90° left
        assertEquals(sunFacingNorth - 90, circleAngle(activity, R.id.mainOrbitSunImg), 0.01f);
        assertEquals(moonFacingNorth - 90, circleAngle(activity, R.id.mainOrbitMoonImg), 0.01f);
        assertEquals(sunFacingNorth - 90, circleAngle(activity, R.id.captureOrbitSunImg), 0.01f);

        // Turned 10° about the camera axis: the right level reads it, the zero button takes it as level.
        facing(100.5, -10);
        // The roll is passed as -10 and the right-hand level shows +10.0°. The capture overlay
        // shows the same value without the sign.
        assertEquals("+10.0°", Screens.text(activity, R.id.mainRollerViewXValue));
        assertEquals("10.0°", Screens.text(activity, R.id.captureRollerViewXValue));
        // The zero button stores the current tilt as the new level. Feeding the same readings
        // again must then read 0.0°, with either sign allowed because of smoothing.
        click(activity, R.id.mainZeroImg);
        facing(100.5, -10);
        assertTrue(Screens.text(activity, R.id.mainRollerViewXValue).matches("[+-]?0\\.0°"));

        // true north adds the declination at the fix
        click(activity, R.id.mainSettingsImg);
        click(activity, R.id.settingsTrueNorthLyt);
        activity.onBackPressed();
        idle(500);
        facing(100.5, 0);
        float declination = new GeomagneticField((float) LAT, (float) LON, 35f, System.currentTimeMillis()).getDeclination();
        // Adding 360 before the modulo keeps the result in 0 to 359 even if the declination is
        // negative. Casting to int cuts the fraction, as the tool does when it shows the heading.
        int heading = (int) ((100.5 + declination + 360) % 360);
        assertEquals(heading + "°E TRUE", Screens.text(activity, R.id.mainCompassValue));
    }

    @Test
    public void fixFillsTheOverlayTextsAndTheWeatherServerTheVisibility() throws Exception {
        NavigationCameraPrepareActivity activity = open();
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "Trafalgar Square, London WC2N 5DN");
        // The geocoder is fetched by reflection from the main screen and primed before the fix, so
        // the lookup that the fix starts finds this address.
        shadowOf((Geocoder) ReflectionHelpers.getField(activity.mainFrg, "geocoder")).setFromLocation(Collections.singletonList(address));
        assertEquals("VISIBILITY N/A", Screens.text(activity, R.id.mainVisibilityTxt));
        feed(LAT, LON, 35);

        // 35 m × 3.28084 = 114.83 ft, shown to one decimal as 114.8.
        assertEquals("ALT114.8 FT", Screens.text(activity, R.id.mainAltitudeTxt));
        // Degrees and decimal minutes with no separator: 51.508° is 51° and 0.508 × 60 = 30.48',
        // so 5130.4800N. 0.1281° is 0° and 7.686', zero-padded to three degree digits:
        // 00007.6860W.
        assertEquals("Dec Mins 5130.4800N   00007.6860W", Screens.text(activity, R.id.mainCoordinateTxt));
        assertEquals("Dec Mins 5130.4800N   00007.6860W", Screens.text(activity, R.id.captureCoordinateTxt));
        // The address and the visibility arrive from work off the main thread, so waitFor polls
        // them instead of reading right after the fix.
        waitFor(() -> Screens.text(activity, R.id.mainAddressTxt).length() > 0);
        assertEquals("Trafalgar Square, London WC2N 5DN", Screens.text(activity, R.id.mainAddressTxt));
        assertEquals("Trafalgar Square, London WC2N 5DN", Screens.text(activity, R.id.captureAddressTxt));
        // 8000 m in feet, cut at the point
        waitFor(() -> !Screens.text(activity, R.id.mainVisibilityTxt).contains("N/A"));
        // 8000 m ÷ 0.3048 = 26246.7 ft, cut to 26246.
        assertEquals("VISIBILITY 26246 ft", Screens.text(activity, R.id.mainVisibilityTxt));
        assertEquals("VISIBILITY 26246 ft", Screens.text(activity, R.id.captureVisibilityTxt));

        // The clock texts change every second, so only their shape is checked: two-digit hours,
        // minutes and seconds in 24-hour form.
        assertTrue(Screens.text(activity, R.id.mainLocalTxt), Screens.text(activity, R.id.mainLocalTxt).matches("LOCAL\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Screens.text(activity, R.id.mainGmtTxt).matches("GMT\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Screens.text(activity, R.id.mainDateTxt), Screens.text(activity, R.id.mainDateTxt).matches("(SUN|MON|TUE|WED|THU|FRI|SAT)\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals(Screens.text(activity, R.id.mainDateTxt), Screens.text(activity, R.id.captureDateTxt));
    }

    @Test
    public void sunIconShowsAndHidesTheSunAndMoonTimes() {
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        for (int id : new int[]{R.id.sunMoonInfoSunRiseTxt, R.id.sunMoonInfoSunTopTxt, R.id.sunMoonInfoSunSetTxt,
                R.id.sunMoonInfoMoonRiseTxt, R.id.sunMoonInfoMoonTopTxt, R.id.sunMoonInfoMoonSetTxt}) {
            // Every sun and moon time has two-digit hours and minutes plus a LOC suffix. That
            // zero-padding is also what lets the plain string comparisons below order them as
            // times.
            assertTrue(Screens.text(activity, id), Screens.text(activity, id).matches("\\d\\d:\\d\\d LOC"));
        }
        assertEquals(Screens.text(activity, R.id.sunMoonInfoSunSetTxt), Screens.text(activity, R.id.captureSunSetTxt));
        // sunrise comes before noon, and noon before sunset
        assertTrue(Screens.text(activity, R.id.sunMoonInfoSunRiseTxt).compareTo(Screens.text(activity, R.id.sunMoonInfoSunTopTxt)) < 0);
        assertTrue(Screens.text(activity, R.id.sunMoonInfoSunTopTxt).compareTo(Screens.text(activity, R.id.sunMoonInfoSunSetTxt)) < 0);

        View panel = activity.findViewById(R.id.sunMoonInfoLyt);
        // The first tap fades the sun and moon panel out over the idle that follows, and the
        // second fades it back in.
        click(activity, R.id.mainSunImg);
        idle(300);
        assertEquals(0f, panel.getAlpha(), 0f);
        click(activity, R.id.mainSunImg);
        idle(300);
        assertEquals(1f, panel.getAlpha(), 0f);

        // the orbit sight goes and comes back
        click(activity, R.id.mainGcerImg);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainOrbitSunImg).getVisibility());
        click(activity, R.id.mainGcerImg);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainOrbitSunImg).getVisibility());
    }

    @Test
    public void miniMapShrinksGrowsGoesFullScreenZoomsLayersAndRotates() {
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        // the map waits for the first fix, looking for it once a second
        idle(1000);
        GoogleMap map = activity.mainFrg.googleMap;
        // Once the map has found the fix, it centres on it at zoom level 16.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        View box = activity.findViewById(R.id.mainMapViewLyt);
        View grow = activity.findViewById(R.id.mainIncreaseMapImg);
        click(activity, R.id.mainDecreaseMapImg);
        idle(600);
        // Shrunk, the map box slides left until its right edge lines up with the grow button's
        // width, so it sits off screen by its width less that button's.
        assertEquals(grow.getWidth() - box.getWidth(), box.getX(), 1f);
        assertEquals(View.VISIBLE, grow.getVisibility());
        click(activity, R.id.mainIncreaseMapImg);
        idle(600);
        assertEquals(0f, box.getX(), 1f);

        click(activity, R.id.mainFullScreenMapImg);
        idle(600);
        // Full screen fills the 1280×720 px display and shows the right-hand map buttons and the
        // coordinate format name.
        assertEquals(1280, box.getWidth());
        assertEquals(720, box.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainMapRightActionLyt).getVisibility());
        assertEquals("Dec Mins", Screens.text(activity, R.id.mainMapCoordinateName));

        click(activity, R.id.mainZoomInImg);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        // The map is moved away first so the my-location tap has something to undo: it must bring
        // the map back to the fix's longitude.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(0, 0)));
        click(activity, R.id.mainMyLocationImg);
        assertEquals(LON, map.getCameraPosition().target.longitude, 1e-6);
        click(activity, R.id.mainLayerImg);
        // The layer button steps through map types: the first tap gives satellite and the second
        // gives terrain.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(activity, R.id.mainLayerImg);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        click(activity, R.id.mainRotateMapImg);
        facing(100.5, 0);
        // With rotation on, the map bearing follows the compass heading unrounded, 100.5°. Turning
        // rotation off brings the bearing back to north, compared modulo 360.
        assertEquals(100.5f, map.getCameraPosition().bearing, 0.1f);
        click(activity, R.id.mainRotateMapImg);
        assertEquals(0f, map.getCameraPosition().bearing % 360, 0.01f);

        click(activity, R.id.mainResizeMapLyt);
        idle(600);
        // Leaving full screen restores the small map: a third of the width (1280 / 3 = 426 px) and
        // 32% of the height (720 × 32 / 100 = 230 px). The right-hand buttons hide again.
        assertEquals(1280 / 3, box.getWidth());
        assertEquals(720 * 32 / 100, box.getHeight());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainMapRightActionLyt).getVisibility());
    }

    @Test
    public void shutterWritesTheStampedPhotoWithItsDescription() {
        // Storage write permission is granted apart from PERMISSIONS because only saving a photo
        // needs it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        facing(100.5, 0);
        CameraFrames.frame(150, 44, 21);
        // The shutter opens a description dialog first; nothing is written until its OK button is
        // pressed.
        click(activity, R.id.mainCaptureImg);

        Dialog describe = ShadowDialog.getLatestDialog();
        ((EditText) describe.findViewById(R.id.descriptionEditText)).setText("Nelson's Column");
        describe.findViewById(R.id.descriptionOkBtn).performClick();
        idle(300);

        File[] photos = CameraFrames.picturesFolder("NavigationCamera").listFiles();
        assertEquals(1, photos.length);
        // The single file in the tool's folder has an all-digit name with a .jpg extension, and
        // the file manager counts it. The gallery button appears once a photo exists.
        assertTrue(photos[0].getName().matches("\\d+\\.jpg"));
        assertEquals(1, activity.fileManager.getFilesCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainGalleryLyt).getVisibility());
        // the screen-sized stamp: the frame behind, the overlay and the description over it
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getAbsolutePath());
        // The stamp is the size of the screen, not of the 640×480 frame. The frame is scaled to
        // fill it, which is why a pixel near the bottom right is still close to green.
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        assertTrue(CameraFrames.near(GREEN, photo.getPixel(900, 600)));
        // Each overlay text's box is found within the capture layout. The stamp counts as carrying
        // that text if any pixel in the box is near white.
        assertTrue(hasWhite(photo, at(activity, R.id.captureDescriptionTxt)));
        assertTrue(hasWhite(photo, at(activity, R.id.captureCompassValue)));
        assertTrue(hasWhite(photo, at(activity, R.id.captureCoordinateTxt)));
        assertEquals("Nelson's Column", Screens.text(activity, R.id.captureDescriptionTxt));
        assertNotNull(((ImageView) activity.findViewById(R.id.captureMapViewImg)).getDrawable());
    }

    @Test
    public void galleryShowsFiveColumnsAndOpensTheOneTapped() {
        // Three grey 64×48 photos are made before the tool starts, so the gallery finds them when
        // it first lists the folder.
        CameraFrames.greyPhotos("NavigationCamera", 3, 64, 48);
        NavigationCameraPrepareActivity activity = open();
        // the gallery button opens the newest photo over the grid; back shows the grid
        click(activity, R.id.mainGalleryLyt);
        activity.onBackPressed();
        idle(500);
        assertTrue(screen(activity) instanceof GalleryFrg);
        RecyclerView grid = activity.findViewById(R.id.galleryRecyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());
        View cell = CameraFrames.galleryCell(activity, 2);
        // Five columns across 1280 px give cells 256 px wide.
        assertEquals(1280 / 5, cell.getWidth());
        cell.performClick();
        idle(500);
        assertTrue(screen(activity) instanceof PhotoViewFrg);
        // The cell at position 2 is the third of three, so the viewer's title reads 3/3.
        assertEquals("3/3", Screens.text(activity, R.id.photoViewTitle));
    }

    @Test
    public void galleryButtonOpensTheNewestPhotoWhichCanBeSharedAndDeleted() {
        CameraFrames.greyPhotos("NavigationCamera", 2, 64, 48);
        NavigationCameraPrepareActivity activity = open();
        click(activity, R.id.mainGalleryLyt);
        idle(500);
        assertTrue(screen(activity) instanceof PhotoViewFrg);
        // Opened from the button, the viewer starts at position 0, which is the newest photo, and
        // its file path is kept to check sharing and deletion.
        assertEquals("1/2", Screens.text(activity, R.id.photoViewTitle));
        String newest = activity.fileManager.getPath(0);

        click(activity, R.id.photoViewShareBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared as a content URI under the app's provider authority, not as a file
        // path. The URI path ends with the photo's file name.
        assertEquals("com.normerex.tacticalnavigation.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(new File(newest).getName()));

        click(activity, R.id.photoViewDeleteBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting one of two photos is animated, so the frames are rendered over a second before
        // the file and title are checked.
        CameraFrames.render(activity, 1000);
        assertFalse(new File(newest).exists());
        assertEquals("1/1", Screens.text(activity, R.id.photoViewTitle));

        // the last one goes at once and the viewer closes
        click(activity, R.id.photoViewDeleteBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // With no photo left, the folder is empty and the screen falls back to the gallery grid.
        assertEquals(0, CameraFrames.picturesFolder("NavigationCamera").listFiles().length);
        assertTrue(screen(activity) instanceof GalleryFrg);
    }

    @Test
    public void shareAndSmsSendAMapsLinkToTheFix() {
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        click(activity, R.id.mainFullScreenMapImg);
        idle(600);
        // The share and SMS buttons sit in the bottom bar that shows only in full-screen map mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainMapBottomActionLyt).getVisibility());

        click(activity, R.id.mainShareImg);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The coordinates come from the double values as Java prints them, so 51.5080 appears as
        // 51.508.
        assertEquals("Google maps link: https://google.com/maps/place/51.508,-0.1281\n", send.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.mainSmsImg);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // smsto: with no number leaves the recipient for the user to choose, and the link goes in
        // the sms_body extra.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Google maps link: https://google.com/maps/place/51.508,-0.1281\n", sms.getStringExtra("sms_body"));
    }

    @Test
    public void settingsChangeTheOverlayAndAreKept() {
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        // Waiting for the first visibility value means the unit switch below changes a known 8000
        // m reading rather than racing the lookup.
        waitFor(() -> Screens.text(activity, R.id.mainVisibilityTxt).endsWith("ft"));
        click(activity, R.id.mainSettingsImg);
        assertTrue(screen(activity) instanceof SettingsFrg);
        assertEquals("Dec Mins", Screens.text(activity, R.id.settingsCoordinatesTxt));
        // The settings screen shows the current format's name and the fix in that format without
        // its prefix.
        assertEquals("5130.4800N   00007.6860W", Screens.text(activity, R.id.settingsCoordinatesValue));

        click(activity, R.id.settingsDateDayMonthLyt);
        click(activity, R.id.settingsTime12HourLyt);
        click(activity, R.id.settingsAltitudeMeterLyt);
        click(activity, R.id.settingsVisibilityMeterLyt);
        // The screen button turns keep-screen-on off at once, before leaving settings.
        click(activity, R.id.settingsScreenBtn);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.onBackPressed();
        idle(500);

        // Metres show the fix's 35 m altitude as is, and the visibility unconverted as 8000 m.
        assertEquals("ALT35.0 M", Screens.text(activity, R.id.mainAltitudeTxt));
        assertEquals("VISIBILITY 8000 m", Screens.text(activity, R.id.mainVisibilityTxt));
        String date = new java.text.SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new java.util.Date());
        assertTrue(Screens.text(activity, R.id.mainDateTxt).endsWith(date));
        // In 12-hour form the hour is not zero-padded, so it can be one or two digits, followed by
        // AM or PM.
        assertTrue(Screens.text(activity, R.id.mainLocalTxt), Screens.text(activity, R.id.mainLocalTxt).matches("LOCAL\\d{1,2}:\\d\\d (AM|PM)"));

        // The choices are stored as strings and a boolean in this preferences file, under the keys
        // below, as soon as they are made.
        SharedPreferences prefs = app.getSharedPreferences("navigation_camera_preferences", Context.MODE_PRIVATE);
        assertEquals("METER", prefs.getString("altitude_unit_shown", null));
        assertEquals("METER", prefs.getString("visibility_unit_shown", null));
        assertEquals("DD.MM.YYYY", prefs.getString("date_format_shown", null));
        assertEquals("12 HOUR", prefs.getString("time_format_shown", null));
        assertFalse(prefs.getBoolean("screen_shown", true));

        // a new start reads them back
        controller.pause().stop().destroy();
        NavigationCameraPrepareActivity again = open();
        assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        feed(LAT, LON, 35);
        assertEquals("ALT35.0 M", Screens.text(again, R.id.mainAltitudeTxt));
    }

    @Test
    public void coordinateChooserListsEveryFormatAndSetsTheOneShown() {
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        click(activity, R.id.mainSettingsImg);
        click(activity, R.id.settingsCoordinateLyt);
        assertTrue(screen(activity) instanceof CoordinatesFrg);
        // A second fix after the chooser opens lets its rows show values for the position.
        feed(LAT, LON, 35);

        RecyclerView list = activity.findViewById(R.id.coordinatesRecyclerView);
        // Seven formats are listed, with UTM at position 5. Decimal degrees at position 0 show six
        // decimal places.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("UTM", row(list, 5, R.id.coordinateCellName));
        assertEquals("51.508000°    -0.128100°", row(list, 0, R.id.coordinateCellValue));
        // the stored format is marked
        assertEquals(Color.parseColor("#0083FE"), ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.coordinateCellName)).getCurrentTextColor());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        assertEquals(Color.parseColor("#0083FE"), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.coordinateCellName)).getCurrentTextColor());
        activity.onBackPressed();
        idle(300);
        // The first back leaves the chooser and the second leaves settings, so the main overlay
        // then shows the coordinates in decimal degrees.
        activity.onBackPressed();
        idle(500);
        assertEquals("Dec Degs 51.508000°   -0.128100°", Screens.text(activity, R.id.mainCoordinateTxt));
    }

    @Test
    public void sensorListShowsEachSensorWithItsAccuracy() {
        NavigationCameraPrepareActivity activity = open();
        click(activity, R.id.mainSettingsImg);
        click(activity, R.id.settingsSensorLyt);
        assertTrue(screen(activity) instanceof SensorFrg);
        RecyclerView list = activity.findViewById(R.id.sensorRecyclerView);
        // Exactly the two sensors registered in setUp are listed. Accuracy stays blank until an
        // accuracy callback arrives.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Accelerometer", row(list, 0, R.id.sensorCellName));
        assertEquals("", row(list, 0, R.id.sensorCellAccuracy));

        // Every listener the tool has registered is told the accelerometer's accuracy is high, as
        // the sensor service would do.
        for (SensorEventListener listener : shadowOf(sensorManager).getListeners()) {
            listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        idle(100);
        assertEquals("HIGH", row(list, 0, R.id.sensorCellAccuracy));
        assertEquals(Color.parseColor("#77fe53"), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sensorCellAccuracy)).getCurrentTextColor());
    }

    // ---- rules the jobs rest on

    @Test
    public void noWeatherAnswerLeavesTheVisibilityUnknown() {
        // Points the weather lookup at port 9 on this machine, where no answer is expected. The
        // property is set before open() so the tool picks it up when it starts.
        System.setProperty("tacticalnavigation.weather.url", "http://127.0.0.1:9/data/2.5/");
        NavigationCameraPrepareActivity activity = open();
        feed(LAT, LON, 35);
        // Ten rounds of 200 ms on the looper plus 50 ms of real sleep give the failing request
        // time to end. The text must still read N/A afterwards.
        for (int i = 0; i < 10; i++) {
            idle(200);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("VISIBILITY N/A", Screens.text(activity, R.id.mainVisibilityTxt));
    }

    @Test
    public void anUnnamedRoadGivesTheAreaInstead() {
        NavigationCameraPrepareActivity activity = open();
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "Unnamed Road");
        address.setAdminArea("England");
        address.setLocality("London");
        address.setCountryName("United Kingdom");
        shadowOf((Geocoder) ReflectionHelpers.getField(activity.mainFrg, "geocoder")).setFromLocation(Collections.singletonList(address));
        feed(LAT, LON, 35);
        waitFor(() -> Screens.text(activity, R.id.mainAddressTxt).length() > 0);
        // When the first address line is Unnamed Road, the admin area, locality and country are
        // joined with commas and shown instead.
        assertEquals("England, London, United Kingdom", Screens.text(activity, R.id.mainAddressTxt));
    }

    @Test
    public void recreatedToolKeepsItsOneScreenSoBackStillAsksToExit() {
        open();
        // recreate() rebuilds the activity with its saved state, as a configuration change would.
        controller.recreate();
        idle(500);
        NavigationCameraPrepareActivity recreated = controller.get();
        // After recreation there is still a single back stack entry, and it is the same fragment
        // the activity holds as its main screen.
        assertEquals(1, recreated.getSupportFragmentManager().getBackStackEntryCount());
        assertSame(screen(recreated), recreated.mainFrg);
        recreated.onBackPressed();
        // The first back on the main screen only warns with a toast; the tool does not finish yet.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedOrCancelledPermissionsCloseTheTool() {
        NavigationCameraPrepareActivity refused = Robolectric.buildActivity(NavigationCameraPrepareActivity.class).setup().get();
        // A single denied permission is enough to close the tool.
        refused.onRequestPermissionsResult(101, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(refused.isFinishing());

        NavigationCameraPrepareActivity cancelled = Robolectric.buildActivity(NavigationCameraPrepareActivity.class).setup().get();
        // Empty arrays are what a cancelled request returns; the tool closes without building its
        // main screen.
        cancelled.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        assertNull(cancelled.mainFrg);
    }

    // ---- helpers

    /** Starts the tool from its entry with every permission it asks for. */
    private NavigationCameraPrepareActivity open() {
        // Permissions are granted before the splash starts, so the tool skips its request and goes
        // straight to the main screen.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The controller is kept in the field so tests can recreate or destroy this same activity.
        // The idle that follows lets the main screen and camera come up.
        controller = CameraFrames.startFromSplash(NavigationCameraSplashActivity.class, NavigationCameraPrepareActivity.class);
        idle(500);
        return controller.get();
    }

    private void feed(double lat, double lon, double altitude) {
        // A 5 m accuracy is set on the fix, with the altitude the overlay and settings tests read
        // back. The 500 ms idle lets the screen redraw.
        Location fix = Locations.fix(lat, lon);
        fix.setAltitude(altitude);
        fix.setAccuracy(5f);
        shadowOf(locationManager).simulateLocation(fix);
        idle(500);
    }

    /**
     * Held upright in landscape, the camera looking level toward the bearing and turned about its
     * own axis by roll degrees; readings enough for the tool's smoothing to settle.
     * The earth's field here: 20 µT toward north, 40 µT down.
     */
    private void facing(double bearing, int roll) {
        // Both angles are turned into radians for the sine and cosine below.
        double b = Math.toRadians(bearing), r = Math.toRadians(roll);
        // device axes upright: x up, y to the left, z back out of the screen
        float[] gravity = turned(new double[]{9.81, 0, 0}, r);
        // The field points 40 µT down, which is -x while upright. Its 20 µT north part lies along
        // -z when the bearing is 0 and along +y when the bearing is 90, so looking east puts north
        // to the left.
        float[] field = turned(new double[]{-40, 20 * Math.sin(b), -20 * Math.cos(b)}, r);
        // Three hundred readings per sensor give the tool's smoothing enough samples to settle on
        // the final heading and levels.
        Sensors.readings(sensorManager, accelerometer, magnetometer, gravity, field, 300);
        idle(10);
    }

    /** The vector as the device reads it once turned by r about its z axis. */
    private static float[] turned(double[] v, double r) {
        // A plane rotation about z leaves z unchanged. At r = -10°, gravity (9.81, 0, 0) becomes
        // about (9.66, 1.70, 0).
        return new float[]{(float) (v[0] * Math.cos(r) + v[1] * Math.sin(r)), (float) (-v[0] * Math.sin(r) + v[1] * Math.cos(r)), (float) v[2]};
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both taken from the looper's clock so the event agrees
        // with the timing of the tool's gesture detectors.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(10);
    }

    /** Two fingers moving apart, their gap going from one size to another in steps of 50 px. */
    private static void pinch(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        // Gaps of 100 and 150 give two move events. The fingers sit on either side of x = 400 at
        // the same height, so only their distance changes.
        for (float gap = from; gap <= to; gap += 50) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 400 - gap / 2;
            coords[0].y = 300;
            coords[1].x = 400 + gap / 2;
            coords[1].y = 300;
            // Two pointers with ids 0 and 1 share one event, which is what a scale detector needs
            // to measure the gap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(10);
    }

    private static float circleAngle(NavigationCameraPrepareActivity activity, int id) {
        // Reads the angle set in ConstraintLayout's circle constraint, the angle the marker sits
        // at around the centre it circles.
        return ((ConstraintLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).circleAngle;
    }

    /** Where a view of the stamp sits within it. */
    private static int[] at(NavigationCameraPrepareActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] inWindow = new int[2];
        int[] stamp = new int[2];
        view.getLocationInWindow(inWindow);
        activity.findViewById(R.id.captureMainLyt).getLocationInWindow(stamp);
        // Window positions are made relative to the capture layout, so they index the stamp's
        // pixels when the stamp is the size of that layout. The result is x, y, width, height.
        return new int[]{inWindow[0] - stamp[0], inWindow[1] - stamp[1], view.getWidth(), view.getHeight()};
    }

    private static boolean hasWhite(Bitmap photo, int[] box) {
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                // A pixel counts as white when all three channels are above 200, which allows for
                // JPEG noise and antialiasing. The box must lie inside the bitmap, or getPixel
                // throws.
                int p = photo.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) return true;
            }
        }
        return false;
    }

    private static String row(RecyclerView list, int position, int id) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and the cast
        // line throws.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static Object screen(NavigationCameraPrepareActivity activity) {
        // The fragment now shown in the main container; tests compare its class to tell which
        // screen is up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    private static void click(NavigationCameraPrepareActivity activity, int id) {
        View view = activity.findViewById(id);
        // Fails at once if the view is not in the current layout, instead of throwing a
        // NullPointerException on the click.
        assertNotNull(view);
        view.performClick();
        idle(300);
    }

    /** Lets the clock and the tool's worker threads run until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Each round sleeps 100 ms in real time for worker threads, then moves the looper 100 ms
        // so their posted results get delivered. The check after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long ms) {
        // idleFor moves the clock forward and runs every task that falls due. idle() then runs
        // anything those tasks posted for the current time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }

}
