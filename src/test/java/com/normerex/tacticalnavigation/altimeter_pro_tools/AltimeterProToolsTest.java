/*
 * Robolectric tests, with native graphics and the FedCamera shadow, that drive the Altimeter Pro
 * Tools tool through its splash, permissions, dashboard, camera, gallery, photo viewer, track
 * library and track detail screens. setUp gives each test a known start: async tasks run inline,
 * the stub server URLs are set, the weather singleton is cleared, the photo folder is emptied and
 * rescanned, and the last camera is forgotten. Tests push fixes through feed, sensor events
 * through the Sensors helper and taps through the Screens helpers. They then check views, saved
 * Track rows read with ActiveAndroid, started intents, and map markers read by reflection.
 * Main-looper idling after each action makes posted work finish before assertions; fixSeconds
 * stamps each fix later than the previous one within a test.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

import static android.os.Looper.getMainLooper;
import static com.normerex.tacticalnavigation.CameraFrames.addCamera;
import static com.normerex.tacticalnavigation.CameraFrames.assertBlue;
import static com.normerex.tacticalnavigation.CameraFrames.deviceStorage;
import static com.normerex.tacticalnavigation.CameraFrames.frame;
import static com.normerex.tacticalnavigation.CameraFrames.installCameras;
import static com.normerex.tacticalnavigation.CameraFrames.jpeg;
import static com.normerex.tacticalnavigation.CameraFrames.madeFolder;
import static com.normerex.tacticalnavigation.CameraFrames.offerZoom;
import static com.normerex.tacticalnavigation.CameraFrames.preview;
import static com.normerex.tacticalnavigation.CameraFrames.startFileProvider;
import static com.normerex.tacticalnavigation.Screens.follow;
import static com.normerex.tacticalnavigation.Screens.row;
import static com.normerex.tacticalnavigation.Screens.tap;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.touch;
import static com.normerex.tacticalnavigation.Screens.waitFor;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.normerex.tacticalnavigation.CameraFrames.FedCamera;
import com.normerex.tacticalnavigation.Locations;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.Screens;
import com.normerex.tacticalnavigation.StubServers;
import com.normerex.tacticalnavigation.altimeter_pro_tools.models.Track;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsFileManager;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FedCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AltimeterProToolsTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Location, camera and storage together; openCamera grants these when given nothing else.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // The Eiffel Tower, and a point 0.001° (111.2 m) north of it.
    private static final double LAT = 48.8584, LON = 2.2945, LAT_NORTH = 48.8594;
    // Denver, the weather stand-in's Denver station.
    private static final double DENVER_LAT = 39.7392, DENVER_LON = -104.9903;
    // A dark blue camera frame.
    private static final int FRAME_Y = 40, FRAME_U = 200, FRAME_V = 110;

    private Application app;
    private LocationManager locationManager;
    private SensorManager sensors;
    /**
     * Fake elapsed-realtime seconds; each test gets a new instance, so the first fix is stamped at
     * 10 s.
     */
    private long fixSeconds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The address lookup runs at once; its answer still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Also writes every URL property again, undoing any override left by an earlier test.
        StubServers.start();
        // Fresh weather state, as in a new process.
        ReflectionHelpers.setStaticField(YahooWeatherHelper.class, "instance", null);
        // Pictures inside external storage, as on a device, for the FileProvider's external-path.
        deviceStorage();
        startFileProvider();
        // Cleared so FedCamera.last can only be a camera opened in this test.
        FedCamera.last = null;
        installCameras(false);
        // listFiles returns null when the folder can't be listed, so an empty array stands in for
        // the loop.
        File[] old = folder().listFiles();
        for (File f : old != null ? old : new File[0]) f.delete();
        // Rescans after the delete, so the file manager's list matches the now empty folder.
        AltimeterProToolsFileManager.getInstance().initPhotosPaths();
    }

    // ---- jobs

    @Test
    public void splashOpensMainWhichAsksForLocationFirst() {
        AltimeterProToolsSplashActivity splash = Robolectric.buildActivity(AltimeterProToolsSplashActivity.class).setup().get();
        // Same splash timing as the GPS tool: nothing after 1400 ms, the main screen after 1500
        // ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AltimeterProToolsMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Without location access the main screen hands over to the permissions screen.
        AltimeterProToolsMainActivity main = Robolectric.buildActivity(AltimeterProToolsMainActivity.class, next).setup().get();
        // Without location permission the main activity finishes during setup and starts the
        // permissions screen.
        assertTrue(main.isFinishing());
        AltimeterProToolsPermissionsActivity permissions = follow(main, AltimeterProToolsPermissionsActivity.class).get();
        // The tap only asks; the grant and result with code 100 and 0 (PERMISSION_GRANTED) play
        // the system's answer.
        permissions.findViewById(R.id.btnAllow).performClick();
        shadowOf(app).grantPermissions(LOCATION);
        permissions.onRequestPermissionsResult(100, LOCATION, new int[]{0, 0});
        assertEquals(AltimeterProToolsMainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void dashboardShowsTheFixHeadingPressureAndAddress() {
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // Added before openMain, so the pressure sensor exists when the activity starts.
        shadowOf(sensors).addSensor(pressure);
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        // Set before the fix, so the address lookup the fix triggers gets this answer.
        answerAddress(main, "Av. Gustave Eiffel, 75007 Paris, France");
        feed(LAT, LON, 100, 5);

        // 5 m/s × 3.6 = 18.0 km/h; 100 m is shown with one decimal in metres.
        assertEquals("100.0 M", text(main, R.id.txtAltitude));
        assertEquals("18.0km/h", text(main, R.id.txtSpeed));
        assertEquals("48°51'30'' N", text(main, R.id.txtLat));
        assertEquals("2°17'40'' E", text(main, R.id.txtLng));
        assertEquals("5 M", text(main, R.id.txtGPSAccuracy));
        // Half the GPS accuracy, give or take 2.
        assertTrue(text(main, R.id.txtAltAccuracy), text(main, R.id.txtAltAccuracy).matches("[0-4] M"));
        assertEquals("IN NORM", text(main, R.id.txtDensity));
        assertEquals("Av. Gustave Eiffel, 75007 Paris, France", text(main, R.id.txtAddress));
        assertTrue(text(main, R.id.txtGMTTime).matches("GMT TIME \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(main, R.id.txtDate).matches("\\w{3}  \\w{3} \\d\\d \\d{4}"));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressure).setValues(new float[]{1013.25f}).build());
        // The pressure event value is shown with three decimals.
        assertEquals("1013.250 mbar", text(main, R.id.txtBarometricPressure));

        heading();
        assertEquals("45°", text(main, R.id.txtHeading));
    }

    @Test
    public void trackRecordingIsSavedAsATrack() throws Exception {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        // Got first so markers and polylines can be read from the same map later.
        GoogleMap map = map(main);
        feed(LAT, LON, 100, 2);
        tap(main, R.id.btnStart);
        // The pin button is checked straight after Start, as a sign that recording has begun.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnAddPin).getVisibility());
        feed(LAT, LON, 100, 2);
        // The elapsed-time readout follows wall-clock time, so real time must pass for it to reach
        // 00:00:01 or more.
        Thread.sleep(1100);
        feed(LAT_NORTH, LON, 120, 3);
        // Lets one second of queued timer work run before the counters are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("0.1 km", text(main, R.id.txtDistance));
        assertEquals("7.2", text(main, R.id.txtMaxSpeed));
        // Minimum and maximum come from the 100 m and 120 m fixes fed after Start.
        assertEquals("100M", text(main, R.id.txtMinAlt));
        assertEquals("120M", text(main, R.id.txtMaxAlt));
        assertTrue(text(main, R.id.txtTimeElapsed).matches("00:00:0[1-3]"));
        // Markers and polylines are read by reflection from the map object's "markers" and
        // "polylines" fields.
        assertEquals(Collections.singletonList("Starting Point"), titles(map));
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "polylines")).size());

        tap(main, R.id.btnEnd);
        assertEquals("Your track has been saved successfully!", ShadowToast.getTextOfLatestToast());
        // End resets the clock and clears the map as well as saving.
        assertEquals("00:00:00", text(main, R.id.txtTimeElapsed));
        assertTrue(titles(map).isEmpty());

        List<Track> tracks = tracks();
        assertEquals(1, tracks.size());
        Track track = tracks.get(0);
        // 0.001° of latitude is about 111.2 m, hence the 0.5 m tolerance.
        assertEquals(111.2, track.distanceInMeters, 0.5);
        assertEquals(3, track.maxSpeed, 0);
        assertEquals(100, track.minAltitude, 0);
        assertEquals(120, track.maxAltitude, 0);
        assertTrue(track.timeElapsed.matches("00:00:0[1-3]"));
        assertTrue(track.elapsedTimeInMilliSeconds >= 1100);
        // Two points: the fix fed before Start is not in the saved route.
        assertEquals(2, new JSONArray(track.arrPoints).length());
        // No pins were dropped, so the pin list is saved as an empty JSON array.
        assertEquals("[]", track.arrPins);
    }

    @Test
    public void pinsAreDroppedNamedRenamedRemovedAndSavedWithTheTrack() throws Exception {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 0);
        tap(main, R.id.btnStart);
        feed(LAT, LON, 100, 0);

        tap(main, R.id.btnAddPin);
        // The pin's name shows up in the info window's txtName.
        answerNameDialog("Camp");
        assertEquals("Camp", text(main, R.id.txtName));
        // The pin's info window shows the altitude in lower-case metres, unlike the dashboard's
        // "100.0 M".
        assertEquals("100.0 m", text(infoWindow(main), R.id.txtAltitude));

        openPinSheet(main);
        tap(main, R.id.btnRename);
        answerNameDialog("Summit");
        assertEquals("Summit", text(main, R.id.txtName));

        openPinSheet(main);
        tap(main, R.id.btnRemovePin);
        // Only the start marker is left once the pin is gone.
        assertEquals(Collections.singletonList("Starting Point"), titles(map(main)));

        feed(LAT_NORTH, LON, 120, 0);
        tap(main, R.id.btnAddPin);
        answerNameDialog("Lake");
        tap(main, R.id.btnEnd);
        // Only the pin that still exists at End is saved, with the fix's latitude and altitude.
        JSONArray pins = new JSONArray(tracks().get(0).arrPins);
        assertEquals(1, pins.length());
        assertEquals("Lake", pins.getJSONObject(0).getString("name"));
        assertEquals(LAT_NORTH, pins.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(120, pins.getJSONObject(0).getDouble("altitude"), 0);
    }

    @Test
    public void mapButtonsChangeTypeZoomCentreFollowAndGrid() {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        GoogleMap map = map(main);
        feed(LAT, LON, 100, 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        // The first fix centres the map at zoom 16.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        tap(main, R.id.mapModeButton);
        // The mode button steps through types: hybrid first, then satellite.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        tap(main, R.id.mapModeButton);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        tap(main, R.id.btnZoomIn);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        tap(main, R.id.btnZoomOut);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // Moves the camera away so the my-location tap has something to undo.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40, 10)));
        tap(main, R.id.myLocationButton);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);

        // Follow keeps each new fix in view at zoom 18.
        tap(main, R.id.btnTracking);
        // The tracking button shows its state through isSelected.
        assertTrue(main.findViewById(R.id.btnTracking).isSelected());
        feed(LAT_NORTH, LON, 100, 0);
        assertEquals(LAT_NORTH, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);

        GridView grid = main.findViewById(R.id.gridView);
        // The test reads the starting flag and only expects the tap to flip it.
        boolean onlyTarget = grid.getShowOnlyTarget();
        tap(main, R.id.gridButton);
        assertEquals(!onlyTarget, grid.getShowOnlyTarget());
    }

    @Test
    public void unitsButtonSwitchesTheReadoutsAndScaleAndShareSendsTheLocation() {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 2);
        // A fifth of the visible width at zoom 16 (360 dp map): about 113 m.
        int metres = Integer.parseInt(text(main, R.id.txtGridDistance).replace(" m", ""));
        assertTrue("grid " + metres, metres > 100 && metres < 125);

        // 100 m × 3.281 = 328.1 ft; 2 m/s × 2.237 = 4.47, shown as 4.5 mph.
        tap(main, R.id.btnMetricImperial);
        assertFalse(AltimeterProToolsAppManager.getInstance().isMetric);
        assertEquals("328.1 FT", text(main, R.id.txtAltitude));
        assertEquals("4.5mph", text(main, R.id.txtSpeed));
        int feet = Integer.parseInt(text(main, R.id.txtGridDistance).replace(" feet", ""));
        // The grid scale in feet is the metre value × 3.28, within 4 ft of rounding.
        assertEquals(metres * 3.28, feet, 4);

        tap(main, R.id.btnShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared link carries the fix with six decimals.
        assertEquals("http://www.google.com/maps/place/48.858400,2.294500", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void weatherPanelShowsTheServersAnswerInEitherUnits() throws Exception {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        // Denver coordinates make the weather server answer with its Denver station.
        feed(DENVER_LAT, DENVER_LON, 1600, 0);
        // The weather answer comes back over HTTP, so the test polls with waitFor until the panel
        // shows.
        waitFor(() -> main.findViewById(R.id.layWeather).getVisibility() == View.VISIBLE);

        // Denver station: 18.4 °C (12.1 .. 23.6), 4.6 m/s wind, 10 km visibility, 1016 mbar
        assertEquals("18", text(main, R.id.txtTemp));
        assertEquals("C", text(main, R.id.txtTempType));
        assertEquals("L 12°", text(main, R.id.txtLow));
        assertEquals("H 24°", text(main, R.id.txtHigh));
        // 4.6 m/s × 3.6 = 16.56, shown as 16.6 km/h.
        assertEquals("16.6 km/h", text(main, R.id.txtSpeedDir));
        assertEquals("10.0 km", text(main, R.id.txtVisibility));
        assertEquals("1016.0 mbar", text(main, R.id.txtBarometricPressure));
        assertTrue(text(main, R.id.txtSunrise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(main, R.id.txtSunset).matches("\\d\\d:\\d\\d"));

        // The units button asks again and shows the answer in Fahrenheit, mph, miles and inches.
        tap(main, R.id.btnMetricImperial);
        waitFor(() -> text(main, R.id.txtTempType).equals("F"));
        // 18.4 °C × 9/5 + 32 = 65.12 °F; 12.1 °C gives 53.78 °F; 4.6 m/s is 10.29 mph; 10 km is
        // 6.2 miles.
        assertEquals("65.12", text(main, R.id.txtTemp));
        assertEquals("L 53.78°", text(main, R.id.txtLow));
        assertEquals("10.29 mph", text(main, R.id.txtSpeedDir));
        assertEquals("6.2 mil", text(main, R.id.txtVisibility));
        assertEquals("30.003 in", text(main, R.id.txtBarometricPressure));
        assertTrue(text(main, R.id.txtSunrise).matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void settingsChangeUnitsCoordinatesAndWatermarkAndAreKept() {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        tap(main, R.id.btnSettings);
        // follow gives the controller of the settings activity that main started, so the test can
        // pause it.
        ActivityController<AltimeterProToolsSettingsActivity> controller = follow(main, AltimeterProToolsSettingsActivity.class);
        AltimeterProToolsSettingsActivity settings = controller.get();
        assertTrue(settings.findViewById(R.id.btnMetric).isSelected());
        assertTrue(settings.findViewById(R.id.btnDMS).isSelected());
        assertEquals("Watermark ON", text(settings, R.id.btnWatermark));

        tap(settings, R.id.btnImperial);
        tap(settings, R.id.btnDecimal);
        tap(settings, R.id.btnWatermark);
        assertTrue(settings.findViewById(R.id.btnImperial).isSelected());
        assertFalse(settings.findViewById(R.id.btnMetric).isSelected());
        assertTrue(settings.findViewById(R.id.btnDecimal).isSelected());
        assertFalse(settings.findViewById(R.id.btnDMS).isSelected());
        assertEquals("Watermark OFF", text(settings, R.id.btnWatermark));
        // The settings screen is paused before load() is called on the manager.
        controller.pause();

        // Kept: a new start of the app reads them back.
        AltimeterProToolsAppManager manager = AltimeterProToolsAppManager.getInstance();
        // The fields are overwritten first, so load() can only pass by reading the saved choices
        // back.
        manager.isMetric = true;
        manager.cordType = 0;
        manager.includeWatermark = true;
        manager.load();
        assertFalse(manager.isMetric);
        // 2 is the value left by the Decimal button pressed above.
        assertEquals(2, manager.cordType);
        assertFalse(manager.includeWatermark);

        feed(LAT, LON, 100, 0);
        // Decimal degrees with six places.
        assertEquals("48.858400°", text(main, R.id.txtLat));
        assertEquals("2.294500°", text(main, R.id.txtLng));
        assertEquals("328.1 FT", text(main, R.id.txtAltitude));
    }

    @Test
    public void cameraPreviewZoomsExposesLightsSwitchesAndFocuses() {
        // A second, front-facing camera with id 1 gives the switch button something to switch to.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AltimeterProToolsCameraActivity camera = openCamera();
        Camera device = FedCamera.last.camera;
        // Zoom ratios in hundredths, as Camera.Parameters reports them: 1x, 2x and 3x.
        offerZoom(device, "100,200,300");

        frame(FRAME_Y, FRAME_U, FRAME_V);
        Bitmap shown = preview(camera).getGPUImage().getBitmapWithFilterApplied();
        // 640x480 turned upright by the back camera's 90°
        assertEquals(480, shown.getWidth());
        assertBlue(shown.getPixel(240, 320));

        // 2.5x is the camera's 2x step; 10x is its 3x, and the rest is scaled.
        ((SeekBar) camera.findViewById(R.id.seekBarZoom)).setProgress(24);
        assertEquals("2.5X", text(camera, R.id.txtZoom));
        assertEquals(1, device.getParameters().getZoom());
        ((SeekBar) camera.findViewById(R.id.seekBarZoom)).setProgress(99);
        assertEquals("10.0X", text(camera, R.id.txtZoom));
        assertEquals(2, device.getParameters().getZoom());

        // The blue value is read before the exposure change so the brighter preview can be
        // compared with it.
        int before = Color.blue(preview(camera).getGPUImage().getBitmapWithFilterApplied().getPixel(240, 320));
        ((SeekBar) camera.findViewById(R.id.seekBarExposure)).setProgress(40);
        assertTrue(Color.blue(preview(camera).getGPUImage().getBitmapWithFilterApplied().getPixel(240, 320)) > before);

        tap(camera, R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        assertTrue(camera.findViewById(R.id.btnFlash).isSelected());

        // A down and an up 50 ms apart at the same point make a tap on the preview.
        long now = SystemClock.uptimeMillis();
        preview(camera).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
        preview(camera).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 500, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, device.getParameters().getFocusMode());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.imgFocus).getVisibility());
        // Reports focus success; the focus mark is hidden once the second of queued work has run.
        FedCamera.last.invokeAutoFocusCallback(true, device);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, camera.findViewById(R.id.imgFocus).getVisibility());

        tap(camera, R.id.btnSwitchCamera);
        // The switch opens camera 1, the front camera added above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The torch went off before the switch.
        assertFalse(camera.findViewById(R.id.btnFlash).isSelected());
    }

    @Test
    public void cameraOverlayShowsTheFixAndCaptureSavesTheWatermarkedPhoto() throws Exception {
        AltimeterProToolsCameraActivity camera = openCamera();
        answerAddress(camera, "Av. Gustave Eiffel, 75007 Paris, France");
        // Bearing 90° shows as the GPS course.
        feed(LAT, LON, 100, 0, 90);
        assertEquals("48°51'30'' N 2°17'40'' E", text(camera, R.id.txtLat));
        assertEquals("COURSE 90° GPS", text(camera, R.id.txtGPSCourse));
        assertEquals("100 M", text(camera, R.id.lblAlt));
        assertEquals("5.0 M", text(camera, R.id.lblAccur));
        // The overlay shows the address in upper case.
        assertEquals("AV. GUSTAVE EIFFEL, 75007 PARIS, FRANCE", text(camera, R.id.txtAddress));
        assertTrue(text(camera, R.id.txtDateTime).matches("\\d\\d:\\d\\d:\\d\\d   \\d\\d\\.\\d\\d\\.\\d{4}"));

        frame(FRAME_Y, FRAME_U, FRAME_V);
        File photo = capture(camera);
        // The photo is the screen's size: the frame with the readings written under it.
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // 720x1280 px is the 360x640 dp screen at xhdpi (×2).
        assertEquals(720, bitmap.getWidth());
        assertEquals(1280, bitmap.getHeight());
        assertBlue(bitmap.getPixel(360, 300));
        // The readings are written into the bottom 300 rows, so many near-white pixels must appear
        // there.
        assertTrue(lightPixels(bitmap, 1280 - 300, 1280) > 200);
        // The new photo is the file manager's first entry.
        assertEquals(photo.getPath(), AltimeterProToolsFileManager.getInstance().getPath(0));
    }

    @Test
    public void galleryListsThePhotosAndOpensTheViewer() throws Exception {
        photo("1.jpg", Color.RED);
        photo("2.jpg", Color.GREEN);
        AltimeterProToolsCameraActivity camera = openCamera();

        // The gallery button starts two activities: the viewer at position 0, then the gallery.
        tap(camera, R.id.imgGallery);
        // The newest photo opens at once above the grid.
        Intent newest = shadowOf(camera).getNextStartedActivity();
        assertEquals(AltimeterProToolsPhotoViewActivity.class.getName(), newest.getComponent().getClassName());
        assertEquals(0, newest.getIntExtra("pos", -1));
        Intent galleryIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(AltimeterProToolsGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());

        AltimeterProToolsGalleryActivity gallery = Robolectric.buildActivity(AltimeterProToolsGalleryActivity.class, galleryIntent).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Photos have no video icon.
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iconVideo).getVisibility());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AltimeterProToolsPhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("pos", -1));
    }

    @Test
    public void viewerSharesPlaysAndDeletes() throws Exception {
        File image = photo("2.jpg", Color.RED);
        File video = new File(folder(), "1.mp4");
        // An empty file is enough to be listed as a video.
        new FileOutputStream(video).close();
        // Rescans the folder so both files are counted.
        AltimeterProToolsFileManager.getInstance().initPhotosPaths();
        AltimeterProToolsPhotoViewActivity viewer = Robolectric.buildActivity(AltimeterProToolsPhotoViewActivity.class,
                new Intent(app, AltimeterProToolsPhotoViewActivity.class).putExtra("pos", 0)).setup().get();
        // Page 0 is the photo and page 1 the video, as the share type and play button show.
        assertEquals("1/2", text(viewer, R.id.txtTitle));

        tap(viewer, R.id.btnShare);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The photo is shared through a content URI, not a file path.
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // The video's page has a play button that opens a player.
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        pager.setCurrentItem(1, false);
        shadowOf(getMainLooper()).idle();
        assertEquals("2/2", text(viewer, R.id.txtTitle));
        ViewGroup page = (ViewGroup) pager.getChildAt(1);
        // The page's second child is the play button.
        page.getChildAt(1).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        // Deleting moves to the neighbour first, then removes the file.
        pager.setCurrentItem(0, false);
        shadowOf(getMainLooper()).idle();
        tap(viewer, R.id.btnDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drawing frames for a second lets the move to the neighbouring page finish before the
        // file is removed.
        showFrames(viewer, 1000);
        assertFalse(image.exists());
        assertEquals(1, AltimeterProToolsFileManager.getInstance().getFilesCount());
        assertEquals("1/1", text(viewer, R.id.txtTitle));
    }

    @Test
    public void libraryListsRenamesAndDeletesTracks() {
        saveTrack("Morning walk", 1234.5, "[]", "[]");
        saveTrack("Evening run", 500, "[]", "[]");
        Activity library = openLibrary();
        // The list shows the newest track first, so "Evening run" is row 0.
        assertEquals("Evening run", text(row(library, 0), R.id.txtName));
        assertEquals("1234.50 M", text(row(library, 1), R.id.txtMaxAltitude));
        assertEquals("00:30:00", text(row(library, 1), R.id.txtTime));

        tap(library, R.id.btnEdit);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Edit mode slides each row's info aside by 84 dp, 168 px at this density.
        assertEquals(app.getResources().getDisplayMetrics().density * 84, row(library, 0).findViewById(R.id.layInfo).getTranslationX(), 0.5f);

        row(library, 1).findViewById(R.id.btnRename).performClick();
        answerNameDialog("Ridge");
        assertEquals("Ridge", text(row(library, 1), R.id.txtName));
        // tracks() orders by Id descending, so index 1 is the older track, the one renamed.
        assertEquals("Ridge", tracks().get(1).name);

        // Deleting row 0 removes "Evening run" and leaves "Ridge".
        row(library, 0).findViewById(R.id.btnDelete).performClick();
        shadowOf(getMainLooper()).idle();
        List<Track> left = tracks();
        assertEquals(1, left.size());
        assertEquals("Ridge", left.get(0).name);
    }

    @Test
    public void trackDetailShowsTheRouteStatsAndPinsAndShares() {
        // Storage access is granted up front for the image that sharing writes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveTrack("Tower", 130, "[{\"latitude\":48.8584,\"longitude\":2.2945},{\"latitude\":48.8594,\"longitude\":2.2945},"
                + "{\"latitude\":48.8604,\"longitude\":2.2965}]", "[{\"lat\":48.859,\"lng\":2.295,\"altitude\":115,\"name\":\"Camp\"}]");
        Activity detail = openDetail();

        // 1500 m in 1800 s is 0.83 m/s × 3.6 = 3.0 km/h.
        assertEquals("1.50 km", text(detail, R.id.txtDistance));
        assertEquals("3.0km/h", text(detail, R.id.txtAvgSpeed));
        assertEquals("100.0 M", text(detail, R.id.txtMinAlt));
        assertEquals("130.0 M", text(detail, R.id.txtMaxAlt));
        assertEquals("00:30:00", text(detail, R.id.txtTime));
        GoogleMap map = detailMap(detail);
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(3, markers.size());
        // Markers come in order: start at the first point, end at the last point, then each pin
        // titled by its index.
        assertEquals("Starting Point", markers.get(0).getTitle());
        assertEquals(48.8584, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("End Point", markers.get(1).getTitle());
        assertEquals(48.8604, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals("0", markers.get(2).getTitle());
        assertTrue(text(detail, R.id.txtGridDistance).matches("\\d+ m"));

        tap(detail, R.id.btnMapType);
        assertEquals("Satellite", text(detail, R.id.btnMapType));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        tap(detail, R.id.btnShare);
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The route is shared as a PNG with the stats as text.
        assertEquals("image/png", send.getType());
        assertEquals("Avg Speed 3.0km/h\nMin Altitude 100.0 M\nMax Altitude 130.0 M\n"
                + "Start Lat 48°51'30'' N Lon 2°17'40'' E\nEnd Lat 48°51'37'' N Lon 2°17'47'' E\n"
                + "Elapsed Time 00h 30m 00s\nDistance 1.50 km", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackDetailPinRenameAndRemoveAreSavedToTheTrack() throws Exception {
        saveTrack("Tower", 130, "[{\"latitude\":48.8584,\"longitude\":2.2945},{\"latitude\":48.8594,\"longitude\":2.2945}]",
                "[{\"lat\":48.859,\"lng\":2.295,\"altitude\":115,\"name\":\"Camp\"},{\"lat\":48.8605,\"lng\":2.2925,\"altitude\":-1,\"name\":\"Gate\"}]");
        Activity detail = openDetail();
        // Opens the second pin, "Gate", whose altitude is -1.
        tapPin(detail, 48.8605, 2.2925);
        assertEquals("Gate", text(detail, R.id.txtName));
        // A pin without an altitude shows none.
        assertEquals("", text(detail, R.id.txtAltitude));

        openPinSheet(detail);
        tap(detail, R.id.btnRename);
        answerNameDialog("North gate");
        // The rename is written to the saved pin list at the same index.
        assertEquals("North gate", new JSONArray(tracks().get(0).arrPins).getJSONObject(1).getString("name"));

        openPinSheet(detail);
        tap(detail, R.id.btnRemovePin);
        JSONArray pins = new JSONArray(tracks().get(0).arrPins);
        assertEquals(1, pins.length());
        // Removing "Gate" leaves only "Camp" in the saved list.
        assertEquals("Camp", pins.getJSONObject(0).getString("name"));
    }

    // ---- rules the jobs rest on

    @Test
    public void endWithoutAStartSavesNothingAndStartTwiceKeepsTheTrack() throws Exception {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 0);
        tap(main, R.id.btnEnd);
        // End without a recording saves no track.
        assertTrue(tracks().isEmpty());

        tap(main, R.id.btnStart);
        feed(LAT, LON, 100, 0);
        feed(LAT_NORTH, LON, 100, 0);
        // A second Start during recording must not restart it: the 111.2 m already covered still
        // shows as 0.1 km.
        tap(main, R.id.btnStart);
        assertEquals("0.1 km", text(main, R.id.txtDistance));
    }

    @Test
    public void refreshBlanksTheReadoutsAndDropsFixesForAMoment() {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 0);
        tap(main, R.id.btnRefreshGPS);
        assertEquals("", text(main, R.id.txtLat));
        // A fix during the pause after refresh is dropped, so the readouts stay blank.
        feed(LAT_NORTH, LON, 100, 0);
        assertEquals("", text(main, R.id.txtAltitude));

        // After 1300 ms fixes are shown again; 48.8594° gives 51.564' and 33.84", shown as 33.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        feed(LAT_NORTH, LON, 100, 0);
        assertEquals("48°51'33'' N", text(main, R.id.txtLat));
    }

    @Test
    public void highAltitudesReadAsLowAirDensityAndDecimalMinutesFormat() {
        // Set before the activity opens, so the first readout already uses degrees and decimal
        // minutes.
        AltimeterProToolsAppManager.getInstance().cordType = 1;
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 3300, 0);
        // 100 m read "IN NORM" earlier; 3300 m reads LOW and 5500 m VERY LOW.
        assertEquals("LOW", text(main, R.id.txtDensity));
        // Minutes are rounded up at the third decimal: a hair above 51.504 and 17.67 in doubles.
        assertEquals("48°51.505'", text(main, R.id.txtLat));
        assertEquals("2°17.671'", text(main, R.id.txtLng));
        feed(LAT, LON, 5500, 0);
        assertEquals("VERY LOW", text(main, R.id.txtDensity));
    }

    @Test
    public void weatherWithoutAnAnswerSaysNoInternet() {
        // Port 1 on localhost gives the weather request nowhere to connect.
        System.setProperty("tacticalnavigation.weather.url", "http://127.0.0.1:1/");
        try {
            AltimeterProToolsMainActivity main = openMain(LOCATION);
            feed(LAT, LON, 100, 0);
            waitFor(() -> main.findViewById(R.id.txtNoInet).getVisibility() == View.VISIBLE);
            assertEquals("No Internet Connection", text(main, R.id.txtNoInet));
            assertEquals(View.INVISIBLE, main.findViewById(R.id.layWeather).getVisibility());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            try {
                // Restores every URL property, including the weather one changed above.
                StubServers.start();
            } catch (Exception ignored) {
            }
        }
    }

    @Test
    public void cameraRefusedExplainsAndAsksAgain() {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        tap(main, R.id.btnCamera);
        // The camera button asks for the camera permission with code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        Dialog gotIt = ShadowDialog.getLatestDialog();
        Object first = shadowOf(main).getLastRequestedPermission();
        gotIt.findViewById(R.id.gotItBtn).performClick();
        assertFalse(gotIt.isShowing());
        assertTrue(first != shadowOf(main).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted the camera screen starts.
        assertEquals(AltimeterProToolsCameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captureWithoutStorageAccessOffersTheSettingsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only location and camera are granted, so storage is still missing when the shutter is
        // pressed.
        AltimeterProToolsCameraActivity camera = openCamera(LOCATION);
        tap(camera, R.id.btnCapture);
        assertEquals(100, shadowOf(camera).getLastRequestedPermission().requestCode);
        camera.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        View info = camera.findViewById(R.id.layPermissionInfo);
        assertEquals(View.VISIBLE, info.getVisibility());

        // Called directly instead of through a view click.
        camera.btnTurnOn_Click(null);
        assertEquals(View.GONE, info.getVisibility());
        Intent settings = shadowOf(camera).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // No photo was written without storage access.
        assertEquals(0, folder().list().length);
    }

    @Test
    public void captureWithoutWatermarkKeepsThePlainFrame() throws Exception {
        AltimeterProToolsAppManager.getInstance().includeWatermark = false;
        AltimeterProToolsCameraActivity camera = openCamera();
        frame(FRAME_Y, FRAME_U, FRAME_V);
        Bitmap bitmap = BitmapFactory.decodeFile(capture(camera).getPath());
        // Without the watermark the photo is the bare 480x640 upright frame with no written text.
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
        assertEquals(0, lightPixels(bitmap, 0, 640));
    }

    @Test
    public void libraryWithoutTracksSaysSoAndHidesEdit() {
        saveTrack("Only", 10, "[]", "[]");
        Activity library = openLibrary();
        // One saved track hides the empty message; deleting it shows the message and hides Edit.
        assertEquals(View.GONE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());
        tap(library, R.id.btnEdit);
        row(library, 0).findViewById(R.id.btnDelete).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void detailOfAMissingTrackCloses() {
        // No track has id 42, so the detail screen finishes during setup.
        Intent intent = new Intent(app, AltimeterProToolsLibItemDetailActivity.class).putExtra("id", 42L);
        assertTrue(Robolectric.buildActivity(AltimeterProToolsLibItemDetailActivity.class, intent).setup().get().isFinishing());
    }

    // ---- helpers

    /** Starts the tool from its entry, with the given permissions granted. */
    private AltimeterProToolsMainActivity openMain(String... granted) {
        shadowOf(app).grantPermissions(granted);
        AltimeterProToolsSplashActivity splash = Robolectric.buildActivity(AltimeterProToolsSplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        AltimeterProToolsMainActivity main = Robolectric.buildActivity(AltimeterProToolsMainActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private AltimeterProToolsCameraActivity openCamera(String... granted) {
        // Grants ALL unless the caller names other permissions.
        AltimeterProToolsMainActivity main = openMain(granted.length > 0 ? granted : ALL);
        tap(main, R.id.btnCamera);
        return follow(main, AltimeterProToolsCameraActivity.class).get();
    }

    private Activity openLibrary() {
        AltimeterProToolsMainActivity main = openMain(LOCATION);
        tap(main, R.id.btnLibrary);
        return follow(main, AltimeterProToolsLibraryActivity.class).get();
    }

    private Activity openDetail() {
        Activity library = openLibrary();
        // Tapping row 0's info opens that track's detail.
        row(library, 0).findViewById(R.id.layInfo).performClick();
        Activity detail = follow(library, AltimeterProToolsLibItemDetailActivity.class).get();
        // The route is drawn half a second after the map is ready.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return detail;
    }

    /** A fix 10 s after the previous one, accurate to 5 m. */
    private void feed(double lat, double lon, double altitude, float speed) {
        // A fix with bearing 0.
        feed(lat, lon, altitude, speed, 0);
    }

    private void feed(double lat, double lon, double altitude, float speed, float bearing) {
        fixSeconds += 10;
        Location fix = Locations.fix(lat, lon);
        fix.setAltitude(altitude);
        fix.setAccuracy(5f);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(fixSeconds));
        Locations.feed(app, fix);
    }

    private static void answerAddress(Activity activity, String line) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        // The activity's geocoder field is read by reflection, and its shadow is told what address
        // to return.
        shadowOf((Geocoder) ReflectionHelpers.getField(activity, "geocoder")).setFromLocation(Collections.singletonList(address));
    }

    /** Lying flat with magnetic north 45° left of the top edge: heading 45°. */
    private void heading() {
        // New sensor objects each call, so the readings reach the activity only through the
        // Sensors helper.
        flat(sensors, ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
                new float[]{-14.14f, 14.14f, -40f}, 200);
        shadowOf(getMainLooper()).idle();
    }

    /** Types the name into the open name dialog and presses OK. */
    private static void answerNameDialog(String name) {
        Screens.answerNameDialog(name);
        // Lets a second of posted work after the OK press run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Clicks the pin's info window (as a whole, as on the real map), which opens the pin sheet. */
    private static View infoWindow(Activity activity) {
        return (View) activity.findViewById(R.id.txtName).getParent();
    }

    private static void openPinSheet(Activity activity) {
        ((View) activity.findViewById(R.id.txtName).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySheet).getVisibility());
    }

    /** Taps the detail map just above the point, on its pin. */
    private static void tapPin(Activity detail, double lat, double lon) {
        View view = ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentById(R.id.mapLibDetail)).getView();
        LatLngBounds bounds = detailMap(detail).getProjection().getVisibleRegion().latLngBounds;
        float x = (float) ((lon - bounds.southwest.longitude) / (bounds.northeast.longitude - bounds.southwest.longitude) * view.getWidth());
        // 5 px above the point, so the tap lands on the pin rather than below it.
        float y = (float) ((bounds.northeast.latitude - lat) / (bounds.northeast.latitude - bounds.southwest.latitude) * view.getHeight()) - 5;
        touch(view, x, y);
        shadowOf(getMainLooper()).idle();
    }

    private static GoogleMap map(Activity activity, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(id)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    private static GoogleMap map(Activity main) {
        return map(main, R.id.map);
    }

    private static GoogleMap detailMap(Activity detail) {
        return map(detail, R.id.mapLibDetail);
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers")) titles.add(marker.getTitle());
        return titles;
    }

    private static List<Track> tracks() {
        // Newest first, so index 0 is the latest saved track.
        return new Select().from(Track.class).orderBy("Id DESC").execute();
    }

    /** A track of 1.5 km in 30 minutes from 100 m up to the given height. */
    private static void saveTrack(String name, double maxAltitude, String points, String pins) {
        Track track = new Track();
        track.name = name;
        track.timeElapsed = "00:30:00";
        track.elapsedTimeInMilliSeconds = 1800000;
        track.distanceInMeters = 1500;
        track.maxSpeed = 2;
        track.minAltitude = 100;
        track.maxAltitude = maxAltitude;
        track.arrPoints = points;
        track.arrPins = pins;
        track.save();
    }

    /** Taps the shutter and returns the one photo it leaves in the tool's folder. */
    private static File capture(Activity camera) {
        tap(camera, R.id.btnCapture);
        // If the capture asked for autofocus, completing it lets the picture be taken.
        if (FedCamera.last.hasRequestedAutoFocus()) {
            FedCamera.last.invokeAutoFocusCallback(true, FedCamera.last.camera);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        File[] files = folder().listFiles();
        // A capture must leave exactly one file with a numeric name.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d+\\.jpg"));
        return files[0];
    }

    /** Pixels of the rows from..to that are near white (the written readings). */
    private static int lightPixels(Bitmap bitmap, int from, int to) {
        int count = 0;
        // Only every second row and column is sampled, so the count is about a quarter of the
        // light pixels.
        for (int y = from; y < to; y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts as light when all three channels are above 200.
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) count++;
            }
        }
        return count;
    }

    private static File folder() {
        return madeFolder(RuntimeEnvironment.getApplication().getString(R.string.altimeter_pro_tools_folder_name));
    }

    private static File photo(String name, int color) throws Exception {
        return jpeg(new File(folder(), name), 40, 30, color, 90);
    }

    /** Lets the given time pass while the screen is drawn, as the display does 60 times a second. */
    private static void showFrames(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Steps of 16 ms, about 60 a second; 1000 ms gives 63 steps.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Each step draws the whole screen, so work that runs while the screen is drawn keeps
            // moving.
            screen.draw(new android.graphics.Canvas(bitmap));
        }
    }

}
