/*
 * Runs the Street View tool end to end under Robolectric. Each test launches the splash screen,
 * then grants or denies fine location. It feeds a simulated location at Boulder, taps views on the
 * dual map screen and its dialogs, and checks texts, map state, stored preferences and started
 * intents. setUp sets the JVM time zone, calls StubServers.start() (whose returned base URL the
 * weather test extends), registers Picasso's provider, runs AsyncTask work inline and sets the
 * geocoder's answer. State shared across the helpers is the activity in main, the location
 * timestamp counter and the static geocoder answer, so start() or openTool() must run before any
 * helper that reads main.
 */
package com.normerex.tacticalnavigation.street_view;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The qualifiers give a 360×640 dp screen at xhdpi (2 px per dp), which is 720×1280 px; the
 * divider band and the scale texts below depend on that size. The AnsweringGeocoder shadow
 * replaces the platform geocoder, and its static answer decides every address the app gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AnsweringGeocoder.class)
public class StreetViewTest {

    // Boulder, Colorado: the stand-in's nearest weather station is "Boulder" (16.9 °C, 10.3/22.0,
    // 1017 hPa, 3.1 m/s from 270°, 10 km, clear sky) and its elevation grid covers it.
    private static final double LAT = 40.015, LNG = -105.2705;
    /**
     * Serves both as the geocoder's answer set in setUp and as the text that address labels, pin
     * titles, shared text and SMS bodies are expected to start with or equal.
     */
    private static final String ADDRESS = "1777 Broadway, Boulder, CO 80302, USA";

    /**
     * The application context is typed as the app's own Application class, so shadowOf(app) can
     * grant permissions and the tests can open its preferences.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Fetched in setUp, because fix() needs its shadow to simulate locations.
     */
    private LocationManager locationManager;
    /**
     * Assigned by start() or openTool(). view(), text(), tap() and the fragment lookups all read
     * it, so calling them before either of those throws a NullPointerException.
     */
    private StreetViewPrepareActivity main;
    /**
     * Starts at 0 for each test instance. fix() adds 10 before each use, so the first location is
     * stamped 10 s of elapsed realtime, the second 20 s, and so on.
     */
    private long fixSeconds;
    /**
     * The base URL returned by StubServers.start(). weatherFailureShowsRetryWhichAsksAgain appends
     * path segments to it for the weather URL property.
     */
    private String server;
    /**
     * Captured when JUnit builds the test instance, before setUp changes the default, so tearDown
     * can put back whatever zone the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The phone is in Boulder.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        // The returned value is kept because the weather URL system property is built from it.
        server = StubServers.start();
        // On a device Picasso's content provider gives it its context; Robolectric starts no providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Taken from the application context, which is the same service the activity sees, so
        // simulated locations reach the tool.
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's paused AsyncTask shadow then runs background work directly on the calling
        // thread. Results are therefore in place once the test idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A single address line is enough, because the assertions only compare ADDRESS with the
        // first line the app displays.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, ADDRESS);
        // The answer is static and outlives a test, so it is reset here each time.
        // noPinWithoutAnAddress replaces it with an empty list after setUp.
        AnsweringGeocoder.answer = Collections.singletonList(address);
    }

    @After
    public void tearDown() throws Exception {
        // TimeZone.setDefault is JVM-wide, and later test classes would otherwise run in the zone
        // set above.
        TimeZone.setDefault(zone);
        // Called again after each test, with its result unused.
        StubServers.start();
    }

    // ---- jobs

    @Test
    public void splashOpensTheToolWhichAsksForLocationAndClosesWhenDenied() {
        // setup() drives the splash activity through create, start and resume, so its delayed
        // launch is already scheduled.
        StreetViewSplashActivity splash = Robolectric.buildActivity(StreetViewSplashActivity.class).setup().get();
        // Nothing has started after 1400 ms, and something has started after another 100 ms, so
        // the splash delay lies between 1400 and 1500 ms. openTool waits 1500 ms for that reason.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // getNextStartedActivity consumes the intent, unlike peekNextStartedActivity above, so the
        // same intent can build the next activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StreetViewPrepareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash sent is passed along so the activity starts the same way it would
        // on a device.
        main = Robolectric.buildActivity(StreetViewPrepareActivity.class, next).setup().get();
        // 101 is the request code the tool uses when asking for fine location. The tests below
        // send their permission results back with the same code.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        // Before any answer the dual map fragment has not been added, so the lookup by tag returns
        // null.
        assertNull(dualMap());
        // The result is delivered by hand because Robolectric shows no system permission dialog.
        main.onRequestPermissionsResult(101, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedLocationOpensTheDualMap() {
        // With granted false, openTool leaves the permission ungranted, so the activity stops at
        // its request just as in the splash test.
        main = openTool(false);
        // The permission is granted in the shadow first, because code checking the permission
        // after the callback would otherwise still see it denied.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(101, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
        assertNotNull(dualMap());
    }

    @Test
    public void panoramaFollowsTheMapCentreUnderTheDateLabel() {
        start();
        // The map centre is the midpoint of the visible bounds. The panorama is expected at
        // exactly that point, to within 1e-9 degrees.
        LatLng centre = map().getProjection().getVisibleRegion().latLngBounds.getCenter();
        LatLng panorama = panoramaPosition();
        assertEquals(centre.latitude, panorama.latitude, 1e-9);
        assertEquals(centre.longitude, panorama.longitude, 1e-9);
        assertEquals(View.GONE, view(R.id.dualMapProgressBar).getVisibility());
        // The version label must read "Street View - " followed by a capitalised month name and a
        // four-digit year starting with 20. The text is passed as the assertion message so a
        // failure shows it.
        assertTrue(text(R.id.dualMapStreetViewVersion), text(R.id.dualMapStreetViewVersion).matches("Street View - [A-Z][a-z]+ 20\\d\\d"));

        // Zooming out changes the camera, and the panorama must follow to the new centre as well.
        tap(R.id.dualMapZoomOutLyt);
        LatLng moved = map().getProjection().getVisibleRegion().latLngBounds.getCenter();
        assertEquals(moved.latitude, panoramaPosition().latitude, 1e-9);
    }

    @Test
    public void dividerDragResizesTheHalvesWithinTheirBand() {
        start();
        // The top half's layout height is read after each drag, because the divider works by
        // setting that height to the touch's y position.
        View top = view(R.id.dualMapTopHalfLyt);
        // The screen is 1280 px high: the divider may go between 358 and 921 px.
        drag(view(R.id.dualMapDivider), 800);
        // 800 lies inside the 358–921 band, so the top half takes exactly that height.
        assertEquals(800, top.getLayoutParams().height);
        // 1000 is below the band's lower edge at 921, so the height stays at the 800 set by the
        // previous drag.
        drag(view(R.id.dualMapDivider), 1000);
        assertEquals(800, top.getLayoutParams().height);
        // 300 is above the band's upper edge at 358, and is also ignored.
        drag(view(R.id.dualMapDivider), 300);
        assertEquals(800, top.getLayoutParams().height);
    }

    @Test
    public void directionArrowAddsPanoramaAndMapBearingsAndCompassTurns() {
        // Both sensors are registered before start(), so the activity finds them when it
        // subscribes to compass readings.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        start();

        // A drag across half the panorama turns it by 90°.
        StreetViewPanoramaView panorama = (StreetViewPanoramaView) view(R.id.dualMapStreetView);
        // The drag runs from three quarters to one quarter of the view's width, which is half the
        // width. The arrow's rotation is expected at 90° within 0.5°.
        int width = panorama.getWidth();
        long now = SystemClock.uptimeMillis();
        panorama.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.75f, 50, 0));
        panorama.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width * 0.25f, 50, 0));
        assertEquals(90f, toDegrees(view(R.id.dualMapDirectionImg).getAnimation()), 0.5f);

        // Lying flat, magnetic north 45° left of the top edge: heading 45°, so the compass turns to -45°.
        for (int i = 0; i < 200; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(new float[]{-14.14f, 14.14f, -40f}).build());
        }
        // The compass is rotated opposite to the heading, so a heading of 45° shows as -45°.
        assertEquals(-45f, toDegrees(view(R.id.dualMapCompass).getAnimation()), 0.5f);
    }

    @Test
    public void mapToolsChangeLayerZoomGridAndReturnToTheFix() {
        start();
        GoogleMap map = map();
        // The starting zoom is recorded so each button's effect can be checked as an exact step of
        // 1.
        float zoom = map.getCameraPosition().zoom;

        // One tap on the layer button switches the map from its initial type to satellite.
        tap(R.id.dualMapLayerLyt);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        tap(R.id.dualMapZoomInLyt);
        // Zoom in adds exactly 1. The two zoom-outs that follow net -1 from the starting level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0f);
        tap(R.id.dualMapZoomOutLyt);
        tap(R.id.dualMapZoomOutLyt);
        assertEquals(zoom - 1, map.getCameraPosition().zoom, 0f);
        // The grid button shows both the vertical and the horizontal centre lines.
        tap(R.id.dualMapNetLyt);
        assertEquals(View.VISIBLE, view(R.id.dualMapVerLineLyt).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.dualMapHorLineLyt).getVisibility());

        // The camera is moved away from the device location so that the my-location button has to
        // move it back.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(40.1, -105.1)));
        Screens.idle();
        tap(R.id.dualMapMyLocationLyt);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        // Returning to the device location also resets the zoom to 16, whatever the zoom was
        // before.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void scaleIsAFifthOfTheMapWidthInTheChosenUnit() {
        // The three expected values describe one distance: 432 ft × 0.3048 = 131.7 m and 144 yd ×
        // 0.9144 = 131.7 m. The metric text shows 131, so the fraction is not rounded up.
        start();
        // 360 dp at zoom 16 and 40° N span 661 m: a fifth is 132 m.
        assertEquals("432 FT", text(R.id.dualMapRadiusTxt));

        // Changing the unit in the settings dialog updates the scale text on the map behind it,
        // without closing the dialog.
        Dialog settings = openSettings();
        settings.findViewById(R.id.settingsDualMapMetricLyt).performClick();
        Screens.tick(2);
        assertEquals("131 M", text(R.id.dualMapRadiusTxt));
        settings.findViewById(R.id.settingsDualMapYardsLyt).performClick();
        Screens.tick(2);
        assertEquals("144 YD", text(R.id.dualMapRadiusTxt));
    }

    @Test
    public void mapCentreAddressComesFromTheGeocoder() {
        start();
        // With no further setup, the label under the map holds the geocoder's first address line
        // for the map centre.
        assertEquals(ADDRESS, text(R.id.dualMapLocationInfo));
    }

    @Test
    public void droppedPinsAreRenamedAndDeletedFromTheirMarker() {
        start();
        // Setting a pin drops one marker at the map centre and titles it with the centre's
        // geocoded address.
        tap(R.id.dualMapSetPinLyt);
        Marker pin = onlyMarker();
        assertEquals(ADDRESS, pin.getTitle());

        // tapMarker aims a little above the marker's point because the touch has to land on the
        // pin's drawn image.
        tapMarker(pin);
        Dialog actions = ShadowDialog.getLatestDialog();
        // While the marker's action dialog is showing, the main bottom buttons are hidden. The
        // delete step below checks that they come back.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainBottomBtnLyt).getVisibility());
        actions.findViewById(R.id.markerClickDlgRenameBtn).performClick();
        // The rename dialog opens on top of the actions dialog, so the latest dialog is the one
        // with the edit text.
        type(ShadowDialog.getLatestDialog(), R.id.renameMarkerDlgEditText, "Trailhead");
        ShadowDialog.getLatestDialog().findViewById(R.id.renameMarkerDlgSaveLyt).performClick();
        Screens.idle();
        assertEquals("Trailhead", pin.getTitle());

        // The actions dialog object is still held, so its delete button can be clicked after the
        // rename dialog has closed.
        actions.findViewById(R.id.markerClickDlgDeleteBtn).performClick();
        Screens.idle();
        // After the delete, the map's marker list is empty.
        assertTrue(markers().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainBottomBtnLyt).getVisibility());
    }

    @Test
    public void locationInfoShowsWeatherAltitudeAndCoordinatesAndSavesToTheLibrary() {
        start();
        tap(R.id.dualMapSetPinLyt);
        Dialog info = openLocationInfo();
        // Weather and altitude come from separate requests that may finish in either order, so the
        // wait lasts until both are shown.
        Screens.tickUntil(() -> info.findViewById(R.id.crossPointInfoWeatherLyt).getVisibility() == View.VISIBLE
                && Screens.text(info, R.id.crossPointInfoAltitudeTxt).length() > 0);

        assertEquals(ADDRESS, Screens.text(info, R.id.crossPointInfoAddress));
        // The current temperature recorded for Boulder (16.9 °C) is 62.4 °F and shows as 62. The
        // low of 10.3 °C is 50.5 °F and the high of 22.0 °C is 71.6 °F, shown as 50° and 71°.
        assertEquals("62", Screens.text(info, R.id.crossPointInfoCurrentTmp));
        assertEquals("50°", Screens.text(info, R.id.crossPointInfoLowTmp));
        assertEquals("71°", Screens.text(info, R.id.crossPointInfoHighTmp));
        // 3.1 m/s is 6.9 mph, shown as 6. 10 km of visibility is 6.21 miles, shown as 6.2. 1017
        // hPa is 30.03 inHg, shown as 30.0.
        assertEquals("6 mph", Screens.text(info, R.id.crossPointInfoWind));
        assertEquals("6.2 mil", Screens.text(info, R.id.crossPointInfoVisibility));
        assertEquals("30.0 inch hg", Screens.text(info, R.id.crossPointInfoPressureTxt));
        // Sunrise and sunset are only matched by shape, because they depend on the day the test
        // runs. Boulder's hours keep sunrise single-digit AM and sunset single-digit PM.
        assertTrue(Screens.text(info, R.id.crossPointInfoSunRiseTxt).matches("\\d:\\d\\d AM"));
        assertTrue(Screens.text(info, R.id.crossPointInfoSunSetTxt).matches("\\d:\\d\\d PM"));
        // The elevation stand-in's grid gives 1988.9 m here.
        assertEquals("6525.1 FT", Screens.text(info, R.id.crossPointInfoAltitudeTxt));
        // Only the prefix is checked, so the number of decimals shown can change without breaking
        // the assertion.
        assertTrue(Screens.text(info, R.id.crossPointInfoDecDegsTxt).startsWith("40.01"));
        assertTrue(Screens.text(info, R.id.crossPointInfoLocalTimeTxt).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The two spaces and the singular "Pin" are part of the expected text. With zero pins the
        // label turns plural.
        assertEquals("1  Dropped Pin", Screens.text(info, R.id.crossPointInfoPinsCount));

        info.findViewById(R.id.crossPointInfoSaveLyt).performClick();
        // Saving the cross-point moves the dropped pins into the library: the count drops to zero,
        // the map loses its marker, and the stored JSON gains the address and coordinates.
        Screens.tick(3);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("0  Dropped Pins", Screens.text(info, R.id.crossPointInfoPinsCount));
        assertTrue(markers().isEmpty());
        String saved = prefs().getString("set_pin_shown", "");
        // The check is on substrings of the stored JSON, so neither field order nor extra fields
        // affect it.
        assertTrue(saved, saved.contains("\"address\":\"" + ADDRESS + "\"") && saved.contains("\"lat\":"));

        // The right tab switches the same dialog to the device's own location.
        info.findViewById(R.id.locationInfoRightTabLyt).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.locationInfoMyLocationLyt).getVisibility());
        // Your location's altitude is the fix's own: 1655 m.
        assertEquals("5429.7 FT", Screens.text(info, R.id.yourLocationInfoAltitudeTxt));
    }

    /**
     * Unlike the cross-point save above, saving the device location must leave the dropped pin on
     * the map.
     */
    @Test
    public void savingYourLocationLeavesTheDroppedPinsOnTheMap() {
        start();
        tap(R.id.dualMapSetPinLyt);
        Dialog info = openLocationInfo();
        info.findViewById(R.id.locationInfoRightTabLyt).performClick();
        // The address on this tab is filled in after the switch, so the wait lasts until it is
        // non-empty.
        Screens.tickUntil(() -> Screens.text(info, R.id.yourLocationInfoAddress).length() > 0);
        info.findViewById(R.id.yourLocationInfoSaveLyt).performClick();
        // The wait lasts until the toast appears, because the save finishes asynchronously.
        Screens.tickUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ADDRESS, onlyMarker().getTitle());
    }

    @Test
    public void locationInfoSharesTheCrossPointText() {
        start();
        Dialog info = openLocationInfo();
        Screens.tickUntil(() -> Screens.text(info, R.id.crossPointInfoAddress).length() > 0);
        info.findViewById(R.id.crossPointInfoShareLyt).performClick();

        // Sharing goes through a chooser, so the actual send intent sits in its EXTRA_INTENT.
        Intent chooser = Screens.nextStartedAfterTicks(main);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // "13 N 4769" is the start of the UTM position, zone 13 north and an easting of 476915.2
        // m. Longitude -105.27 lies in zone 13, which runs from 108° W to 102° W.
        assertTrue(text, text.startsWith(ADDRESS + "\n\nLocation 13 N 4769"));
        assertTrue(text, text.contains("https://google.com/maps/place/40.01"));
    }

    @Test
    public void weatherFailureShowsRetryWhichAsksAgain() {
        // The weather URL is read from a system property. The path here gets no weather response,
        // which shows the error layout.
        System.setProperty("tacticalnavigation.weather.url", server + "no-weather/");
        start();
        Dialog info = openLocationInfo();
        Screens.tickUntil(() -> info.findViewById(R.id.crossPointInfoErrorLyt).getVisibility() == View.VISIBLE);

        // The property is pointed back at the working path before Retry. System properties outlive
        // the test, and this also makes Retry issue a new request instead of reusing the first
        // result.
        System.setProperty("tacticalnavigation.weather.url", server + "data/2.5/");
        info.findViewById(R.id.crossPointInfoRetryBtn).performClick();
        Screens.tickUntil(() -> info.findViewById(R.id.crossPointInfoWeatherLyt).getVisibility() == View.VISIBLE);
        assertEquals("62", Screens.text(info, R.id.crossPointInfoCurrentTmp));
        assertEquals(View.GONE, info.findViewById(R.id.crossPointInfoErrorLyt).getVisibility());
    }

    @Test
    public void libraryRenamesAndDeletesSavedSetsAndKeepsThem() {
        // The library is written to preferences before start(), so the tool reads it when it
        // opens.
        storeLibrary();
        start();
        Dialog library = openLibrary();
        RecyclerView list = library.findViewById(R.id.libraryRecyclerView);
        // Two stored sets give two rows, in stored order: the named "Hike" set, then the unnamed
        // one.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hike", Screens.text(list.getChildAt(0), R.id.libraryCellNameTxt));
        assertEquals("Pearl Street, Boulder", Screens.text(list.getChildAt(0), R.id.libraryCellAddressTxt));
        // A set without a name shows its date and time (M-D, 24 h by default).
        assertTrue(Screens.text(list.getChildAt(1), R.id.libraryCellNameTxt).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));

        // Edit mode turns the button label to "Done" and shows the rename and delete controls on
        // each row.
        library.findViewById(R.id.libraryEditLyt).performClick();
        Screens.tick(3);
        assertEquals("Done", Screens.text(library, R.id.libraryEditTxt));
        list.getChildAt(0).findViewById(R.id.libraryCellRenameLyt).performClick();
        Screens.tick(2);
        type(ShadowDialog.getLatestDialog(), R.id.renameLibraryDlgEditText, "Morning hike");
        ShadowDialog.getLatestDialog().findViewById(R.id.renameLibraryDlgSaveLyt).performClick();
        Screens.tick(3);
        assertEquals("Morning hike", Screens.text(list.getChildAt(0), R.id.libraryCellNameTxt));

        // Row 1 is the unnamed set with the Flagstaff Road pin. Deleting it leaves one row, and
        // its address must vanish from the stored JSON.
        list.getChildAt(1).findViewById(R.id.libraryCellDeleteLyt).performClick();
        Screens.tick(3);
        assertEquals(1, list.getAdapter().getItemCount());
        String saved = prefs().getString("set_pin_shown", "");
        assertTrue(saved, saved.contains("Morning hike") && !saved.contains("Flagstaff"));
    }

    @Test
    public void navigatingASavedSetShowsItsPinsAndPinInfo() {
        storeLibrary();
        start();
        Dialog library = openLibrary();
        RecyclerView list = library.findViewById(R.id.libraryRecyclerView);
        // Navigating a set closes the library, shows the navigated-pin bar with the set's name,
        // and puts one marker on the map for each of its two pins.
        list.getChildAt(0).findViewById(R.id.libraryCellNavigateLyt).performClick();
        Screens.tick(4);

        assertFalse(library.isShowing());
        assertEquals(View.VISIBLE, view(R.id.dualMapNavigatedPinLyt).getVisibility());
        assertEquals("Hike", text(R.id.dualMapNavigatedPinName));
        assertEquals(2, markers().size());
        // The camera target equals the latitude of the set's second pin, Chautauqua Park at
        // 40.0176.
        assertEquals(40.0176, map().getCameraPosition().target.latitude, 1e-9);

        tap(R.id.dualMapNavigatedPinInfoLyt);
        // The pin info dialog is looked up by its fragment tag, since it is not part of the
        // activity's view tree.
        Dialog pinInfo = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("nav_dropped_pin_info")).getDialog();
        Screens.tickUntil(() -> pinInfo.findViewById(R.id.droppedPinInfoWeatherLyt).getVisibility() == View.VISIBLE
                && Screens.text(pinInfo, R.id.droppedPinInfoAltitudeTxt).length() > 0);
        assertEquals(ADDRESS, Screens.text(pinInfo, R.id.droppedPinInfoAddress));
        assertEquals("62", Screens.text(pinInfo, R.id.droppedPinInfoCurrentTmp));
        // This altitude comes from the elevation lookup for the pin's own point, so it differs
        // from the device's 5429.7 ft.
        assertEquals("6658.3 FT", Screens.text(pinInfo, R.id.droppedPinInfoAltitudeTxt));
        assertTrue(Screens.text(pinInfo, R.id.droppedPinInfoDecDegsTxt).startsWith("40.0176"));
    }

    @Test
    public void aNavigatedPinIsRenamedAndDeletedInTheLibrary() {
        storeLibrary();
        start();
        openLibrary();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.libraryRecyclerView)).getChildAt(0)
                .findViewById(R.id.libraryCellNavigateLyt).performClick();
        Screens.tick(4);

        // Markers keep the order of the stored pins, so index 0 is the Pearl Street pin.
        Marker pearl = markers().get(0);
        tapMarker(pearl);
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.droppedMarkerClickDlgRenameBtn).performClick();
        type(ShadowDialog.getLatestDialog(), R.id.renameDroppedMarkerDlgEditText, "Pearl St Mall");
        ShadowDialog.getLatestDialog().findViewById(R.id.renameDroppedMarkerDlgSaveLyt).performClick();
        // The marker's title changes right after saving, and the stored set is rewritten with the
        // new name under the pin's "address" key.
        assertEquals("Pearl St Mall", pearl.getTitle());
        assertTrue(prefs().getString("set_pin_shown", "").contains("\"address\":\"Pearl St Mall\""));

        actions.findViewById(R.id.droppedMarkerClickDlgDeleteBtn).performClick();
        Screens.idle();
        // Deleting the pin removes it from both the map and the stored set. The other pin,
        // Chautauqua Park, remains in both.
        assertEquals(1, markers().size());
        String saved = prefs().getString("set_pin_shown", "");
        assertFalse(saved, saved.contains("Pearl St Mall"));
        assertTrue(saved, saved.contains("Chautauqua Park"));
    }

    @Test
    public void smsCarriesAddressUtmTimeAltitudeAndMapLink() {
        start();
        // The SMS is sent with ACTION_SENDTO and "smsto:" with no recipient, so the user picks
        // one.
        tap(R.id.dualMapSMSLyt);

        Intent sms = Screens.nextStartedAfterTicks(main);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The UTM easting 476915.2 is the same value the GPS info screen shows. The altitude line
        // reads 1655 m as 5429.79 ft, kept to one decimal.
        assertTrue(body, body.startsWith(ADDRESS + "\n\nLocation: 13 N 476915.2"));
        assertTrue(body, body.contains("Altitude: 5429.7 ft\n"));
        // (?s) lets .* cross the body's newlines. The GMT and local times are separated by two
        // spaces and only matched by shape.
        assertTrue(body, body.matches("(?s).*Time: GMT \\d\\d:\\d\\d:\\d\\d  Local \\d\\d:\\d\\d:\\d\\d\n.*"));
        // The link uses the coordinates as given to the simulated location, with no rounding.
        assertTrue(body, body.endsWith("Google maps link:\nhttps://google.com/maps/place/40.015,-105.2705"));
    }

    @Test
    public void gpsInfoShowsTheFixInSevenFormatsWithWeather() {
        start();
        tap(R.id.mainGpsInfoBtn);
        // A second location is sent after the screen opens, so its listeners receive a reading
        // with a new timestamp.
        fix(LAT, LNG, 1655);
        Screens.tickUntil(() -> view(R.id.gpsInfoWeatherLyt).getVisibility() == View.VISIBLE);

        // Degrees in four more forms: 0.015° = 0.9' = 54.000'', and 0.2705° = 16.23' = 16'
        // 13.800''. Decimal minutes pack degrees and minutes as 4000.9000 (40° 00.9'). The packed
        // DMS form is 400054.000 (40° 00' 54.000'').
        assertEquals("40.015000°    -105.270500°", text(R.id.gpsInfodecDegs));
        assertEquals("40.015000N    105.270500W", text(R.id.gpsInfodecDegsMicro));
        assertEquals("40°0'54.000''N    105°16'13.800''W", text(R.id.gpsInfoDegMinSecs));
        assertEquals("4000.9000N    10516.2300W", text(R.id.gpsInfoDecMins));
        assertEquals("400054.000N    1051613.800W", text(R.id.gpsInfoDecMinsSecs));
        assertTrue(text(R.id.gpsInfoUtm).startsWith("13 N 476915.2"));
        // Grid zone 13T, where T is the band covering 40–48° N, then the 100 km square DE. The
        // last five digits of the easting (476915) follow, then the northing digits.
        assertEquals("13TDE 76915 29457", text(R.id.gpsInfoMgrs));
        // 5 m of accuracy is 16.4042 ft. 2 m/s is 4.47 mph, shown as 4.4, and the metric switch
        // below shows 2 × 3.6 = 7.2 KPH.
        assertEquals("16.4042 FT", text(R.id.gpsInfoAccuracyTxt));
        assertEquals("5429.7", text(R.id.gpsInfoAltitudeTxt));
        assertEquals("4.4", text(R.id.gpsInfoSpeedTxt));
        assertEquals("MPH", text(R.id.gpsInfoSpeedUnitTxt));
        assertEquals("62", text(R.id.gpsInfoCurrentTmp));
        assertEquals("6.2 mil", text(R.id.gpsInfoVisibility));
        assertTrue(text(R.id.gpsInfoDateTxt).matches("[A-Z][a-z]+day \\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(text(R.id.gpsInfoGmtTxt).matches("GMT \\d\\d:\\d\\d:\\d\\d"));

        tap(R.id.gpsInfoSettingsLyt);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.settingsGPSInfoMetricLyt).performClick();
        Screens.tick(2);
        // Switching the GPS info screen to metric shows 1655.0 m, 16 °C (from 16.9) and "10 km".
        assertEquals("1655.0", text(R.id.gpsInfoAltitudeTxt));
        assertEquals("7.2", text(R.id.gpsInfoSpeedTxt));
        assertEquals("KPH", text(R.id.gpsInfoSpeedUnitTxt));
        assertEquals("16", text(R.id.gpsInfoCurrentTmp));
        assertEquals("10 km", text(R.id.gpsInfoVisibility));
    }

    @Test
    public void settingsAreStoredAndTellAFriendSharesTheStoreLink() {
        start();
        Dialog settings = openSettings();
        // Each choice is stored at once on click: the assertions read preferences without closing
        // the dialog.
        settings.findViewById(R.id.settingsDualMapDateDayMonthLyt).performClick();
        settings.findViewById(R.id.settingsDualMapTime12HourLyt).performClick();
        settings.findViewById(R.id.settingsDualMapMetricLyt).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsDualMapDateDayMonthChecked).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.settingsDualMapTime24HourChecked).getVisibility());
        // The 12-hour option's label shows the current time in that format, one or two hour digits
        // followed by AM or PM.
        assertTrue(Screens.text(settings, R.id.settingsDualMapTime12HourTxt).matches("\\d{1,2}:\\d\\d [AP]M"));

        SharedPreferences prefs = prefs();
        // The stored values are the localized strings themselves, so changing those strings
        // changes what is kept in existing users' preferences.
        assertEquals(main.getString(R.string.street_view_dayMonthDate), prefs.getString("date_format_shown", null));
        assertEquals(main.getString(R.string.street_view_hour12Time), prefs.getString("time_format_shown", null));
        assertEquals(main.getString(R.string.street_view_metric), prefs.getString("unit_shown", null));

        settings.findViewById(R.id.settingsDualMapTellFriendLyt).performClick();
        Intent chooser = Screens.nextStartedAfterTicks(main);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text ends with the Play Store details link for this app's package name.
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }

    // ---- rules the jobs rest on

    @Test
    public void noPinWithoutAnAddress() {
        // An empty geocoder answer means the map centre has no address.
        AnsweringGeocoder.answer = Collections.emptyList();
        start();
        tap(R.id.dualMapSetPinLyt);
        Screens.tick(2);
        assertEquals("Your address is not determined.", ShadowToast.getTextOfLatestToast());
        // Without an address the pin is refused with a toast, and no marker is added.
        assertTrue(markers().isEmpty());
    }

    @Test
    public void offlineAddressSaysNoConnection() {
        start();
        // Clearing the active network makes the app see no connection. The zoom that follows moves
        // the camera, which asks for the centre's address again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.dualMapZoomInLyt);
        Screens.tick(3);
        assertEquals("No connection", text(R.id.dualMapLocationInfo));
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        start();
        // The first press only warns. After 2100 ms, past the 2 s window, the next press warns
        // again instead of exiting. A third press within the window finishes the activity.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingANavigatedSetBringsBackTheMapControls() {
        storeLibrary();
        start();
        openLibrary();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.libraryRecyclerView)).getChildAt(0)
                .findViewById(R.id.libraryCellNavigateLyt).performClick();
        Screens.tick(4);
        // The back button of the navigated bar reopens the library, and its exit button leaves the
        // set.
        tap(R.id.dualMapNavigatedBackLyt);
        ShadowDialog.getLatestDialog().findViewById(R.id.libraryExitLyt).performClick();
        Screens.idle();

        assertEquals(View.INVISIBLE, view(R.id.dualMapNavigatedPinLyt).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.dualMapSetPinLyt).getVisibility());
        // Leaving the set removes its markers and brings back the pin button.
        assertTrue(markers().isEmpty());
        // A new pin's marker offers the dropped-pin actions again.
        tap(R.id.dualMapSetPinLyt);
        tapMarker(onlyMarker());
        // The dropped-pin marker dialog (markerClickDlg) is expected, not the dialog for navigated
        // pins (droppedMarkerClickDlg).
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.markerClickDlgRenameBtn));
    }

    // ---- helpers

    /** Starts the tool from its splash with a GPS fix at hand. */
    private void start() {
        // The location is simulated before the activity exists, so the tool has a last known
        // location when it asks for one.
        fix(LAT, LNG, 1655);
        main = openTool(true);
        // Ticks the clock forward 4 times, passing 4 to Screens.tick, so the screen's delayed
        // start-up steps have run before a test inspects it.
        Screens.tick(4);
    }

    /**
     * Mirrors the splash test, with the permission optionally granted in advance so the activity
     * can go straight to the dual map.
     */
    private StreetViewPrepareActivity openTool(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        StreetViewSplashActivity splash = Robolectric.buildActivity(StreetViewSplashActivity.class).setup().get();
        // 1500 ms covers the splash delay, which the splash test shows lies between 1400 and 1500
        // ms.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        StreetViewPrepareActivity activity = Robolectric.buildActivity(StreetViewPrepareActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        Screens.idle();
        return activity;
    }

    private void storeLibrary() {
        // A fixed epoch time in milliseconds, stored as each set's "date". The library shows it
        // formatted for the unnamed set.
        long june = 1718971509000L;
        // The JSON holds two sets. "Hike" has two pins (Pearl Street, Chautauqua Park). An unnamed
        // set has one pin on Flagstaff Road. commit() writes synchronously, so the data is on disk
        // before the activity opens.
        app.getSharedPreferences(app.getString(R.string.street_view_preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("set_pin_shown", "[{\"name\":\"Hike\",\"address\":\"Pearl Street, Boulder\",\"date\":" + june + ",\"dropPins\":["
                        + "{\"lat\":40.0182,\"lng\":-105.2781,\"address\":\"Pearl Street\"},"
                        + "{\"lat\":40.0176,\"lng\":-105.2797,\"address\":\"Chautauqua Park\"}]},"
                        + "{\"address\":\"Flagstaff Road\",\"date\":" + june + ",\"dropPins\":["
                        + "{\"lat\":40.0021,\"lng\":-105.2958,\"address\":\"Chautauqua\"}]}]")
                .commit();
    }

    private SharedPreferences prefs() {
        // The file name comes from the same string resource the app uses, so tests read the app's
        // actual preferences.
        return app.getSharedPreferences(app.getString(R.string.street_view_preference_file_key), Context.MODE_PRIVATE);
    }

    /** A GPS fix 10 s after the previous one, 5 m accurate, moving at 2 m/s. */
    private void fix(double lat, double lng, double altitude) {
        // Each call advances the elapsed-realtime stamp by 10 s, so every location is newer than
        // the one before.
        fixSeconds += 10;
        Location fix = Locations.fix(lat, lng);
        fix.setAltitude(altitude);
        fix.setAccuracy(5f);
        fix.setSpeed(2f);
        fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(fixSeconds));
        // The shadow location manager delivers the reading to registered listeners and records it
        // as the last known location.
        shadowOf(locationManager).simulateLocation(fix);
        Screens.idle();
    }

    private Fragment dualMap() {
        // Returns null until location permission has been granted, as the first two tests rely on.
        return main.getSupportFragmentManager().findFragmentByTag("nav_dual_map");
    }

    private GoogleMap map() {
        return Screens.map((MapView) view(R.id.dualMapMap));
    }

    private LatLng panoramaPosition() {
        // Reads the panorama and its location through private fields by name. Renaming either
        // field breaks this helper, and it returns the panorama's position without any projection.
        StreetViewPanorama panorama = ReflectionHelpers.getField(dualMap(), "streetViewPanorama");
        return ((com.google.android.gms.maps.model.StreetViewPanoramaLocation) ReflectionHelpers.getField(panorama, "location")).position;
    }

    private List<Marker> markers() {
        // The list is read from the map's private "markers" field in insertion order. The
        // navigated-pin tests index it on that basis.
        return ReflectionHelpers.getField(map(), "markers");
    }

    private Marker onlyMarker() {
        // Fails unless exactly one marker exists, so a duplicate drop or a missing one is caught
        // before its title is read.
        assertEquals(1, markers().size());
        return markers().get(0);
    }

    /** Taps the map view just above the marker's point, on its pin. */
    private void tapMarker(Marker marker) {
        View view = view(R.id.dualMapMap);
        LatLngBounds bounds = map().getProjection().getVisibleRegion().latLngBounds;
        LatLng p = marker.getPosition();
        // Interpolates linearly within the visible bounds. A marker at the centre maps to
        // (width/2, height/2), and the y is then lifted by 5 px onto the pin.
        float x = (float) ((p.longitude - bounds.southwest.longitude) / (bounds.northeast.longitude - bounds.southwest.longitude) * view.getWidth());
        float y = (float) ((bounds.northeast.latitude - p.latitude) / (bounds.northeast.latitude - bounds.southwest.latitude) * view.getHeight()) - 5;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, which keeps the gesture a tap rather than a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle();
    }

    private void drag(View divider, float rawY) {
        long now = SystemClock.uptimeMillis();
        // Only a move event is sent, with y set to the target position. The divider sets the top
        // half's height from a move alone; x is arbitrary.
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, rawY, 0);
        divider.dispatchTouchEvent(move);
        Screens.idle();
    }

    private static float toDegrees(Animation animation) {
        // Reads RotateAnimation's private target angle, so the view's animation must be a
        // RotateAnimation or the cast fails.
        return ReflectionHelpers.getField(animation, "mToDegrees");
    }

    private Dialog openLocationInfo() {
        tap(R.id.dualMapLocationInfoLyt);
        // The dialog belongs to a DialogFragment found by its tag, which is why the helper does
        // not use the activity's views.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("nav_location_info")).getDialog();
    }

    private Dialog openSettings() {
        tap(R.id.dualMapSettingsLyt);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("nav_settings_dual_map")).getDialog();
    }

    private Dialog openLibrary() {
        tap(R.id.dualMapLibraryLyt);
        // The library needs extra ticks before its fragment is found by tag and its list is laid
        // out.
        Screens.tick(2);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("nav_library")).getDialog();
    }

    private View view(int id) {
        // Searches only the activity's window; views inside dialogs need dialog.findViewById
        // instead.
        return main.findViewById(id);
    }

    private String text(int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets the text directly with no key events, which is enough for dialogs that read the field
     * when Save is clicked.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        View view = view(id);
        // A missing view fails here with an assertion, not with a NullPointerException on the
        // click.
        assertNotNull(view);
        view.performClick();
        // Idles after each click so its posted work is done before the next step.
        Screens.idle();
    }
}
