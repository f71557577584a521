/*
 * Drives the barometer tool end to end under Robolectric. Each test opens the splash screen and
 * lets it hand over to BarometerPrepareActivity. It then feeds in simulated locations, pressure
 * readings, geocoder answers and stub HTTP servers, and checks the resulting text, visibility and
 * stored preferences. setUp gives every test the Denver time zone, a stub server base URL, a
 * pressure sensor and a canned Boulder address. The helpers at the end hold the shared steps; fix,
 * pressure and tap idle the main looper after acting so assertions see settled views. Whether a
 * test calls fix before or after open decides if the tool starts with a position or receives its
 * first one later.
 */
package com.normerex.tacticalnavigation.barometer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.Locations;
import com.normerex.tacticalnavigation.Locations.AnsweringGeocoder;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.Screens;
import com.normerex.tacticalnavigation.StubServers;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The 360x640 dp xhdpi screen fixes the layout size, and the AnsweringGeocoder shadow replaces the
 * platform Geocoder so address lookups return whatever its static answer field holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AnsweringGeocoder.class)
public class BarometerTest {

    // Boulder, Colorado: the stand-in's nearest airport is Boulder Municipal (KBDU, 29.98 inHg) and
    // its nearest weather station Boulder (16.9 °C, 10.3/22.0, 1017 hPa, 38 %, 3.1 m/s from 270°).
    private static final double LAT = 40.015, LNG = -105.2705;

    /**
     * The context is cast to the app's own Application class, so tests share the real app instance
     * and its SharedPreferences.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private LocationManager locationManager;
    private SensorManager sensors;
    private Sensor pressureSensor;
    /**
     * Set by open(); stays null in a test that never calls start or open, so view, text and tap
     * would throw there.
     */
    private BarometerPrepareActivity main;
    /**
     * JUnit builds a new instance per test, so this starts at 0 each time and grows by 10 per
     * location, giving 10, 20, 30 s of elapsed realtime.
     */
    private long fixSeconds;
    /**
     * Base URL of the stub servers; tests append paths such as "airport/" or "no-weather/" to
     * steer the tool to good or failing answers.
     */
    private String server;
    /**
     * Captured at construction, before setUp changes the default, so tearDown can put back the
     * zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The phone is in Boulder.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        // The returned base URL is combined with paths in the error tests.
        server = StubServers.start();
        // On a device Picasso's content provider gives it its context; Robolectric starts no providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registering a pressure sensor lets the tool subscribe to it, so pressure() can later
        // deliver readings through the shadow SensorManager.
        pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressureSensor);
        // The tool checks this feature flag, separately from the sensor list;
        // missingPressureSensorIsSaidUntilTurnedOff clears it while the sensor stays registered.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
        Address address = new Address(Locale.US);
        address.setLocality("Boulder");
        address.setCountryName("United States");
        address.setFeatureName("1777");
        address.setThoroughfare("Broadway");
        // The address parts become the toolbar text "Boulder, United States\n1777 Broadway":
        // locality and country on the first line, feature name and thoroughfare on the second.
        AnsweringGeocoder.answer = Collections.singletonList(address);
    }

    @After
    public void tearDown() throws Exception {
        // The default zone is JVM-wide, so without this reset later test classes would also run in
        // Denver time.
        TimeZone.setDefault(zone);
        StubServers.start();
    }

    // ---- jobs

    @Test
    public void splashAsksForLocationThenOpensTheTool() {
        BarometerSplashActivity splash = Robolectric.buildActivity(BarometerSplashActivity.class).setup().get();
        // The splash waits before asking; 1.5 s of main-looper time lets that delay run out.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // 101 is the request code the splash uses, and the same code is echoed back in
        // onRequestPermissionsResult below.
        assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
        // Robolectric records a permission request as a started activity with the platform's
        // request-permissions action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());

        // A denial still moves on, so the tool must work without a location.
        splash.onRequestPermissionsResult(101, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(BarometerPrepareActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void toolbarShowsThePlaceOfTheFix() {
        start();
        // The lookup runs off the main thread, so the test ticks until its result reaches the
        // toolbar.
        Screens.tickUntil(() -> text(R.id.prepareLocation).equals("Boulder, United States\n1777 Broadway"));
        // The lookup is a network call, kept off the UI thread.
        assertNotSame(Looper.getMainLooper().getThread(), AnsweringGeocoder.askedOn);
    }

    @Test
    public void sensorPressureIsShownInTheChosenUnitWithTheClock() {
        start();
        // 1013.25 hPa is one standard atmosphere, i.e. exactly 760 mmHg, which makes each unit's
        // expected value easy to check.
        pressure(1013.25f);
        // mmHg until another unit is chosen
        assertEquals("760.0", text(R.id.barometerSensorPressureTxt));
        // The expected texts show digits beyond the first decimal being dropped, not rounded:
        // 14.696 psi reads 14.6 and 29.921 inHg reads 29.9.
        String[][] units = {{"barometerHpa", "1013.2", "hPa"}, {"barometerKpa", "101.3", "kPa"}, {"barometerBar", "1.0", "bar"},
                {"barometerMBar", "1013.2", "mBar"}, {"barometerPsi", "14.6", "psi"}, {"barometerInHg", "29.9", "inHg"}};
        for (String[] unit : units) {
            // Unit buttons are looked up by resource name so the table can hold plain strings; an
            // unknown name would give id 0 and fail in view().
            tap(main.getResources().getIdentifier(unit[0], "id", main.getPackageName()));
            // The unit symbol is passed as the assertion message, so a failure names the unit that
            // was wrong.
            assertEquals(unit[2], unit[1], text(R.id.barometerSensorPressureTxt));
            assertEquals(unit[2], text(R.id.barometerSensorPressureUnit));
        }
        // The last unit tapped, inHg, is stored as index 6; the settings test shows hPa chosen
        // there stored as 0.
        assertEquals(6, prefs().getInt("barometric_calibration_shown", -1));
        assertTrue(text(R.id.barometerLocalTxt).matches("Local \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.barometerGmtTxt).matches("GMT \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.barometerDateTxt).matches("[A-Z][a-z]+day \\d\\d\\.\\d\\d\\.\\d{4}"));
    }

    @Test
    public void nearestAirportPressureAndDistance() {
        start();
        // Both conditions are needed: the layout can turn visible before the text arrives from the
        // network.
        Screens.tickUntil(() -> view(R.id.barometerAirPortPressureLyt).getVisibility() == View.VISIBLE
                && text(R.id.barometerAirPortPressureTxt).length() > 0);
        // KBDU 29.98 inHg = 761.4 mmHg, 4.7 km away
        assertEquals("761.4", text(R.id.barometerAirPortPressureTxt));
        // 4.7 km divided by 1.609 km per mile is 2.92, shown with one decimal as 2.9.
        assertEquals("Distance 2.9 mil", text(R.id.barometerAirPortDistance));
        // The progress bar is hidden rather than gone once the answer is shown.
        assertEquals(View.INVISIBLE, view(R.id.barometerProgressBar).getVisibility());

        tap(R.id.barometerHpa);
        // Switching units converts the stored airport value again: 29.98 inHg × 33.864 = 1015.24
        // hPa, shown as 1015.2.
        assertEquals("1015.2", text(R.id.barometerAirPortPressureTxt));
    }

    @Test
    public void altimeterShowsTheFixAltitudeAndAccuracies() {
        start();
        nav(R.id.nav_altimeter_id);
        // The location arrives after the altimeter tab is open, so the tab must update live.
        fix(LAT, LNG, 1655);

        assertEquals(View.VISIBLE, view(R.id.altimeterInfoLyt).getVisibility());
        // 1655 m × 3.2808 = 5429.8 ft, and the expected text cuts it to 5429.
        assertEquals("5429", text(R.id.altimeterAltitude));
        assertEquals("FEET", text(R.id.altimeterUnit));
        assertEquals("Horizontal accuracy", text(R.id.altimeterHorAccTxt));
        // Accuracy 5 m is 16.4 ft and vertical 3 m is 9.8 ft; both are cut to whole feet, hence 16
        // and 9.
        assertEquals("+- 16 FEET", text(R.id.altimeterHorAccValue));
        assertEquals("+- 9 FEET", text(R.id.altimeterVerAccValue));

        nav(R.id.nav_settings_id);
        tap(R.id.settingsMetricBtn);
        nav(R.id.nav_altimeter_id);
        // Returning to the tab has to pick up the metric setting chosen on the settings tab.
        Screens.tick(3);
        assertEquals("1655", text(R.id.altimeterAltitude));
        assertEquals("+- 5 METER", text(R.id.altimeterHorAccValue));
    }

    @Test
    public void mapIsTiltedOverTheFixWithItsToolsAndCompass() {
        // Accelerometer and magnetometer are registered before start so the map's compass finds
        // both when it subscribes.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        start();
        nav(R.id.nav_map_id);
        GoogleMap map = map();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(LAT, camera.target.latitude, 1e-6);
        // 65.5° tilt and zoom 16 are the tool's starting camera over the location; the float
        // tolerance is zero, so any change to those numbers fails here.
        assertEquals(65.5f, camera.tilt, 0f);
        assertEquals(16f, camera.zoom, 0f);
        assertTrue(map.isMyLocationEnabled());

        tap(R.id.mapLayerLyt);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        tap(R.id.mapPlusLyt);
        // Plus and minus change zoom by one level each: 16 to 17, then two taps down to 15.
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        tap(R.id.mapMinusLyt);
        tap(R.id.mapMinusLyt);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        tap(R.id.mapLocationLyt);
        // The location button recentres and restores zoom 16.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // Lying flat, magnetic north 45° left of the top edge: heading 45°, the compass turns to -45°.
        for (int i = 0; i < 200; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(new float[]{-14.14f, 14.14f, -40f}).build());
        }
        Animation turn = view(R.id.mapCompass).getAnimation();
        // mToDegrees is a private field of the platform's RotateAnimation, read by reflection;
        // 0.5° tolerance allows float error in the heading.
        assertEquals(-45f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);
    }

    @Test
    public void chosenCoordinateFormatGoesToTheHeaderAndIsKept() {
        start();
        nav(R.id.nav_map_id);
        assertEquals("Deg Min Secs", text(R.id.mapFirstCoordinateType));
        // 0.015° × 60 = 0.9′ = 54″, and 0.2705° × 60 = 16.23′, i.e. 16′ 13.8″; the hemisphere
        // letters replace the signs.
        assertEquals("40°0'54.000''N    105°16'13.800''W", text(R.id.mapFirstCoordinateValue));

        tap(R.id.mapShowCoordinateLyt);
        // Lets the coordinate list's opening animation and layout finish, so its rows exist as
        // children.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        RecyclerView list = (RecyclerView) view(R.id.mapRecyclerView);
        // Six formats are offered; only rows already laid out are searched below, so UTM must be
        // on screen or utm stays null.
        assertEquals(6, list.getAdapter().getItemCount());
        View utm = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.text(list.getChildAt(i), R.id.coordinateInfoCellType).equals("UTM")) utm = list.getChildAt(i);
        }
        utm.performClick();
        Screens.tick(3);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        assertEquals("UTM", text(R.id.mapFirstCoordinateType));
        // Longitude -105.27 falls in UTM zone floor((−105.27 + 180) / 6) + 1 = 13; the easting is
        // below 500000 because the point lies west of the zone's −105° central meridian.
        assertTrue(text(R.id.mapFirstCoordinateValue).startsWith("13 N 476915.2"));
        // The choice is persisted, so the header keeps UTM after a restart.
        assertEquals("UTM", prefs().getString("selected_coordinate_type_shown", null));

        tap(R.id.mapShareBtn);
        // The share button starts a chooser; the actual share intent travels inside it as
        // EXTRA_INTENT.
        String shared = ((Intent) Screens.nextStartedAfterTicks(main).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Location: 13 N 476915.2"));
        assertTrue(shared, shared.contains("Google maps link: https://google.com/maps/place/40.015"));
        tap(R.id.mapSmsBtn);
        Intent sms = Screens.nextStartedAfterTicks(main);
        assertEquals("smsto:", sms.getDataString());
        // The SMS text must match the shared text exactly, so both come from the same message.
        assertEquals(shared, sms.getStringExtra("sms_body"));
    }

    @Test
    public void mapOpenedBeforeTheFirstFixMovesToIt() {
        // open() without a prior location leaves the map with nothing to centre on until the
        // location arrives.
        open();
        nav(R.id.nav_map_id);
        fix(LAT, LNG, 1655);
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-6);
        // Longitude gets a looser tolerance than latitude, 1e-5 instead of 1e-6.
        assertEquals(LNG, map().getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void placeSearchMovesTheMap() {
        start();
        nav(R.id.nav_map_id);
        tap(R.id.mapSearchLyt);
        // The search is started for a result, so the answer comes back through onActivityResult
        // rather than a new intent.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
        // The place the search screen found: Denver's Union Station.
        Intent place = new Intent().putExtra("places.name", "Union Station")
                .putExtra("places.latitude", 39.7527).putExtra("places.longitude", -105.0001);
        // The result carries the place fields the app reads back from the search screen, here name
        // and coordinates.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, place);
        Screens.idle();
        assertEquals(39.7527, map().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void weatherTabShowsTheReport() {
        start();
        nav(R.id.nav_weather_id);
        // A loading dialog covers the tab while the report is fetched.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.tickUntil(() -> view(R.id.weatherMainLyt).getVisibility() == View.VISIBLE);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 16.9 °C is 62.4 °F; the high 22.0 °C is 71.6 °F and the low 10.3 °C is 50.5 °F. The
        // texts drop the fraction, giving 62, 71 and 50.
        assertEquals("62°F", text(R.id.weatherCurrentTemp));
        assertEquals("H 71°", text(R.id.weatherHighTemp));
        assertEquals("L 50°", text(R.id.weatherLowTemp));
        assertEquals("clear sky", text(R.id.weatherPrecipitationTxt));
        // 3.1 m/s × 2.237 = 6.93 mph, shown as 6.
        assertEquals("6 mph", text(R.id.weatherWindTxt));
        assertEquals("W 270°", text(R.id.weatherDirTxt));
        assertEquals("38%", text(R.id.weatherHumidityTxt));
        assertEquals("6 mil", text(R.id.weatherVisibilityTxt));
        assertEquals("762.7 mmHg", text(R.id.weatherPressureTxt));
        assertTrue(text(R.id.weatherSunriseTxt).matches("\\d:\\d\\d AM"));
        assertTrue(text(R.id.weatherSunsetTxt).matches("\\d:\\d\\d PM"));
        // The hour may have one or two digits because the 12-hour clock is used without padding.
        assertTrue(text(R.id.weatherUpdateTimeTxt).matches("Updated: \\d\\d\\.\\d\\d\\.\\d{4} \\d{1,2}:\\d\\d [AP]M Local Time"));
        assertTrue(text(R.id.weatherCurrentTimeTxt).matches("[A-Z][a-z]+day, \\d\\d\\.\\d\\d\\.\\d{4} \\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void settingsStoreUnitsAndScreenAndTheRollerCalibrates() {
        start();
        nav(R.id.nav_settings_id);
        tap(R.id.settingsHpa);
        tap(R.id.settingsScreenCBox);
        tap(R.id.settingsMetricBtn);
        // Tapping hPa in settings stores unit index 0 at once, without waiting for OK.
        assertEquals(0, prefs().getInt("barometric_calibration_shown", -1));
        assertTrue(prefs().getBoolean("screen_shown", false));
        assertEquals(main.getString(R.string.barometer_metric), prefs().getString("unit_shown", null));
        Screens.tick(3);
        // The window flag is checked on the activity itself, proving the stored choice is applied
        // and not only saved.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // 1013.25 hPa measured 300 m up: about 1 inHg (33.3 hPa) more at sea level.
        fix(LAT, LNG, 300);
        pressure(1013.25f);
        assertEquals(View.VISIBLE, view(R.id.barometerSensorInfoLyt).getVisibility());
        assertEquals("1013.2 hPa", text(R.id.settingsMeasuredPressure));
        assertEquals("1046.5 hPa", text(R.id.settingsMSLPressure));
        assertEquals("300 m", text(R.id.settingsRefAltitude));

        // 50 px to the left raises the roller by 0.5 inHg (16.9 hPa).
        View roller = view(R.id.settingsRollerView);
        // Down and move share one timestamp; only the 50 px drag distance matters to the roller.
        long now = SystemClock.uptimeMillis();
        roller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 10, 0));
        roller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 10, 0));
        // 1013.25 + 16.93 = 1030.18 hPa, and the text cuts it to 1030.1.
        assertEquals("1030.1 hPa", text(R.id.settingsRollerPressure));

        tap(R.id.settingsOkBtn);
        Screens.tick(3);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("1030.1 hPa", text(R.id.settingsMeasuredPressure));
        // After saving, a new reading of 1000 hPa still shows the saved 1030.1, so the calibration
        // replaces live readings until reset.
        pressure(1000f);
        assertEquals("1030.1 hPa", text(R.id.settingsMeasuredPressure));
        tap(R.id.settingsResetBtn);
        Screens.tick(3);
        assertEquals("Reset", ShadowToast.getTextOfLatestToast());
        pressure(1000f);
        // After reset, the next reading is shown as measured again.
        assertEquals("1000.0 hPa", text(R.id.settingsMeasuredPressure));
    }

    // ---- rules the jobs rest on

    @Test
    public void airportErrorOffersRetry() {
        // The airport service URL is read from this system property, so each request can be
        // pointed at a path the stub answers with an error.
        System.setProperty("tacticalnavigation.airport.url", server + "no-airport/");
        start();
        Screens.tickUntil(() -> view(R.id.barometerAirportErrorLyt).getVisibility() == View.VISIBLE);
        // On error the result layout stays invisible, so old or empty numbers are never shown
        // beside the error.
        assertEquals(View.INVISIBLE, view(R.id.barometerAirPortPressureLyt).getVisibility());

        // The property is read again on retry, so the second attempt reaches the working path.
        System.setProperty("tacticalnavigation.airport.url", server + "airport/");
        tap(R.id.barometerRetryBtn);
        Screens.tickUntil(() -> view(R.id.barometerAirPortPressureLyt).getVisibility() == View.VISIBLE);
        assertEquals("761.4", text(R.id.barometerAirPortPressureTxt));
    }

    @Test
    public void noAirportNearbyIsAnError() {
        // The location is set before open, so the tool starts far from the stub's Boulder data and
        // the airport search must fail.
        fix(-33.8688, 151.2093, 10);
        open();
        Screens.tickUntil(() -> view(R.id.barometerAirportErrorLyt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void weatherErrorOffersRetry() {
        // Same switch as for the airport, through the weather URL property.
        System.setProperty("tacticalnavigation.weather.url", server + "no-weather/");
        start();
        nav(R.id.nav_weather_id);
        Screens.tickUntil(() -> view(R.id.weatherErrorLyt).getVisibility() == View.VISIBLE);

        System.setProperty("tacticalnavigation.weather.url", server + "data/2.5/");
        tap(R.id.weatherRetryBtn);
        Screens.tickUntil(() -> view(R.id.weatherMainLyt).getVisibility() == View.VISIBLE);
        assertEquals("62°F", text(R.id.weatherCurrentTemp));
    }

    @Test
    public void placeUnknownToTheGeocoderShowsTheCoordinates() {
        // An empty answer list is the case where no address is known, so the toolbar falls back to
        // raw latitude and longitude.
        AnsweringGeocoder.answer = Collections.emptyList();
        start();
        Screens.tickUntil(() -> text(R.id.prepareLocation).equals("Latitude: 40.015\nLongitude: -105.2705"));
    }

    @Test
    public void storedKeepScreenOnIsAppliedAtStart() {
        // commit() writes synchronously, so the value is on disk before the activity reads it at
        // start.
        prefs().edit().putBoolean("screen_shown", true).commit();
        start();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void missingPressureSensorIsSaidUntilTurnedOff() {
        // Only the feature flag is cleared; the sensor registered in setUp remains, so the notice
        // depends on the flag alone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, false);
        start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Your device is not supporting sensor pressure feature", ((TextView) notice.findViewById(R.id.msgDialogText)).getText().toString());
        // The radio button is the do-not-show-again choice; OK then stores it as
        // no_sensor_pressure_shown.
        notice.findViewById(R.id.msgDialogRadioBtn).performClick();
        notice.findViewById(R.id.msgDialogOkBtn).performClick();
        assertTrue(prefs().getBoolean("no_sensor_pressure_shown", false));

        // Clears the recorded dialogs so the next assertion sees only dialogs from the second
        // start.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        start();
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // 2.1 s passes the two-second window, so the next press counts as a first press again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // The third press comes within the window of the second, so the activity finishes.
        assertTrue(main.isFinishing());
    }

    // ---- helpers

    /** Starts the tool from its splash, location granted, with a fix at hand. */
    private void start() {
        // The location comes before open, so the tool has a position as soon as it starts.
        fix(LAT, LNG, 1655);
        open();
    }

    /** Starts the tool from its splash, location granted. */
    private void open() {
        // With the permission already granted, the splash skips the request and goes straight to
        // the tool.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        BarometerSplashActivity splash = Robolectric.buildActivity(BarometerSplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BarometerPrepareActivity.class.getName(), next.getComponent().getClassName());
        // The tool is built from the intent the splash started, so any extras it passed are kept.
        main = Robolectric.buildActivity(BarometerPrepareActivity.class, next).setup().get();
        Screens.tick(3);
    }

    private SharedPreferences prefs() {
        // The file name comes from a string resource, the same one the app uses, so the tests read
        // the app's own store.
        return app.getSharedPreferences(app.getString(R.string.barometer_preference_file_key), Context.MODE_PRIVATE);
    }

    /** A GPS fix 10 s after the previous one, 5 m accurate horizontally and 3 m vertically. */
    private void fix(double lat, double lng, double altitude) {
        // Each location gets a later elapsed-realtime stamp than the one before.
        fixSeconds += 10;
        Location fix = Locations.fix(lat, lng);
        fix.setAltitude(altitude);
        fix.setAccuracy(5f);
        // Horizontal 5 m and vertical 3 m give the 16 and 9 ft accuracies the altimeter test
        // expects.
        fix.setVerticalAccuracyMeters(3f);
        fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(fixSeconds));
        // The shadow LocationManager sends the location to registered listeners and keeps it as
        // the last known location.
        shadowOf(locationManager).simulateLocation(fix);
        Screens.idle();
    }

    private void pressure(float hPa) {
        // Pressure events carry one value in hPa, sent to every listener of the pressure sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressureSensor).setValues(new float[]{hPa}).build());
        Screens.idle();
    }

    private void nav(int item) {
        // Navigation items are ordinary views in the activity, so tapping them switches tabs.
        tap(item);
    }

    private GoogleMap map() {
        // The map is obtained from the MapView on the map tab, so the tab must be open first.
        return Screens.map((MapView) view(R.id.mapMapView));
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        // Idling runs the work the click posted, so assertions right after a tap see its effect.
        Screens.idle();
    }
}
