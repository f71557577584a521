/*
 * Drives the direction-compass tool end to end under Robolectric on a fixed 360×640 dp screen.
 * Each test starts at the splash screen, follows the activity it launches, and feeds fake
 * accelerometer and magnetometer pairs, taps, clicks and GNSS reports into it. It then checks the
 * texts shown, the bubble's translation, the saved preferences and the stored PinInfo rows. The
 * helpers start, next and tap idle the main looper after each step, so posted work has run before
 * the next assertion. The last tests check single rules and the coordinate converter on its own.
 */
package com.normerex.tacticalnavigation.direction_compass;

import static com.normerex.tacticalnavigation.Locations.fix;
import static com.normerex.tacticalnavigation.Screens.idle;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.touch;
import static com.normerex.tacticalnavigation.Sensors.readings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.normerex.tacticalnavigation.Locations.AnsweringGeocoder;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.Screens;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;
import com.normerex.tacticalnavigation.direction_compass.utils.CoordinateConverter;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;
import com.normerex.tacticalnavigation.direction_compass.utils.GridViewLocation;
import com.normerex.tacticalnavigation.direction_compass.utils.UnitConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The fixed screen qualifiers make pixel-based checks, such as the cord width and the 200 px tap
 * on the map, come out the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DirectionCompassTest {
    /**
     * The application context is used to grant permissions, reach the location and sensor
     * services, and read the "Direction Compass" preferences the tool writes.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    private DirectionCompassAppManager manager;
    /**
     * Holds the controller of the main screen from the last start(), so tests can pause and resume
     * it to make the tool save or reload its settings.
     */
    private ActivityController<? extends Activity> mainController;

    @Before
    public void setUp() {
        // Granted before any activity starts, so the tool reads the GPS fix instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is 48.5 N, 2.25 E. The expected declination, the UTM text and the pin fallback
        // "48.500000°  2.250000°" all come from it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.5, 2.25));
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // New shadow sensors are made for each test. The sensor-list test expects the
        // magnetometer, added second, in the second row.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(accelerometer).setName("Accelerometer");
        shadowOf(magnetometer).setName("Magnetometer");
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        // The manager is one per process: what a run leaves behind besides the settings goes.
        manager = DirectionCompassAppManager.getInstance();
        manager.currentLocation = null;
        manager.targetLocation = null;
        manager.geomagneticField = null;
        // Zoom 16 is the starting point of the map test, where one zoom-in must give 17.
        manager.currentZoom = 16;
        manager.isMapCentered = false;
        manager.mapType = GoogleMap.MAP_TYPE_NORMAL;
    }

    /** Starts the tool from its entry and waits out the splash. */
    private DirectionCompassMainActivity start() {
        // setup() runs create, start, resume and visible. The 1600 ms idle lets the splash's
        // delayed hand-over run, so the splash is finishing when its next intent is read.
        DirectionCompassSplashActivity splash = Robolectric.buildActivity(DirectionCompassSplashActivity.class).setup().get();
        idle(1600);
        assertTrue(splash.isFinishing());
        mainController = next(splash);
        return (DirectionCompassMainActivity) mainController.get();
    }

    /** Starts the activity that the given one asked for. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> next(Activity from) {
        // Takes the intent the given activity started. Its component names the screen to build.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is resolved from the intent's component name, so one helper opens any
            // screen. Passing the intent to buildActivity lets extras reach the new activity.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // The 400 ms idle lets work posted during setup finish before the caller asserts.
            idle(400);
            return controller;
        } catch (ClassNotFoundException e) {
            // An unknown class name becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    private void sendSensors(float[] gravity, float[] field, int times) {
        readings(sensorManager, accelerometer, magnetometer, gravity, field, times);
    }

    /** Device lying flat with its top towards the given magnetic heading (field 22 µT north, 42 µT down). */
    private void face(double heading) {
        // Worked case: with heading 90 the field is (-22, ~0, -42), so north lies to the device's
        // left and its top faces east. Gravity (0, 0, 9.81) means the screen faces up. Thirty
        // pairs are sent.
        double h = Math.toRadians(heading);
        sendSensors(new float[]{0f, 0f, 9.81f}, new float[]{(float) (-22 * Math.sin(h)), (float) (22 * Math.cos(h)), -42f}, 30);
    }

    private static void tap(View view, float x, float y) {
        touch(view, x, y);
        // The 300 ms idle lets the click's effects, such as the target and camera moves, settle.
        idle(300);
    }

    /** The first view, depth first, of the given class or showing the given text. */
    private static View find(View view, Object classOrText) {
        // A Class matches by instance; anything else matches a TextView whose text equals it
        // exactly. The walk is pre-order, returns the first hit and gives null if nothing matches.
        if (classOrText instanceof Class ? ((Class<?>) classOrText).isInstance(view)
                : view instanceof TextView && classOrText.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), classOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String heading(float azimuth) {
        // The cast truncates: an azimuth of 91.6 gives "91°" followed by the symbol headingSymbol
        // returns for 91.
        return (int) azimuth + "°" + UnitConverter.headingSymbol((int) azimuth);
    }

    @Test
    public void compassShowsTrueOrMagneticHeadingAndTheBubbleLevel() {
        DirectionCompassMainActivity main = start();
        // The declination is taken for the same fix, at sea level and at the current time. The
        // true heading expected is then 90 plus it, for example 91.4, which shows as "91°…".
        float declination = new GeomagneticField(48.5f, 2.25f, 0f, System.currentTimeMillis()).getDeclination();
        face(90);
        assertEquals(heading(90 + declination), text(main, R.id.txtAzimuth));

        // Magnetic mode is chosen in settings, and that screen is then destroyed. The main screen
        // must apply the new mode to the next readings.
        main.findViewById(R.id.btnSettings).performClick();
        ActivityController<? extends Activity> settings = next(main);
        settings.get().findViewById(R.id.btnMagnetic).performClick();
        settings.pause().stop().destroy();
        face(90);
        // In magnetic mode the raw 90° is shown with no declination added.
        assertEquals("90° E", text(main, R.id.txtAzimuth));

        // Tilted to the right, the bubble moves right by a twentieth of the cord per m/s².
        View bubble = main.findViewById(R.id.imgLeveler);
        int cord = main.findViewById(R.id.layLeveler).getWidth();
        // Gravity of 2 m/s² on x moves the bubble by 2 × cord / 20, a tenth of the cord. The angle
        // atan(2 / 9.6) ≈ 11.8° shows as "X -11.x°". The 400 pairs let the bubble reach its end
        // position.
        sendSensors(new float[]{2f, 0f, 9.6f}, new float[]{0f, 22f, -42f}, 400);
        assertEquals(2f * cord / 20, bubble.getTranslationX(), 0.5);
        assertEquals(0f, bubble.getTranslationY(), 0.01);
        assertTrue(text(main, R.id.txtXY).matches("X -11\\.\\d°\nY -?0\\.0°"));

        // ZERO takes this tilt as level.
        main.findViewById(R.id.btnZero).performClick();
        idle(200);
        // After ZERO, one further pair of the same tilt must already read as level on both axes.
        sendSensors(new float[]{2f, 0f, 9.6f}, new float[]{0f, 22f, -42f}, 1);
        assertEquals(0f, bubble.getTranslationX(), 0.5);
        assertTrue(text(main, R.id.txtXY).matches("X -?0\\.0°\nY -?0\\.0°"));
    }

    @Test
    public void mapShowsTargetHeadingAndSatellitesWithGridHelpers() {
        DirectionCompassMainActivity main = start();
        GridView grid = main.findViewById(R.id.gridView);
        GridViewLocation mapGrid = main.findViewById(R.id.gridViewLocation);
        // The grid starts by showing everything, not only the target.
        assertFalse(grid.getShowOnlyTarget());

        // One click on btnGrid switches both grid views, the compass one and the map one, to
        // target-only.
        main.findViewById(R.id.btnGrid).performClick();
        assertTrue(grid.getShowOnlyTarget());
        assertTrue(mapGrid.getShowOnlyTarget());
        // btnCompass swaps the compass layout for the map layout.
        main.findViewById(R.id.btnCompass).performClick();
        idle(300);
        assertEquals(View.GONE, main.findViewById(R.id.layCompass).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layMap).getVisibility());

        // The target is the map centre; a tap north of it moves the target there.
        assertEquals("TARGET 0 m  0°", text(main, R.id.txtTarget));
        // The MapView is the first child of the mapMain container.
        MapView map = (MapView) ((ViewGroup) main.findViewById(R.id.mapMain)).getChildAt(0);
        // The tap lands 200 px above the centre. With north up this gives a positive distance at
        // 0°. The assertion message shows the actual text if it fails.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 200);
        assertTrue(text(main, R.id.txtTarget), text(main, R.id.txtTarget).matches("TARGET [1-9]\\d* m  0°"));
        // My-location puts the target back on the device's own position, so the distance returns
        // to 0 m.
        main.findViewById(R.id.btnMyLocation).performClick();
        idle(300);
        assertEquals("TARGET 0 m  0°", text(main, R.id.txtTarget));
        main.findViewById(R.id.btnZoomIn).performClick();
        main.findViewById(R.id.btnMapType).performClick();
        idle(300);
        // One zoom-in takes the zoom from the 16 set in setUp to 17. The map-type click moves from
        // normal to satellite.
        assertEquals(17, manager.currentZoom, 0.01);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, manager.mapType);

        face(180);
        // The map heading uses the declination in manager.geomagneticField. It is null after
        // setUp, so the tool must have filled it once the fix arrived.
        assertEquals(heading(180 + manager.geomagneticField.getDeclination()), text(main, R.id.txtHeading));

        // addSatellite takes constellation, svid, C/N0, elevation, azimuth, then the ephemeris,
        // almanac and used-in-fix flags. Only the first satellite is used in the fix, which gives
        // "SAT 1/2".
        shadowOf(locationManager).sendGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 9, 12, 10, 300, false, true, false, false, 0, false, 0)
                .build());
        idle(100);
        assertEquals("SAT 1/2", text(main, R.id.txtSatellites));

        // Both choices are kept for the next start.
        mainController.pause();
        // The defaults are true, the opposite of the expected values, so a key that was never
        // written fails the check.
        SharedPreferences prefs = app.getSharedPreferences("Direction Compass", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("showGrid", true));
        assertFalse(prefs.getBoolean("showCompass", true));
    }

    @Test
    public void settingsAreSavedWhenLeft() {
        DirectionCompassMainActivity main = start();
        main.findViewById(R.id.btnSettings).performClick();
        ActivityController<? extends Activity> controller = next(main);
        Activity settings = controller.get();
        // The date-format label is a Spanned whose CustomTypefaceSpan covers exactly the sample
        // "MM.DD.YYYY".
        TextView dateFormat = settings.findViewById(R.id.btnDateFormat1);
        Spanned label = (Spanned) dateFormat.getText();
        CustomTypefaceSpan span = label.getSpans(0, label.length(), CustomTypefaceSpan.class)[0];
        assertEquals("MM.DD.YYYY", label.subSequence(label.getSpanStart(span), label.getSpanEnd(span)).toString());

        // Each option is clicked once: imperial units, magnetic north, the second date format,
        // 12-hour time, and the keep-screen-on switch.
        for (int id : new int[]{R.id.btnImperial, R.id.btnMagnetic, R.id.btnDateFormat2, R.id.btnTimeFormat12, R.id.btnKeepScreenOn}) {
            settings.findViewById(id).performClick();
        }
        // Metric and imperial are exclusive, so selecting one clears the other.
        assertTrue(settings.findViewById(R.id.btnImperial).isSelected());
        assertFalse(settings.findViewById(R.id.btnMetric).isSelected());
        // After the keep-screen-on click the settings window no longer carries
        // FLAG_KEEP_SCREEN_ON. The preference below is false to match.
        assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pausing the settings screen writes its choices to the preferences.
        controller.pause();

        SharedPreferences prefs = app.getSharedPreferences("Direction Compass", Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value. Index 1 is the second date format
        // and the 12-hour time format.
        assertFalse(prefs.getBoolean("isMetric", true));
        assertFalse(prefs.getBoolean("isTrueNorth", true));
        assertEquals(1, prefs.getInt("dateFormatType", 0));
        assertEquals(1, prefs.getInt("timeFormatType", 0));
        assertFalse(prefs.getBoolean("keepScreenOn", true));
    }

    @Test
    public void coordinateFormatChosenIsStoredAndShown() {
        DirectionCompassMainActivity main = start();
        main.findViewById(R.id.btnSettings).performClick();
        ActivityController<? extends Activity> settings = next(main);
        settings.get().findViewById(R.id.btnSelectedCoordinates).performClick();
        ActivityController<? extends Activity> chooser = next(settings.get());
        RecyclerView rows = chooser.get().findViewById(R.id.recView);
        // There are seven coordinate formats, and row 5 shows a UTM sample.
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("15S 303704E  4314710N", ((TextView) rows.getChildAt(5).findViewById(R.id.txtCoord)).getText().toString());

        // A click on row 5 moves the selection dot off row 0, the stored default, and writes
        // cordType 5 at once.
        rows.getChildAt(5).performClick();
        idle(100);
        assertTrue(rows.getChildAt(5).findViewById(R.id.imgDot).isSelected());
        assertFalse(rows.getChildAt(0).findViewById(R.id.imgDot).isSelected());
        assertEquals(5, app.getSharedPreferences("Direction Compass", Context.MODE_PRIVATE).getInt("cordType", 0));

        chooser.pause().stop().destroy();
        // When settings resumes after the chooser closes, it must show the name of the new format.
        settings.resume();
        assertEquals("UTM", text(settings.get(), R.id.btnSelectedCoordinates));
        settings.pause().stop().destroy();
        // Pausing and resuming main makes it reload the format. It then shows the UTM text for the
        // setUp fix.
        mainController.pause().resume();
        assertEquals(CoordinateConverter.utmFromLatLon(48.5, 2.25), text(main, R.id.txtCoord));
    }

    @Test
    public void sensorListShowsEachSensorWithItsAccuracy() {
        DirectionCompassMainActivity main = start();
        main.findViewById(R.id.btnSettings).performClick();
        ActivityController<? extends Activity> settings = next(main);
        // The SENSORS entry is found by its text.
        find(settings.get().getWindow().getDecorView(), "SENSORS").performClick();
        DirectionCompassSensorsActivity sensors = (DirectionCompassSensorsActivity) next(settings.get()).get();
        RecyclerView rows = sensors.findViewById(R.id.recView);
        // There is one row per registered sensor, two in all.
        assertEquals(2, rows.getChildCount());
        TextView accuracy = rows.getChildAt(1).findViewById(R.id.txtAccuracy);
        // No report yet: a blank in red.
        assertEquals("", accuracy.getText().toString());
        assertEquals(Color.parseColor("#FF0000"), accuracy.getCurrentTextColor());

        // The listener callback is called directly, as the sensor service would.
        sensors.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        idle(100);
        // The row's view is looked up again, since the update may rebind it.
        accuracy = rows.getChildAt(1).findViewById(R.id.txtAccuracy);
        assertEquals("HIGH", accuracy.getText().toString());
        assertEquals(Color.parseColor("#77fe53"), accuracy.getCurrentTextColor());
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void savedPinTakesTheStreetAddressLookedUpOffTheUiThread() {
        // The shadow geocoder is set to answer with this single address.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "2 Rue de la Paix, Paris");
        AnsweringGeocoder.answer = Collections.singletonList(address);
        DirectionCompassMainActivity main = start();
        main.findViewById(R.id.btnSavePin).performClick();
        // tickUntil keeps advancing until the toast appears, because the lookup runs on another
        // thread.
        Screens.tickUntil(() -> "Pin 1 saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2 Rue de la Paix, Paris", new Select().from(PinInfo.class).<PinInfo>executeSingle().address);
        // askedOn holds the thread the geocoder was called on, which must not be the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), AnsweringGeocoder.askedOn);
    }

    @Test
    public void libraryListsRenamesAndDeletesSavedPinsAndOpensOne() {
        DirectionCompassMainActivity main = start();
        // Two saves give "Pin 1" and "Pin 2". No geocoder answer is set in this test.
        main.findViewById(R.id.btnSavePin).performClick();
        main.findViewById(R.id.btnSavePin).performClick();
        Screens.tickUntil(() -> "Pin 2 saved".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.btnLibrary).performClick();
        ActivityController<? extends Activity> libraryController = next(main);
        Activity library = libraryController.get();
        RecyclerView rows = library.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());
        // The library lists the newest pin first.
        View newest = rows.getChildAt(0);
        assertEquals("Pin 2", ((TextView) newest.findViewById(R.id.txtName)).getText().toString());
        // No street address found here: the coordinates stand in for it.
        assertEquals("48.500000°  2.250000°", ((TextView) newest.findViewById(R.id.txtAddress)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.txtDateTime)).getText().toString()
                .matches("GMT\\d\\d:\\d\\d:\\d\\d  [A-Z]{3}\\d\\d\\.\\d\\d\\.\\d{4}"));

        // Edit mode: rename the newest, delete the other.
        library.findViewById(R.id.btnEdit).performClick();
        idle(500);
        rows.getChildAt(0).findViewById(R.id.btnRename).performClick();
        // Rename opens an AlertDialog. Its EditText is found by class because it has no id here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // After the rename, row 1 holds the older pin, "Pin 1", which is deleted.
        rows.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        idle(500);
        List<PinInfo> pins = new Select().from(PinInfo.class).execute();
        assertEquals(1, pins.size());
        assertEquals("Home", pins.get(0).name);

        // The detail screen of the pin left, where it is removed.
        library.findViewById(R.id.btnEdit).performClick();
        idle(500);
        rows.getChildAt(0).findViewById(R.id.layInfo).performClick();
        Activity detail = next(library).get();
        assertEquals("Home", text(detail, R.id.txtName));
        assertEquals("48.500000°  2.250000°", text(detail, R.id.txtCoord));
        detail.findViewById(R.id.btnRemovePin).performClick();
        // Removing the pin finishes the detail screen and deletes its row, leaving none.
        assertTrue(detail.isFinishing());
        assertNull(new Select().from(PinInfo.class).executeSingle());

        // Resuming the library reloads it. With no pins it shows the empty text and hides btnEdit.
        libraryController.pause().resume();
        idle(400);
        assertEquals(View.VISIBLE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.btnEdit).getVisibility());
    }

    // ---- rules the jobs rest on

    @Test
    public void noPinIsSavedBeforeTheFirstFix() {
        // No last-known location, so the tool has no fix when the test starts.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        DirectionCompassMainActivity main = start();
        main.findViewById(R.id.btnSavePin).performClick();
        // Saving without a fix only shows this toast and stores nothing.
        assertEquals("Waiting for location", ShadowToast.getTextOfLatestToast());
        assertNull(new Select().from(PinInfo.class).executeSingle());
    }

    @Test
    public void theBubbleStaysInsideItsCord() {
        DirectionCompassMainActivity main = start();
        View bubble = main.findViewById(R.id.imgLeveler);
        int cord = main.findViewById(R.id.layLeveler).getWidth();
        // A tilt of 9 m/s² on two axes goes past the bubble's range, so it stops at its end on
        // both. Worked case: cord 300 px and bubble 60 px give rest = 120, so both translations
        // are -120.
        sendSensors(new float[]{-9f, 9f, 1f}, new float[]{0f, 22f, -42f}, 400);
        float rest = (cord - bubble.getWidth()) / 2f;
        assertEquals(-rest, bubble.getTranslationX(), 0.5);
        assertEquals(-rest, bubble.getTranslationY(), 0.5);
    }

    // The Eiffel Tower, 48.858222 N 2.294500 E, lies at UTM 31U 448252 5411935 (WGS84).
    @Test
    public void coordinateConverterGivesUtmAndMgrsAndReadsMgrsBack() {
        // The UTM text splits on single spaces into zone, hemisphere, easting with an E suffix and
        // northing with an N suffix. The easting and northing are checked to within 1 m.
        String[] utm = CoordinateConverter.utmFromLatLon(48.858222, 2.2945).split(" ");
        assertEquals("31", utm[0]);
        assertEquals("N", utm[1]);
        assertEquals(448252, Double.parseDouble(utm[2].replace("E", "")), 1.0);
        assertEquals(5411935, Double.parseDouble(utm[3].replace("N", "")), 1.0);

        // MGRS is shown as zone and band, the 100 km square, then five-digit easting and northing.
        assertEquals("31UDQ 48252 11935", CoordinateConverter.mgrsFromLatLon(48.858222, 2.2945));

        // The reader takes MGRS with no spaces.
        double[] latLon = CoordinateConverter.latLonFromMgrs("31UDQ4825211935");
        // 1 m is about 0.00001° of latitude here.
        assertEquals(48.858222, latLon[0], 0.00002);
        assertEquals(2.2945, latLon[1], 0.00002);
    }
}
