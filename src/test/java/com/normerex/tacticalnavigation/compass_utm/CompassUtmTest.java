/*
 * Robolectric tests that drive the compass app through its screens: splash, permissions, compass,
 * position strip, info, clock, weather, map, stamp camera, gallery and photo viewer. Each test
 * opens the main activity through the splash, using openMain, and then pushes input through the
 * shadow sensor manager (heading), the location helper (fix) and view clicks. It asserts on the
 * text, visibility, layout params and saved files that result. setUp resets the app's singletons
 * before every test, so tests can run in any order. StubServers answers the weather requests, and
 * the FedCamera shadow supplies the preview frames that are captured.
 */
package com.normerex.tacticalnavigation.compass_utm;

import static android.os.Looper.getMainLooper;
import static com.normerex.tacticalnavigation.CameraFrames.frame;
import static com.normerex.tacticalnavigation.CameraFrames.installCameras;
import static com.normerex.tacticalnavigation.CameraFrames.whitePixels;
import static com.normerex.tacticalnavigation.Locations.feed;
import static com.normerex.tacticalnavigation.Locations.realtimeFix;
import static com.normerex.tacticalnavigation.Screens.findEditText;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.waitFor;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.normerex.tacticalnavigation.CameraFrames.FedCamera;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.StubServers;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.compass_utm.widgets.ArcView;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The qualifiers give a 360x640 dp screen at xhdpi (2 px per dp), which is a 720x1280 px window;
 * the capture test's bitmap size follows from this. Native graphics mode makes Canvas and Bitmap
 * draw real pixels, so the pixel and text checks can work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FedCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassUtmTest {

    /**
     * Granted up front by openMain, so the main activity finds location already allowed and stays
     * open instead of redirecting to the permissions screen.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // Paris, beside the weather stand-in's Paris station
    private static final double LAT = 48.8584, LON = 2.2945;

    /**
     * Application, sensor manager and sensors are rebuilt in setUp for each test, so no test sees
     * another's state.
     */
    private Application app;
    private SensorManager sensors;
    private Sensor accelerometer, magnetometer;
    /**
     * Kept so the main activity's lifecycle stays owned by the test that opened it.
     */
    private ActivityController<CompassUtmMainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        // The sensors and permissions below are set on this same application, which is the one the
        // activities read.
        app = RuntimeEnvironment.getApplication();
        StubServers.start();
        // Clears the weather helper's cached singleton, so each test starts a fresh weather
        // lookup.
        ReflectionHelpers.setStaticField(YahooWeatherHelper.class, "instance", null);
        // The app manager is a process-wide singleton; clearing the last fix and field stops an
        // earlier test's Paris fix from supplying a heading or declination.
        CompassUtmAppManager.getInstance().currentLocation = null;
        CompassUtmAppManager.getInstance().geomagneticField = null;
        // Cleared so the capture test reads the camera opened in this test, not one left from an
        // earlier test.
        FedCamera.last = null;
        installCameras(false);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensor types must be registered before any activity starts, or the compass has no
        // accelerometer and magnetometer to listen to.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
    }

    // ---- jobs

    @Test
    public void splashOpensTheCompassWhichAsksForLocationFirst() {
        // setup runs create, start and resume, after which the splash schedules its move to the
        // main activity.
        CompassUtmSplashActivity splash = Robolectric.buildActivity(CompassUtmSplashActivity.class).setup().get();
        // Advancing the main looper by 1.5 s lets the splash's delayed start run; without it
        // getNextStartedActivity would return null.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CompassUtmMainActivity.class.getName(), next.getComponent().getClassName());

        // Location is not granted in this test, so the main activity sends the user to the
        // permissions screen and finishes itself.
        CompassUtmMainActivity main = Robolectric.buildActivity(CompassUtmMainActivity.class, next).setup().get();
        // Started intents are consumed one at a time. The loop below skips those without a
        // component until it reaches the explicit permissions screen.
        Intent permissions = shadowOf(main).getNextStartedActivity();
        // (the map page asks for location too)
        while (permissions.getComponent() == null) permissions = shadowOf(main).getNextStartedActivity();
        assertEquals(CompassUtmPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertTrue(main.isFinishing());

        CompassUtmPermissionsActivity screen = Robolectric.buildActivity(CompassUtmPermissionsActivity.class, permissions).setup().get();
        // Allow makes the request; the two requested permissions are fine and coarse location.
        screen.findViewById(R.id.btnAllow).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // Granting before delivering the result matches what the platform would report after the
        // user agrees.
        shadowOf(app).grantPermissions(LOCATION);
        // Request code 100 must match the one the screen used, or the result would not lead back
        // to the compass.
        screen.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(CompassUtmMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void compassShowsTheHeadingWithDeclinationWhenTrueNorthIsOn() {
        // The app starts in true-north mode; before any fix there is no declination, so the
        // magnetic reading shows as is.
        CompassUtmMainActivity main = openMain();
        // A horizontal field of x = -14.14, y = 14.14 puts north up and to the left at 45°, so the
        // device faces 45°, which is NE.
        heading(-14.14f, 14.14f);
        assertEquals("45°", text(main, R.id.txtHeading));
        assertEquals("NE", text(main, R.id.txtHeadingType));

        // A fix gives the place's declination (east of Paris: a degree or two), added for true north.
        fix(LAT, LON, 100, 2);
        heading(-14.14f, 14.14f);
        // The heading text carries a degree sign, which is stripped before the number is parsed.
        int trueHeading = Integer.parseInt(text(main, R.id.txtHeading).replace("°", ""));
        assertTrue("heading " + trueHeading, trueHeading > 45 && trueHeading < 50);

        // The button switches to magnetic north. The choice is stored under isTrueNorth in the
        // "Compass UTM" preferences, which the last assertion reads back.
        main.findViewById(R.id.magneticBtn).performClick();
        assertTrue(main.findViewById(R.id.magneticBtn).isSelected());
        heading(-14.14f, 14.14f);
        assertEquals("45°", text(main, R.id.txtHeading));
        assertFalse(app.getSharedPreferences("Compass UTM", Context.MODE_PRIVATE).getBoolean("isTrueNorth", true));
    }

    @Test
    public void sunAndMoonMarkersStandAtTheirAzimuthsRelativeToTheHeading() {
        CompassUtmMainActivity main = openMain();
        // The sun and moon positions need a place, so a fix comes first.
        fix(LAT, LON, 100, 2);
        main.findViewById(R.id.btnSunMoon).performClick();
        View sun = main.findViewById(R.id.sunView);
        View moon = main.findViewById(R.id.moonView);
        assertEquals(View.VISIBLE, sun.getVisibility());
        assertEquals(View.VISIBLE, moon.getVisibility());

        // Magnetic mode keeps the heading exactly 45°, with no declination, so the expected angle
        // is simply the azimuth minus 45.
        main.findViewById(R.id.magneticBtn).performClick();
        heading(-14.14f, 14.14f);
        // The calculation uses the current UTC time, as the activity does, so the two agree to
        // within the 1° tolerance, allowing for the seconds between them.
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        SunMoonCalculator calc = new SunMoonCalculator(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DATE), c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE),
                c.get(java.util.Calendar.SECOND), Math.toRadians(LON), Math.toRadians(LAT));
        calc.calcSunAndMoon();
        // circleAngle places the marker around the dial relative to the heading. For example, with
        // a sun azimuth of 200° and a heading of 45°, the marker stands at 155°.
        assertEquals(Math.toDegrees(calc.sun.azimuth) - 45, ((ConstraintLayout.LayoutParams) sun.getLayoutParams()).circleAngle, 1);
        assertEquals(Math.toDegrees(calc.moon.azimuth) - 45, ((ConstraintLayout.LayoutParams) moon.getLayoutParams()).circleAngle, 1);

        // A second tap hides the markers again.
        main.findViewById(R.id.btnSunMoon).performClick();
        assertEquals(View.GONE, sun.getVisibility());
    }

    @Test
    public void tappingTheCompassHoldsTheHeadingAndTheArcFollowsTheTurn() {
        CompassUtmMainActivity main = openMain();
        main.findViewById(R.id.magneticBtn).performClick();
        heading(-14.14f, 14.14f);
        // Tapping the dial records the current heading (45) as the start of the arc.
        main.findViewById(R.id.imgCompass).performClick();
        ArcView arc = main.findViewById(R.id.arcView);
        assertEquals(View.VISIBLE, arc.getVisibility());
        assertEquals("45", text(main, R.id.txtStartHeading));

        // Turned to 90°: magnetic north straight to the left.
        for (int i = 0; i < 200; i++) heading(-20f, 0f);
        assertEquals("90°", text(main, R.id.txtHeading));
        // The sweep is the turn from the held 45° to 90°, which is 45°.
        assertEquals(45, arc.getSweepAngle(), 1);

        // A second tap releases the hold and hides the arc.
        main.findViewById(R.id.imgCompass).performClick();
        assertEquals(View.INVISIBLE, arc.getVisibility());
    }

    @Test
    public void bubbleMovesWithTheTilt() {
        CompassUtmMainActivity main = openMain();
        View bubble = main.findViewById(R.id.imgLeveler);
        // A few flat readings set the bubble's level position.
        for (int i = 0; i < 5; i++) heading(-14.14f, 14.14f);
        int levelX = ((RelativeLayout.LayoutParams) bubble.getLayoutParams()).leftMargin;
        // Tilted to the right: gravity along x.
        for (int i = 0; i < 200; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{4.9f, 0f, 8.5f}).build());
        }
        int tiltedX = ((RelativeLayout.LayoutParams) bubble.getLayoutParams()).leftMargin;
        assertTrue(levelX + " -> " + tiltedX, tiltedX > levelX);
    }

    @Test
    public void magneticFieldStrengthAndTheCalibrationNotice() {
        CompassUtmMainActivity main = openMain();
        // The field strength is the vector's magnitude: sqrt(30² + 40² + 0²) = 50 μT.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{30f, 40f, 0f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        assertEquals("MAGNETIC FIELD 50 μT", text(main, R.id.magneticTxt));
        assertEquals(View.GONE, main.findViewById(R.id.calibrationDialog).getVisibility());

        // A low accuracy reading alone brings up the calibration notice; the values are unchanged.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{30f, 40f, 0f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build());
        assertEquals(View.VISIBLE, main.findViewById(R.id.calibrationDialog).getVisibility());
        // Back closes it; for 30 s a low reading does not bring it back.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.calibrationDialog).getVisibility());
        assertFalse(main.isFinishing());
        // Even an unreliable reading inside the quiet period leaves the notice hidden.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{30f, 40f, 0f})
                .setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE).build());
        assertEquals(View.GONE, main.findViewById(R.id.calibrationDialog).getVisibility());
    }

    @Test
    public void positionStripShowsTheFixInFourFormatsWithCourseAndAccuracy() {
        CompassUtmMainActivity main = openMain();
        // A fix with bearing 90 and accuracy 5 drives the course and accuracy texts; see fix.
        fix(LAT, LON, 100, 2);
        assertEquals(" 90.0°", text(main, R.id.txtCourse));
        assertEquals("GPS ACCURACY 5.0 M", text(main, R.id.accurTxt));

        ViewPager strip = main.findViewById(R.id.longLatViewPager);
        // Longitude 2.2945° gives 0.2945 × 60 = 17.67', so 17' and 0.67 × 60 ≈ 40''. Latitude
        // 48.8584° gives 51.504', so 51' and about 30''. Longitude comes first.
        assertEquals("2°17'40'' E  48°51'30'' N", stripText(strip));
        // Each right click moves the strip one page; the 1 s idle lets the page scroll finish
        // before the visible page is read.
        main.findViewById(R.id.rightLongLatBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.rightLongLatBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second page on is decimal degrees, printed with six places.
        assertEquals("2.294500°  48.858400°", stripText(strip));
        main.findViewById(R.id.rightLongLatBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The last page is UTM. Paris at 2.29° E lies in zone floor((2.2945 + 180) / 6) + 1 = 31.
        assertTrue(stripText(strip), stripText(strip).startsWith("31"));
        // At the last page the right button is disabled.
        assertFalse(main.findViewById(R.id.rightLongLatBtn).isEnabled());
    }

    @Test
    public void infoTabShowsAltitudeAndSpeed() {
        CompassUtmMainActivity main = openMain();
        // Two fixes at different altitudes give the range that is tracked.
        fix(LAT, LON, 100, 2);
        fix(LAT, LON, 120, 4);
        // The latest fix's altitude is shown.
        assertEquals("120 M", text(main, R.id.txtAlt));
        // 4 m/s
        assertEquals("14.4 KM/H", text(main, R.id.txtSpeed));
        // The minimum (100) and maximum (120) of the fixes seen so far, one per line.
        assertEquals("100 M\n120 M", text(main, R.id.txtMinMaxAlt));
    }

    @Test
    public void clockTabShowsDateLocalAndGmtTime() {
        CompassUtmMainActivity main = openMain();
        // The time tab is page 1 of the tab pager.
        main.findViewById(R.id.timeTabBtn).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.tabViewPager)).getCurrentItem());
        // One second lets the clock's tick fill the texts.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(text(main, R.id.dateTxt).matches("[A-Z]+DAY, [A-Z]+ \\d\\d, \\d{4}"));
        // Local time ends in a zone label; GMT time has none.
        assertTrue(text(main, R.id.localTimeTxt).matches("\\d\\d:\\d\\d:\\d\\d \\S+"));
        assertTrue(text(main, R.id.gmtTimeTxt).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void weatherTabShowsTheServersAnswerAndRefreshes() throws Exception {
        // The fix comes after the weather tab opens, so the lookup is started by the fix.
        CompassUtmMainActivity main = openMain();
        main.findViewById(R.id.weatherTabBtn).performClick();
        fix(LAT, LON, 100, 2);
        // waitFor polls until the city text is filled, since the answer arrives asynchronously
        // from the server.
        waitFor(() -> text(main, R.id.cityTxt).length() > 0);

        // Paris station: 13.5 °C (9.8 .. 16.1), 1012 hPa, 72 %, 10 km, 3.6 m/s; sent as 56.30 °F,
        // which comes back as 13.4999.. °C
        assertEquals("PARIS", text(main, R.id.cityTxt));
        // 13.4999 °C rounds to 13; the low 9.8 rounds to 10 and the high 16.1 rounds to 16.
        assertEquals("13°C", text(main, R.id.tempTxt));
        assertEquals("L 10°", text(main, R.id.lowTempTxt));
        assertEquals("H 16°", text(main, R.id.highTempTxt));
        assertEquals("PRESSURE 1012 mb", text(main, R.id.pressureTxt));
        assertEquals("HUMIDITY 72 %", text(main, R.id.humidTxt));
        assertEquals("VISIBILITY 10 km", text(main, R.id.visibilityTxt));
        // 3.6 m/s × 3.6 = 12.96 km/h, shown as 13.
        assertEquals("WIND 13 km/h", text(main, R.id.windTxt));
        assertEquals("BROKEN CLOUDS", text(main, R.id.weatherInfoTxt));
        assertTrue(text(main, R.id.sunriseTxt).matches("SUNRISE \\d\\d:\\d\\d "));
        assertEquals(View.GONE, main.findViewById(R.id.weatherNotAvailableTxt).getVisibility());

        // Refresh clears the shown weather at once, then fetches it again.
        main.findViewById(R.id.btnRefresh).performClick();
        assertEquals("", text(main, R.id.cityTxt));
        waitFor(() -> text(main, R.id.cityTxt).length() > 0);
        assertEquals("PARIS", text(main, R.id.cityTxt));
    }

    @Test
    public void unitsAndThemeAreKept() {
        CompassUtmMainActivity main = openMain();
        fix(LAT, LON, 100, 2);
        // The button starts selected (metric); one click switches to imperial.
        main.findViewById(R.id.metricBtn).performClick();
        assertFalse(main.findViewById(R.id.metricBtn).isSelected());
        // 5 m
        assertEquals("GPS ACCURACY 16.4 F", text(main, R.id.accurTxt));

        main.findViewById(R.id.btnThemes).performClick();
        // One click moves to theme 1, which has its own background and navigation bar colour.
        assertEquals(R.drawable.compass_utm_bg_main_1,
                shadowOf(((android.widget.ImageView) main.findViewById(R.id.bgMain)).getDrawable()).getCreatedFromResId());
        assertEquals(Color.parseColor("#64261E"), main.getWindow().getNavigationBarColor());
        // Two more clicks wrap back to theme 0, so the themes cycle with a period of three.
        main.findViewById(R.id.btnThemes).performClick();
        main.findViewById(R.id.btnThemes).performClick();
        assertEquals(R.drawable.compass_utm_bg_main,
                shadowOf(((android.widget.ImageView) main.findViewById(R.id.bgMain)).getDrawable()).getCreatedFromResId());

        CompassUtmAppManager manager = CompassUtmAppManager.getInstance();
        // The in-memory values are overwritten before load, so the assertions pass only if load
        // restores the saved ones: imperial and theme 0.
        manager.isMetric = true;
        manager.themeType = 2;
        manager.load();
        assertFalse(manager.isMetric);
        assertEquals(0, manager.themeType);
    }

    @Test
    public void flashlightButtonSwitchesTheTorch() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The camera is added before the main activity opens, so the torch finds camera "0".
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CompassUtmMainActivity main = openMain();
        View flash = main.findViewById(R.id.btnFlash);
        flash.performClick();
        assertTrue(flash.isSelected());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        flash.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void mapTabShowsTheCentreAddressAndScaleAndShares() throws Exception {
        CompassUtmMainActivity main = openMain();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "5 Avenue Anatole France, Paris");
        // The map fragment's private geocoder is reached by reflection, and its result is set
        // before the tab opens, so the reverse lookup returns this address.
        Field geocoder = CompassUtmMapFragment.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(mapFragment(main))).setFromLocation(Collections.singletonList(address));
        main.findViewById(R.id.mapTabBtn).performClick();
        // The map is page 1 of the tab pager.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.tabPager)).getCurrentItem());
        fix(LAT, LON, 100, 2);
        // One second lets the map fragment handle the fix and the address lookup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("48.858400°", text(main, R.id.latDTextView));
        assertEquals("2.294500°", text(main, R.id.lonDTextView));
        assertEquals("48°51'30'' N", text(main, R.id.latDmsTextView));
        assertTrue(text(main, R.id.utmLocTextView).startsWith("31"));
        // The scale text is a whole number of metres.
        assertTrue(text(main, R.id.txtDistance), text(main, R.id.txtDistance).matches("\\d+ m"));
        assertEquals("5 Avenue Anatole France, Paris", text(main, R.id.lblAddress));

        GoogleMap map = map(main);
        main.findViewById(R.id.mapModeButton).performClick();
        // One click moves the map from its default type to hybrid.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        main.findViewById(R.id.shareButton).performClick();
        // Sharing starts a chooser; the shared text is inside its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The place link carries latitude then longitude, each with six decimals.
        assertEquals("http://www.google.com/maps/place/48.858400,2.294500", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stampCameraZoomsExposesAndSavesADescribedStampedPhoto() throws Exception {
        // Camera and storage are granted, so the camera tab starts the camera activity directly
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompassUtmMainActivity main = openMain();
        main.findViewById(R.id.cameraTabBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CompassUtmCameraActivity.class.getName(), intent.getComponent().getClassName());
        CompassUtmCameraActivity camera = Robolectric.buildActivity(CompassUtmCameraActivity.class, intent).setup().get();
        // Idling lets the camera open and FedCamera.last be set.
        shadowOf(getMainLooper()).idle();
        fix(LAT, LON, 100, 2);

        // Each plus click adds one step: zoom goes from 1x to 2x, exposure from 0% to 3%.
        camera.findViewById(R.id.zoomPlusBtn).performClick();
        assertEquals("2x", text(camera, R.id.zoomProgressTxt));
        camera.findViewById(R.id.amplPlusBtn).performClick();
        assertEquals("3%", text(camera, R.id.amplProgressTxt));
        // Refresh resets zoom and exposure to their starting values.
        camera.findViewById(R.id.btnRefresh).performClick();
        assertEquals("1x", text(camera, R.id.zoomProgressTxt));
        assertEquals("0%", text(camera, R.id.amplProgressTxt));
        assertTrue(text(camera, R.id.txtLat).startsWith("48°51'30'' N"));
        assertTrue(text(camera, R.id.txtGPSCourse).startsWith("COURSE 90°"));
        assertEquals("100 M", text(camera, R.id.lblAlt));

        // The preview frame is set before capture; the blue check on the saved picture's middle
        // pixel depends on it.
        frame(40, 200, 110);
        camera.findViewById(R.id.btnCapture).performClick();
        shadowOf(getMainLooper()).idle();
        // Autofocus may or may not be requested; when it is, the callback is fired by hand so the
        // capture continues.
        if (FedCamera.last.hasRequestedAutoFocus()) {
            FedCamera.last.invokeAutoFocusCallback(true, FedCamera.last.camera);
            shadowOf(getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The description dialog's text field is found by search of its view tree; its text
        // becomes the stamped description.
        findEditText(dialog.getWindow().getDecorView()).setText("North ridge");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The composite, the screen's size, replaced the raw frame of the same name.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.compass_utm_folder_name));
        // The file manager's last path is the newest photo.
        File photo = new File(CompassUtmFileManager.getInstance().getPath(CompassUtmFileManager.getInstance().getFilesCount() - 1));
        assertEquals(folder, photo.getParentFile());
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // 720x1280 is the screen's pixel size from the qualifiers (360x640 dp at 2x), which is the
        // composite layout's size.
        assertEquals(720, bitmap.getWidth());
        assertEquals(1280, bitmap.getHeight());
        // x = 360 is the middle column; the pixel must come from the fed frame, with blue well
        // above red.
        int middle = bitmap.getPixel(360, 400);
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > Color.red(middle) + 60);
        assertEquals("North ridge", text(camera, R.id.txtDescPort));
        // whitePixels counts white pixels inside the view's bounds on the picture; more than 20
        // shows its text was drawn into the image.
        assertTrue(whitePixels(bitmap, bounds(camera, R.id.txtDescPort)) > 20);
        assertTrue(whitePixels(bitmap, bounds(camera, R.id.txtLat1)) > 20);
    }

    @Test
    public void galleryAndViewerShowThePhotosAndReportThePlace() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.compass_utm_folder_name));
        // mkdirs makes the folder under the shared pictures folder, which the file manager scans.
        folder.mkdirs();
        // Two small JPEGs give the gallery two items.
        for (String name : new String[]{"1.jpg", "2.jpg"}) {
            Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, name))) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Rescans the folder so the file manager holds both paths before the gallery reads them.
        CompassUtmFileManager.getInstance().initPhotosPaths();
        ActivityController<CompassUtmGalleryActivity> galleryController = Robolectric.buildActivity(CompassUtmGalleryActivity.class).setup();
        CompassUtmGalleryActivity gallery = galleryController.get();
        shadowOf(getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Tapping the second tile passes its index, 1, to the viewer as "pos".
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("pos", -1));

        ActivityController<CompassUtmPhotoViewActivity> viewerController = Robolectric.buildActivity(CompassUtmPhotoViewActivity.class, intent).setup();
        CompassUtmPhotoViewActivity viewer = viewerController.get();
        // The title is the 1-based position over the count: index 1 of 2 shows "2/2".
        assertEquals("2/2", text(viewer, R.id.txtTitle));
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        assertEquals("1/2", text(viewer, R.id.txtTitle));
        // Back returns the page last shown, index 0, as "newPosition" with RESULT_OK.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
        // Both activities are destroyed so their resources are released before the next test.
        viewerController.pause().stop().destroy();
        galleryController.pause().stop().destroy();
    }

    // ---- rules

    @Test
    public void refusedCameraExplainsAndAsksAgain() {
        // Camera is not granted in this test, so the camera tab asks for it with request code 100.
        CompassUtmMainActivity main = openMain();
        main.findViewById(R.id.cameraTabBtn).performClick();
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // A denial shows the explanation dialog.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Got it closes the dialog and asks for the camera permission again.
        dialog.findViewById(R.id.gotItBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void decimalMinutesKeepTheSignJustWestOfGreenwich() {
        CompassUtmMainActivity main = openMain();
        // London
        fix(51.5007, -0.1246, 20, 0);
        // One click moves from degrees-minutes-seconds to degrees and decimal minutes.
        main.findViewById(R.id.rightLongLatBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String strip = stripText(main.findViewById(R.id.longLatViewPager));
        // Longitude -0.1246° has no whole degree, but the minus must stay: 0.1246 × 60 = 7.476'.
        // Latitude 51.5007 gives 30.042', printed from "51°30.0".
        assertTrue(strip, strip.startsWith("-0°7.476'  51°30.0"));
    }

    /** The camera's heading tape: its labels stand apart, the heading's own in the middle. */
    @Test
    public void headingTapeLabelsStandApart() {
        // Grants let the camera tab open the camera activity directly, as in the capture test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompassUtmMainActivity main = openMain();
        main.findViewById(R.id.cameraTabBtn).performClick();
        CompassUtmCameraActivity camera = Robolectric.buildActivity(CompassUtmCameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        heading(-14.14f, 14.14f);
        View tape = camera.findViewById(R.id.compass);
        List<Object[]> labels = new ArrayList<>();
        // The canvas records each drawText call's text, x and measured width instead of drawing,
        // so label placement can be checked.
        tape.draw(new Canvas(Bitmap.createBitmap(tape.getWidth(), tape.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(new Object[]{text, x, paint.measureText(text)});
            }
        });
        assertTrue(labels.size() >= 5);
        for (int i = 1; i < labels.size(); i++) {
            Object[] before = labels.get(i - 1), label = labels.get(i);
            // Labels are taken as centred on x: the gap between neighbours must be at least half
            // of each width, so their text cannot overlap.
            assertTrue(before[0] + " " + label[0], (float) label[1] - (float) before[1] >= ((float) before[2] + (float) label[2]) / 2);
        }
        float heading = -1;
        for (Object[] label : labels) {
            // At a heading of 45° the NE label belongs at the tape's centre.
            if (label[0].equals("NE")) heading = (float) label[1];
        }
        assertEquals(tape.getWidth() / 2f, heading, 1);
    }

    /**
     * Greenwich (51.4769 N, 0.0005 W) on 21 June 2024: the almanac gives sunrise 03:43 and sunset
     * 20:21 UTC (04:43 and 21:21 BST), the Sun due south at 12:02 UTC.
     */
    @Test
    public void sunMoonCalculatorGivesAlmanacSunTimes() {
        // Longitude comes before latitude, both in radians, at 12:00 UTC.
        SunMoonCalculator calc = new SunMoonCalculator(2024, 6, 21, 12, 0, 0,
                Math.toRadians(-0.0005), Math.toRadians(51.4769));
        calc.calcSunAndMoon();

        // getDate turns the event's time into year, month, day, hour, minute and second in UTC.
        assertMinutes(3 * 60 + 43, SunMoonCalculator.getDate(calc.sun.rise));
        assertMinutes(12 * 60 + 2, SunMoonCalculator.getDate(calc.sun.transit));
        assertMinutes(20 * 60 + 21, SunMoonCalculator.getDate(calc.sun.set));
        // Two minutes before noon the Sun stands just east of south.
        assertEquals(180, Math.toDegrees(calc.sun.azimuth), 1.5);
    }

    /**
     * Checks the date exactly and the time of day to within 2 minutes, with seconds counted as a
     * fraction of a minute.
     */
    private static void assertMinutes(int expectedMinuteOfDay, int[] date) {
        assertArrayEquals(new int[]{2024, 6, 21}, new int[]{date[0], date[1], date[2]});
        // For example, 03:43:30 gives 3 × 60 + 43 + 0.5 = 223.5 minutes, which is within 2 of 223.
        assertEquals(expectedMinuteOfDay, date[3] * 60 + date[4] + date[5] / 60.0, 2.0);
    }

    // ---- helpers

    private CompassUtmMainActivity openMain() {
        // Location is granted first, so the main activity stays open and does not start the
        // permissions screen.
        shadowOf(app).grantPermissions(LOCATION);
        CompassUtmSplashActivity splash = Robolectric.buildActivity(CompassUtmSplashActivity.class).setup().get();
        // The splash's delayed start needs 1.5 s of looper time before its intent exists.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The controller is kept in the field; the idle after setup lets the activity's posted
        // startup work run.
        mainController = Robolectric.buildActivity(CompassUtmMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        return mainController.get();
    }

    /** Lying flat, with the horizontal field given (x to the right, y to the top). */
    private void heading(float x, float y) {
        // The z component is -40 for every heading; only the horizontal x and y change the
        // direction, as traced in the compass test.
        flat(sensors, accelerometer, magnetometer, new float[]{x, y, -40f}, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 10);
    }

    /** A fix heading east, accurate to 5 m. */
    private void fix(double lat, double lon, double altitude, float speed) {
        // realtimeFix makes a fix with the given place; the other values below fill the course,
        // altitude, speed and accuracy texts.
        Location fix = realtimeFix(lat, lon);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        // A bearing of 90 is the course shown as " 90.0°" and "COURSE 90°".
        fix.setBearing(90);
        fix.setAccuracy(5);
        feed(app, fix);
    }

    /**
     * Returns the visible page's text: the child whose left edge equals currentItem × strip width.
     * It returns null if no child is there.
     */
    private static String stripText(ViewPager strip) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View page = strip.getChildAt(i);
            if (page.getLeft() == strip.getCurrentItem() * strip.getWidth()) return ((TextView) page).getText().toString();
        }
        return null;
    }

    private static CompassUtmMapFragment mapFragment(CompassUtmMainActivity main) {
        // Returns the first map fragment attached to the main activity, or null if there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CompassUtmMapFragment) return (CompassUtmMapFragment) f;
        }
        return null;
    }

    private static GoogleMap map(CompassUtmMainActivity main) {
        // The map fragment sits inside the map page's child fragment manager.
        Fragment mapFragment = mapFragment(main).getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** Bounds of a view of the portrait capture layout, in that layout's (the picture's) pixels. */
    private static Rect bounds(CompassUtmCameraActivity camera, int id) {
        View view = camera.findViewById(id);
        int[] at = new int[2], root = new int[2];
        view.getLocationInWindow(at);
        camera.findViewById(R.id.layPort).getLocationInWindow(root);
        // Window coordinates are made relative to layPort, the layout drawn into the picture. For
        // example, a view at (100, 900) with layPort at (0, 50) maps to (100, 850).
        return new Rect(at[0] - root[0], at[1] - root[1], at[0] - root[0] + view.getWidth(), at[1] - root[1] + view.getHeight());
    }

}
