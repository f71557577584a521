package com.normerex.tacticalnavigation.gps_locations;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GpsLocationsTest {

    // The Eiffel Tower: UTM 31U 448252 5411935, MGRS 31UDQ 48252 11935.
    private static final double LAT = 48.858222;
    private static final double LNG = 2.2945;

    private final Application app = ApplicationProvider.getApplicationContext();
    private ActivityController<GpsLocationsMainActivity> main;
    private GpsLocationsMapFragment fragment;
    private GoogleMap map;
    private final DateTimeZone zone = DateTimeZone.getDefault();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The address lookup runs at once; its answer still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(zone);
    }

    /** Starts the tool from its splash, which hands over to the map after 1.5 s. */
    private void startFromEntry() {
        ActivityController<GpsLocationsSplashActivity> splash = Robolectric.buildActivity(GpsLocationsSplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(GpsLocationsMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        main = Robolectric.buildActivity(GpsLocationsMainActivity.class, next).setup();
        idle();
        fragment = (GpsLocationsMapFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private void answerAddress(Address address) {
        Geocoder geocoder = ReflectionHelpers.getField(fragment, "geocoder");
        shadowOf(geocoder).setFromLocation(address == null ? Collections.emptyList() : Collections.singletonList(address));
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        main.get().findViewById(id).performClick();
        idle();
    }

    private static Address eiffelAddress() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Av. Gustave Eiffel, 75007 Paris, France");
        return address;
    }

    // ---- one test a job

    @Test
    public void firstFixCentresTheMapAndItsCentreIsShownInSevenFormats() {
        startFromEntry();
        fix(LAT, LNG, 5f);

        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertEquals("48.858222°   2.294500°", text(R.id.txtCoord1));
        assertEquals("48.858222N   2.294500E", text(R.id.txtCoord2));
        assertEquals("4851.4933N   00217.6700E", text(R.id.txtCoord3));
        assertEquals("48°51'29.599''N  2°17'40.200''E", text(R.id.txtCoord4));
        assertEquals("485129.599N   0021740.200E", text(R.id.txtCoord5));
        assertTrue(text(R.id.txtCoord6), text(R.id.txtCoord6).matches("31 N 44825[12]\\.\\d+E 541193[456]\\.\\d+N"));
        assertEquals("31UDQ 48252 11935", text(R.id.txtCoord7));
    }

    @Test
    public void mapCentreAddressComesFromTheGeocoder() {
        startFromEntry();
        answerAddress(eiffelAddress());
        fix(LAT, LNG, 5f);

        assertEquals("Av. Gustave Eiffel, 75007 Paris, France", text(R.id.lblAddress));
    }

    @Test
    public void scaleLabelShowsAFifthOfTheVisibleWidth() {
        startFromEntry();
        fix(LAT, LNG, 5f);
        // 360 dp at zoom 16 and 48.86° N span 566 m.
        assertEquals("113 m", text(R.id.txtDistance));

        for (int i = 0; i < 4; i++) tap(R.id.btnZoomOut);

        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        assertEquals("1.82 km", text(R.id.txtDistance));
    }

    @Test
    public void clockShowsLocalAndGmtTimeAndTheDate() {
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Paris"));
        DateTimeUtils.setCurrentMillisFixed(1718971509000L); // 2024-06-21 12:05:09 UTC
        startFromEntry();

        assertEquals("LOCAL 14:05:09", text(R.id.localTimeTextView));
        assertEquals("GMT 12:05:09", text(R.id.gmtTimeTextView));
        assertEquals("FRI21.06.2024", text(R.id.dateTextView));

        DateTimeUtils.setCurrentMillisFixed(1718971510000L);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("GMT 12:05:10", text(R.id.gmtTimeTextView));
    }

    @Test
    public void compassShowsTheHeading() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        startFromEntry();

        // Lying flat with its top towards the east: north lies along the device's -x axis.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(new float[]{-20f, 0f, -40f}).build());
        }

        assertEquals("90°", text(R.id.azimuthTextView));
    }

    @Test
    public void deviceFixGivesAccuracyAndMyLocationCentresOnIt() {
        startFromEntry();
        fix(LAT, LNG, 4.5f);
        assertEquals("+/- 4.5METER", text(R.id.txtGPSAccuracy));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.0, -3.0)));
        idle();
        tap(R.id.myLocationButton);

        LatLng target = map.getCameraPosition().target;
        assertEquals(LAT, target.latitude, 1e-9);
        assertEquals(LNG, target.longitude, 1e-9);
    }

    @Test
    public void mapTypeMenuHasNineEntriesAndTheChoiceIsStored() {
        startFromEntry();
        tap(R.id.mapModeButton);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(9, popup.getMenu().size());
        assertEquals("Standard", popup.getMenu().getItem(0).getTitle().toString());
        assertEquals("Silver", popup.getMenu().getItem(8).getTitle().toString());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        main.pause();
        assertEquals(R.id.hybrid, app.getSharedPreferences("GPS Locations Map", Context.MODE_PRIVATE).getInt("mapTypeId", 0));

        // Reopened, the menu marks the chosen entry.
        main.resume();
        tap(R.id.mapModeButton);
        CharSequence title = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(3).getTitle();
        ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(0xffaeff00, spans[0].getForegroundColor());
    }

    @Test
    public void imperialAndGridTogglesChangeTheLabelsAndAreStored() {
        startFromEntry();
        fix(LAT, LNG, 10f);

        tap(R.id.btnImperial);
        assertEquals("+/- 32.8FEET", text(R.id.txtGPSAccuracy));
        assertEquals("371 feet", text(R.id.txtDistance));
        assertTrue(main.get().findViewById(R.id.btnImperial).isSelected());

        GridView grid = main.get().findViewById(R.id.gridView);
        assertFalse(grid.getShowOnlyTarget());
        tap(R.id.gridButton);
        assertTrue(grid.getShowOnlyTarget());

        main.pause();
        android.content.SharedPreferences prefs = app.getSharedPreferences("GPS Locations Map", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("isMetric", true));
        assertFalse(prefs.getBoolean("showGrid", true));
    }

    @Test
    public void shareSendsAddressFormatsAndLinkAndSmsSendsTheDeviceFix() {
        startFromEntry();
        answerAddress(eiffelAddress());
        fix(LAT, LNG, 5f);

        tap(R.id.shareButton);
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Av. Gustave Eiffel, 75007 Paris, France\n\nDec Degs\n48.858222°   2.294500°\n"));
        assertTrue(shared.contains("MGRS,USNG\n31UDQ 48252 11935\n\n"));
        assertTrue(shared.endsWith("http://www.google.com/maps/place/48.858222,2.294500"));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.0, -3.0)));
        idle();
        tap(R.id.smsButton);
        Intent sms = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("http://www.google.com/maps/place/48.858222,2.294500", sms.getStringExtra("sms_body"));
    }

    // ---- rules the jobs rest on

    @Test
    public void unnamedRoadGivesAreaLocalityCountryAndPostcode() {
        startFromEntry();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Unnamed Road");
        address.setAdminArea("Île-de-France");
        address.setLocality("Paris");
        address.setCountryName("France");
        address.setPostalCode("75007");
        answerAddress(address);
        fix(LAT, LNG, 5f);

        assertEquals("Île-de-France, Paris, France, 75007", text(R.id.lblAddress));
    }

    @Test
    public void noGeocoderResultOrNoNetworkIsSaidOnTheLabel() {
        startFromEntry();
        answerAddress(null);
        fix(LAT, LNG, 5f);
        assertEquals("Sorry no results found", text(R.id.lblAddress));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.0, -3.0)));
        idle();
        assertEquals("No Internet Connection", text(R.id.lblAddress));
    }

    @Test
    public void wholeMilesOnlyAboveOneMile() {
        startFromEntry();
        fix(LAT, LNG, 5f);
        tap(R.id.btnImperial);
        for (int i = 0; i < 4; i++) tap(R.id.btnZoomOut);

        // 1811 m is 1.125 miles, rounded up to two places.
        assertEquals("1.13 miles", text(R.id.txtDistance));
    }

    @Test
    public void storedMapTypeIsRestoredOnTheNextStart() {
        app.getSharedPreferences("GPS Locations Map", Context.MODE_PRIVATE).edit().putInt("mapTypeId", R.id.satellite).commit();
        GpsLocationsAppManager.getInstance().load();
        startFromEntry();

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }
}
