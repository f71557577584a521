/*
 * Robolectric tests that drive the Altimeter GPS tool from its splash screen into the main
 * activity, feed it fake GPS fixes and sensor readings, and check the readouts, trip counters, map
 * camera, share intents and permission flows. Every test enters through openMain, which grants
 * permissions and follows the splash's intent. feed pushes a fix whose elapsed-realtime stamp is
 * 10 s after the previous one, and click presses a view by id or by visible text. The helpers idle
 * the main looper after each action, so work posted to the UI thread has run before the assertions
 * read the views.
 */
package com.normerex.tacticalnavigation.altimeter_gps;

import static android.os.Looper.getMainLooper;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.touch;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.normerex.tacticalnavigation.Locations;
import com.normerex.tacticalnavigation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AltimeterGpsTest {

    /**
     * Granted through openMain, and also passed as the permission list in the simulated
     * onRequestPermissionsResult calls.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // The Eiffel Tower, and a point 0.001° (111.2 m) north of it.
    private static final double LAT = 48.8584, LON = 2.2945, LAT_NORTH = 48.8594;

    private Application app;
    private LocationManager locationManager;
    /**
     * Seconds on the fake elapsed-realtime clock. JUnit builds a new instance per test, so it
     * starts at 0 in each test.
     */
    private long fixSeconds;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    // ---- jobs

    @Test
    public void splashOpensMainScreenAfterItsDelay() {
        AltimeterGpsSplashActivity splash = Robolectric.buildActivity(AltimeterGpsSplashActivity.class).setup().get();
        // After 1400 ms the splash has started nothing yet; after 100 ms more it has, so its delay
        // lies between 1400 and 1500 ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(AltimeterGpsMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gpsFixShowsPositionAltitudeAccuracyAndSpeed() {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 2);

        // Degrees, minutes, seconds: 48.8584° gives 0.8584 × 60 = 51.504', and 0.504 × 60 = 30.24"
        // shown as 30; 2.2945° gives 17.67' and 40.2", shown as 40.
        assertEquals("48°51'30'' N", text(main, R.id.latTxt));
        assertEquals("2°17'40'' E", text(main, R.id.lngTxt));
        // 100 m = 328 ft; accuracy 5 m = 16.4 ft; 2 m/s = 4.5 mph
        assertEquals("328", text(main, R.id.altTxt));
        assertEquals("FEET", text(main, R.id.altUnitTxt));
        assertEquals("ACCURACY +/- 16.4 FEET", text(main, R.id.accurTxt));
        assertEquals("4.5 MPH", text(main, R.id.speedTxt));
    }

    @Test
    public void tripAddsDistanceKeepsMaxSpeedCountsTimeAndResets() throws Exception {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 11);
        // Under a second after the start the average is 0.
        assertEquals("0.0 mph", text(main, R.id.avgSpeedTxt));
        // A real sleep is needed because the clock and average are checked against whole
        // wall-clock seconds (00:00:01 to 00:00:03), not against the 10 s steps in the fix stamps.
        Thread.sleep(1100);
        feed(LAT_NORTH, LON, 100, 2);

        // 111.2 m = 0.07 mi; the top speed stays 11 m/s = 24.5 mph.
        assertEquals("0.07 mil", text(main, R.id.distanceTxt));
        assertEquals("24.5 mph", text(main, R.id.maxSpeedTxt));
        // 111.2 m over 1 to 3 whole seconds
        double avg = Double.parseDouble(text(main, R.id.avgSpeedTxt).split(" ")[0]);
        // The bounds come from 111.2 m over 3 s (37.07 m/s × 2.237 = 82.9 mph) and over 1 s (248.7
        // mph).
        assertTrue("avg " + avg, avg >= 82.0 && avg <= 249.0);
        assertTrue(text(main, R.id.timeTxt).matches("00:00:0[1-3]"));

        // The reset button has no id, so click finds it by its string resource text.
        click(main, R.string.altimeter_gps_reset);
        assertEquals("0.00 mil", text(main, R.id.distanceTxt));
        // After a reset the top speed starts again from the latest fix's 2 m/s instead of 0.
        assertEquals("4.5 mph", text(main, R.id.maxSpeedTxt));
        // The clock starts again (it would be past 2 s otherwise).
        Thread.sleep(1000);
        // Runs the clock tick that has come due during the sleep.
        shadowOf(getMainLooper()).idle();
        assertEquals("00:00:01", text(main, R.id.timeTxt));
        main.finish();
    }

    @Test
    public void mapMarksTheStartAndFollowsTheTrackWhileTrackingIsOn() {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        // Got before the fixes arrive so the same map object is checked throughout.
        GoogleMap map = map(main);
        feed(LAT, LON, 100, 2);
        feed(LAT_NORTH, LON, 100, 2);

        CameraPosition camera = map.getCameraPosition();
        assertEquals(LAT_NORTH, camera.target.latitude, 1e-9);
        assertEquals(18f, camera.zoom, 0f);
        // The start marker sits at the first fix; a tap on it opens its info window (and centres it).
        tapMap(main, LAT, LON);
        assertNotNull(findText(mapView(main), "Starting point"));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);

        click(main, R.id.trackBtn);
        assertEquals("Tracking OFF", text(main, R.id.trackBtn));
        // With tracking off, this newer fix must leave the camera at LAT, where the marker tap put
        // it.
        feed(LAT_NORTH + 0.001, LON, 100, 2);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void mapButtonsZoomChangeTypeAndCentreOnTheFix() {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        GoogleMap map = map(main);
        feed(LAT, LON, 100, 2);

        click(main, R.string.altimeter_gps_zoom_in);
        // The assertions expect the camera to sit at the map's minimum zoom after this single fix,
        // and each button to move it by exactly one level.
        assertEquals(map.getMinZoomLevel() + 1, map.getCameraPosition().zoom, 0f);
        click(main, R.string.altimeter_gps_zoom_out);
        assertEquals(map.getMinZoomLevel(), map.getCameraPosition().zoom, 0f);

        click(main, R.id.mapTypeBtn);
        assertEquals("Satellite", text(main, R.id.mapTypeBtn));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Centres on the latest fix and zooms to 18, the same level that tracking uses.
        click(main, R.string.altimeter_gps_my_location);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LON, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void metricButtonShowsTheFixInMetres() {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        // 100.9 m is used so that the "100" readout shows the altitude is cut down, not rounded; 2
        // m/s × 3.6 = 7.2 km/h.
        feed(LAT, LON, 100.9, 2);

        click(main, R.id.metricBtn);
        assertEquals("METRIC", text(main, R.id.metricBtn));
        assertEquals("100", text(main, R.id.altTxt));
        assertEquals("METER", text(main, R.id.altUnitTxt));
        assertEquals("ACCURACY +/- 5.0 METER", text(main, R.id.accurTxt));
        assertEquals("7.2 KM/H", text(main, R.id.speedTxt));
        assertEquals("0.00 km", text(main, R.id.distanceTxt));
    }

    @Test
    public void shareSendsATripSummaryAndSmsAMapsLink() {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        feed(LAT, LON, 100, 2);

        // Share wraps an ACTION_SEND in a chooser, so the summary is read from the chooser's
        // EXTRA_INTENT.
        click(main, R.string.altimeter_gps_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Altimeter GPS", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String summary = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(summary, summary.startsWith("Altitude 328 feet\n"));
        assertTrue(summary, summary.contains("Start Lat 48°51'30'' N Lon 2°17'40'' E"));
        assertTrue(summary, summary.contains("Distance 0.00 mil Max speed 4.5 mph"));

        click(main, R.string.altimeter_gps_sms);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        // The SMS body links to the fix with six decimals, as in 48.858400.
        assertEquals("https://www.google.com/maps?q=48.858400,2.294500", sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareBeforeTheFirstFixStartsFromTheMapsOwnLocation() {
        // No fix is fed in this test; the only position is the last known GPS location, set before
        // the activity opens.
        Location last = Locations.fix(LAT, LON);
        last.setAltitude(100);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        AltimeterGpsMainActivity main = openMain(LOCATION);

        click(main, R.string.altimeter_gps_my_location);
        click(main, R.string.altimeter_gps_share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String summary = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(summary, summary.contains("Start Lat 48°51'30'' N Lon 2°17'40'' E"));
    }

    @Test
    public void compassShowsTheHeadingFromTheSensors() {
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added to the shadow manager before openMain, so they are already present
        // when the activity starts.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        AltimeterGpsMainActivity main = openMain(LOCATION);

        // Lying flat, with magnetic north 45° to the left of the top edge: heading 45°, north-east.
        flat(sensors, accelerometer, magnetometer, new float[]{-14.14f, 14.14f, -40f}, 10);
        assertEquals("45°NE", text(main, R.id.compassAngleTxt));
    }

    @Test
    public void deniedPermissionOffersTheSettingsPage() {
        // Opened with no permissions granted, so the activity asks for location with request code
        // 999.
        AltimeterGpsMainActivity main = openMain();
        assertEquals(999, shadowOf(main).getLastRequestedPermission().requestCode);

        // Both denied and no rationale flag set, which leads to the dialog that offers the app's
        // settings page.
        main.onRequestPermissionsResult(999, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Needed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button before the started intent and finishing state are
        // read.
        shadowOf(getMainLooper()).idle();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedPermissionWithRationaleExplainsAndAsksAgainOrCloses() {
        AltimeterGpsMainActivity main = openMain();
        for (String permission : LOCATION) {
            // With the rationale flag set, a denial shows the explanation dialog instead of the
            // settings offer.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        main.onRequestPermissionsResult(999, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        Dialog gotIt = ShadowDialog.getLatestDialog();
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        gotIt.findViewById(R.id.gotItBtn).performClick();
        assertTrue(!gotIt.isShowing());
        // A new request object, not just the same code, proves the permission was asked for again.
        assertTrue(firstRequest != shadowOf(main).getLastRequestedPermission());
        assertEquals(999, shadowOf(main).getLastRequestedPermission().requestCode);

        main.onRequestPermissionsResult(999, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        // Lets the close button's posted work finish the activity.
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedPermissionStartsTracking() {
        AltimeterGpsMainActivity main = openMain();
        // Approximate location only is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine location denied and coarse granted; no dialog must follow.
        main.onRequestPermissionsResult(999, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());

        feed(LAT, LON, 100, 2);
        assertEquals("48°51'30'' N", text(main, R.id.latTxt));
        main.finish();
    }

    @Test
    public void locationTurnedOffAsksForTheLocationSettings() {
        // Every provider is turned off before the activity opens, so its location check fails at
        // start.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        AltimeterGpsMainActivity main = openMain(LOCATION);

        // The activity starts an intent-sender request with code 105, and the location settings
        // screen is also started through the application.
        assertEquals(105, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // ---- rules the jobs rest on

    @Test
    public void southernAndWesternFixesAndARepeatedFix() {
        AltimeterGpsMainActivity main = openMain(LOCATION);
        // The same southern, western position twice; the second fix lies at zero distance from the
        // first.
        feed(-33.8568, -151.2153, 5, 0);
        feed(-33.8568, -151.2153, 5, 0);

        // 33.8568° gives 51.408' and 24.48", shown as 24; 151.2153° gives 12.918' and 55.08",
        // shown as 55.
        assertEquals("33°51'24'' S", text(main, R.id.latTxt));
        assertEquals("151°12'55'' W", text(main, R.id.lngTxt));
        // The same position again draws nothing and adds no distance.
        assertEquals("0.00 mil", text(main, R.id.distanceTxt));
    }

    // ---- helpers

    /** Starts the tool from its entry, with the given permissions granted. */
    private AltimeterGpsMainActivity openMain(String... granted) {
        // Permissions are granted before the splash, so the main activity sees them from its first
        // check.
        shadowOf(app).grantPermissions(granted);
        AltimeterGpsSplashActivity splash = Robolectric.buildActivity(AltimeterGpsSplashActivity.class).setup().get();
        // 1500 ms is past the splash delay measured in the first test, so its next intent is
        // present.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Builds the main activity from the splash's own intent, so any extras it carries are
        // kept.
        AltimeterGpsMainActivity main = Robolectric.buildActivity(AltimeterGpsMainActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** A GPS fix 10 s after the previous one (the tool asks for one every 10 s), accurate to 5 m. */
    private void feed(double lat, double lon, double altitude, float speed) {
        // The first fix of a test is stamped at 10 s, the second at 20 s, and so on, so each one
        // is later than the last.
        fixSeconds += 10;
        Location fix = Locations.fix(lat, lon);
        fix.setAltitude(altitude);
        fix.setAccuracy(5f);
        fix.setSpeed(speed);
        fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(fixSeconds));
        Locations.feed(app, fix);
    }

    /** Taps a view by its id or, for the views without one, by its text. */
    private static void click(AltimeterGpsMainActivity main, int idOrText) {
        // Resource ids of type "id" are looked up as views; any other id, such as a string, is
        // taken as the label text to search for.
        View view = main.getResources().getResourceTypeName(idOrText).equals("id")
                ? main.findViewById(idOrText)
                : findText(main.getWindow().getDecorView(), main.getString(idOrText));
        assertNotNull(view);
        view.performClick();
        // Runs what the click posted before the caller reads the screen.
        shadowOf(getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first TextView whose text matches; contentEquals
        // also compares styled CharSequence text. Returns null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static SupportMapFragment mapFragment(AltimeterGpsMainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.map);
        return (SupportMapFragment) fragment;
    }

    private static View mapView(AltimeterGpsMainActivity main) {
        return mapFragment(main).getView();
    }

    private static GoogleMap map(AltimeterGpsMainActivity main) {
        // One-element array so the async callback lambda can hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment(main).getMapAsync(googleMap -> map[0] = googleMap);
        // Runs the queued getMapAsync callback; without it map[0] would still be null.
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** Taps the map view where the point is shown (placed within the visible region the map reports). */
    private static void tapMap(AltimeterGpsMainActivity main, double lat, double lon) {
        View view = mapView(main);
        LatLngBounds bounds = map(main).getProjection().getVisibleRegion().latLngBounds;
        // Linear placement inside the visible bounds: x grows from the west edge, while y is
        // measured down from the north edge because screen y grows downward. A point halfway
        // between the edges lands at half the width or height.
        float x = (float) ((lon - bounds.southwest.longitude) / (bounds.northeast.longitude - bounds.southwest.longitude) * view.getWidth());
        float y = (float) ((bounds.northeast.latitude - lat) / (bounds.northeast.latitude - bounds.southwest.latitude) * view.getHeight());
        // Just above the point, on the marker's pin.
        y -= 5;
        touch(view, x, y);
        shadowOf(getMainLooper()).idle();
    }
}
