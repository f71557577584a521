/*
 * Exercises the way point tool end to end under Robolectric. Each test seeds preferences, starts
 * the splash activity, waits out its delay, and builds WayPointPrepareActivity from the intent the
 * splash started. It then works the location, navigate, way points and settings tabs. Location
 * comes from the shadowed LocationManager, with GPS on and a last known position of 48.5, 2.25.
 * Heading comes from the accelerometer and magnetometer that setUp registers and face feeds. Saved
 * marks are kept as one JSON string under local_way_points_shown, mapping a "lat,lng" key to a
 * title and a millisecond time; tests check that string, pinsArray and the view texts.
 */
package com.normerex.tacticalnavigation.waypoint;

import static com.normerex.tacticalnavigation.Screens.idle;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.touch;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Locations;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.common.CoordinateConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * The fixed screen size and density make pixel offsets on the map, such as 200 or 300 px from the
 * centre, map to the same places on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WayPointTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;

    @Before
    public void setUp() {
        // Only fine location is granted; deniedLocationPermissionClosesTheTool takes it back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The preference file name comes from a string resource, so it is the same file the tool
        // itself reads and writes.
        prefs = app.getSharedPreferences(app.getString(R.string.waypoint_preference_file_key), Context.MODE_PRIVATE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every test starts with this reading as the GPS last known location.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.5, 2.25));
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added to the shadow manager so face can feed them readings.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
    }

    /** Starts the tool from its entry, waits out the splash and, after the first run, the intro. */
    private WayPointPrepareActivity start(boolean firstRun) {
        // true makes the intro show; pressing Next on the intro's last page stores false.
        prefs.edit().putBoolean("app_first_open_shown", firstRun).apply();
        WayPointSplashActivity splash = Robolectric.buildActivity(WayPointSplashActivity.class).setup().get();
        // 1.6 s is enough to run the splash's delayed hand-over; the splash must then be
        // finishing.
        idle(1600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        // The prepare screen is built from the exact intent the splash started.
        WayPointPrepareActivity activity = Robolectric.buildActivity(WayPointPrepareActivity.class, next).setup().get();
        idle(500);
        return activity;
    }

    private static Location fix(double lat, double lng) {
        Location location = Locations.fix(lat, lng);
        // 100 m is shown as 328 FEET (100 / 0.3048 = 328.08), and the 5 m accuracy as 16 FEET
        // (16.4).
        location.setAltitude(100);
        location.setAccuracy(5);
        return location;
    }

    private static void tab(WayPointPrepareActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        idle(500);
    }

    /** The view showing the given text, searched depth first. */
    private static View withText(View view, String text) {
        // Returns the first match found depth first, or null. Callers click its parent, the layout
        // around the label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a pin title into the title dialog and saves it. */
    private static void savePinTitle(String title) {
        // Relies on the title dialog being the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addPinTitleDlgName)).setText(title);
        dialog.findViewById(R.id.addPinTitleDlgSave).performClick();
        idle(500);
    }

    /** A finger held at (x, y) of the view for a second, then lifted. */
    private static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Both events share the same down time, so they form one gesture. The one-second hold is
        // longer than the platform long-press timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Device lying flat with its top towards the given magnetic heading (field 22 µT north, 42 µT down). */
    private void face(double heading) {
        double h = Math.toRadians(heading);
        // The horizontal field points towards north in device axes. At 0° it is (0, 22) along the
        // top. At 90° it is (-22, 0), with north to the left, so the top faces east.
        float[] field = {(float) (-22 * Math.sin(h)), (float) (22 * Math.cos(h)), -42f};
        flat(sensorManager, accelerometer, magnetometer, field, 30);
    }

    /** The angle a view's rotate animation ends at. */
    private static float rotation(View view) {
        Animation animation = view.getAnimation();
        // Reads the private end angle of the view's current animation, so it only works while a
        // rotate animation is set on the view.
        return (float) ReflectionHelpers.getField(animation, "mToDegrees");
    }

    @Test
    public void introShowsFourPagesThenTheLocationTab() {
        // A finger on the screen: the pages' buttons take no focus, so Next turns the page.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        WayPointPrepareActivity activity = start(true);
        ViewPager pager = activity.findViewById(R.id.introViewPager);
        // The intro has four pages, and the bottom navigation stays hidden while it is showing.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());

        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            // The pager keeps neighbouring pages alive, so the page on show is the fragment whose
            // view is inside the pager and whose class name starts with the prefix for the current
            // index.
            View current = activity.getSupportFragmentManager().findFragmentByTag("nav_intro").getChildFragmentManager().getFragments().stream()
                    .filter(f -> f.getView() != null && pager.indexOfChild(f.getView()) >= 0
                            && f.getClass().getSimpleName().startsWith(new String[]{"First", "Second", "Third", "Fourth"}[pager.getCurrentItem()]))
                    .findFirst().get().getView();
            current.findViewById(R.id.introNextBtn).performClick();
            idle(500);
        }

        // Next on the last page ends the intro for good.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        // After the intro, the location tab's content is present.
        assertNotNull(activity.findViewById(R.id.locationCoordinateTxt));
        assertFalse(prefs.getBoolean("app_first_open_shown", true));
    }

    @Test
    public void currentLocationShowsTheFixClocksAndShares() {
        WayPointPrepareActivity activity = start(false);
        View root = activity.getWindow().getDecorView();

        // Dec Degs Micro is the default format: six decimals, a hemisphere letter, and four spaces
        // between the two values.
        assertEquals("Dec Degs Micro", text(root, R.id.locationCoordinateTypeTxt));
        assertEquals("48.500000N    2.250000E", text(root, R.id.locationCoordinateTxt));
        assertEquals("328 FEET", text(root, R.id.locationAltitudeTxt));
        assertEquals("16 FEET", text(root, R.id.locationAccuracyTxt));
        // The local clock is 12 h with an hour of one or two digits; GMT always has two digits.
        // The day line is the weekday name, then month.day.year.
        assertTrue(text(root, R.id.locationHourLocalTxt).matches("LOCAL \\d{1,2}:\\d\\d [AP]M"));
        assertTrue(text(root, R.id.locationHourGmtTxt).matches("GMT \\d\\d:\\d\\d [AP]M"));
        assertTrue(text(root, R.id.locationDayTxt).matches("[A-Z][a-z]+day \\d\\d\\.\\d\\d\\.\\d{4}"));

        shadowOf(locationManager).simulateLocation(fix(-33.856784, 151.215297));
        idle(100);
        // A negative latitude is shown without its sign, as S.
        assertEquals("33.856784S    151.215297E", text(root, R.id.locationCoordinateTxt));

        activity.findViewById(R.id.locationShareLyt).performClick();
        idle(500);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Location: 33.856784S    151.215297E"));
        // Unlike the displayed text, the map link keeps the signed raw values.
        assertTrue(shared.endsWith("https://google.com/maps/place/-33.856784,151.215297"));
    }

    @Test
    public void navigatePinsTheCurrentLocationThenAPlaceLongPressedOnTheMap() {
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_navigate_id);
        View root = activity.getWindow().getDecorView();

        // Add mark, current location, a title: the pin is saved and drawn with its info window.
        ((View) withText(root, "ADD MARK").getParent()).performClick();
        idle(500);
        // "Current location" pins the last reading, 48.5, 2.25.
        ShadowDialog.getLatestDialog().findViewById(R.id.addWayPointDlgCurrentLocation).performClick();
        savePinTitle("Camp");
        // The mark is stored under the key "48.5,2.25", mapping the title to its save time.
        assertTrue(prefs.getString("local_way_points_shown", "").contains("\"48.5,2.25\":{\"Camp\":"));
        assertEquals("Camp", text(root, R.id.navigationDesNameTxt));
        // The mark is at the current location, so the distance is zero feet.
        assertEquals("0.0 F", text(root, R.id.navigateDistanceTxt));
        View map = activity.findViewById(R.id.navigateMap);
        // The marker title on the map has a trailing space.
        assertEquals("Camp ", text(map, R.id.title));
        assertEquals("The mark has been saved. You can find saved marks in 'Way Points' section.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.pinSavedDlgMsgTxt));

        // A long press east of the centre: one pin, with its line, distance and bearing.
        longPress(map, map.getWidth() / 2f + 300, map.getHeight() / 2f);
        savePinTitle("East");
        assertEquals("East", text(root, R.id.navigationDesNameTxt));
        // Due east along a parallel, the great circle sets off a hair north of east.
        assertEquals("89 deg", text(root, R.id.navigateAngelTxt));
        assertTrue(text(root, R.id.navigateDistanceTxt).matches("\\d+\\.\\d F"));
        assertEquals("East ", text(map, R.id.title));
        // pinsArray holds both the Camp and East marks.
        assertEquals(2, activity.pinsArray.size());

        // Facing east the rose turns a quarter left and the arrow to the pin points straight ahead.
        face(90);
        idle(300);
        // A second reading follows the 300 ms pause, and the rotations are read right after it.
        face(90);
        // Heading 90° turns the rose to -90°, within half a degree.
        assertEquals(-90, rotation(activity.findViewById(R.id.navigateCompassImg)), 0.5);
        assertEquals(0, rotation(activity.findViewById(R.id.navigateArrowImg)), 0.5);

        // The scale is a fifth of the larger side of the map.
        assertTrue(text(root, R.id.navigateRadiusTxt).matches("\\d+ FT"));
    }

    @Test
    public void wayPointListRenamesDeletesExportsAndNavigates() {
        // Three marks are seeded directly as JSON, each 100 s after the one before.
        prefs.edit().putString("local_way_points_shown",
                "{\"48.5,2.25\":{\"Camp\":1700000000000},\"48.6,2.3\":{\"Lake\":1700000100000},\"48.7,2.4\":{\"Hill\":1700000200000}}").apply();
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_way_points_id);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.wayPointsRecyclerView);
        assertEquals(3, list.getChildCount());
        // Hill is last in the JSON and has the largest time, and it comes first in the list.
        View hill = list.getChildAt(0);
        assertEquals("Hill", text(hill, R.id.wayPointCellName));
        // The default date format is month.day.year.
        assertEquals("Date: 11.14.2023", text(hill, R.id.wayPointCellDate));
        assertEquals("48.700000N    2.400000E", text(hill, R.id.wayPointCellLocation));

        // Edit: rename saved per keystroke, delete.
        activity.findViewById(R.id.wayPointsEdit).performClick();
        idle(500);
        list.getChildAt(0).findViewById(R.id.wayPointCellRename).performClick();
        idle(500);
        EditText name = list.getChildAt(0).findViewById(R.id.wayPointCellName);
        // Rename turns the name into an editable field.
        assertTrue(name.isEnabled());
        name.setText("Summit");
        // Each text change is written straight to preferences, with no save step.
        assertTrue(prefs.getString("local_way_points_shown", "").contains("\"48.7,2.4\":{\"Summit\":1700000200000}"));
        // Row 1 is Lake at this point.
        list.getChildAt(1).findViewById(R.id.wayPointCellEditDelete).performClick();
        idle(500);
        assertFalse(prefs.getString("local_way_points_shown", "").contains("Lake"));
        assertEquals(2, activity.pinsArray.size());

        // Select one and export it.
        activity.findViewById(R.id.wayPointsSelect).performClick();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wayPointsBottomView).getVisibility());
        // After Lake is deleted, the rows are Summit then Camp, so this selects Camp.
        list.getChildAt(1).findViewById(R.id.wayPointCellRadioBtn).performClick();
        idle(500);
        assertEquals("Export (1)", text(activity.getWindow().getDecorView(), R.id.wayPointsExport));
        activity.findViewById(R.id.wayPointsExport).performClick();
        idle(500);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Each exported mark is name, location and a link built from its stored key, followed by a
        // blank line.
        assertEquals("Name: Camp\nLocation: 48.500000N    2.250000E\nGoogle maps link: https://google.com/maps/place/48.5,2.25\n\n",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Delete the selection: the other one stays.
        activity.findViewById(R.id.wayPointsDelete).performClick();
        idle(500);
        assertEquals(1, activity.pinsArray.size());
        assertFalse(prefs.getString("local_way_points_shown", "").contains("Camp"));
        // With the selection gone, the delete button reads "Delete all".
        assertEquals("Delete all", text(activity.getWindow().getDecorView(), R.id.wayPointsDelete));

        // Navigate to the one left from its row.
        activity.findViewById(R.id.wayPointsSelect).performClick();
        idle(500);
        list.getChildAt(0).findViewById(R.id.wayPointCellNavigate).performClick();
        // Navigating from a row switches to the navigate tab; three seconds are allowed before its
        // views are read.
        idle(3000);
        assertEquals("Summit", text(activity.getWindow().getDecorView(), R.id.navigationDesNameTxt));
        assertEquals("Summit ", text(activity.findViewById(R.id.navigateMap), R.id.title));
    }

    @Test
    public void settingsAreStoredAndShowLiveSamples() {
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_settings_id);
        View root = activity.getWindow().getDecorView();
        // The UTM sample is compared with CoordinateConverter's own output for the starting
        // reading, not with a fixed string.
        assertEquals(CoordinateConverter.utmFromLatLon(48.5, 2.25), text(root, R.id.settingsUtmValue));
        assertEquals(activity.methods.getDayInfo()[1], text(root, R.id.settingsDateDayMonthBtn));

        for (int id : new int[]{R.id.settingsMetric, R.id.settingsTrue, R.id.settingsDateDayMonthLyt,
                R.id.settingsTime24HourLyt, R.id.settingsScreenOffLyt, R.id.settingsRedPointerLyt, R.id.settingsUTMLyt}) {
            activity.findViewById(id).performClick();
            idle(300);
        }
        assertEquals("metric", prefs.getString("unit_shown", null));
        assertEquals("trueNorth", prefs.getString("north_shown", null));
        assertEquals("dayMonthDate", prefs.getString("date_format_shown", null));
        assertEquals("hour24Time", prefs.getString("time_format_shown", null));
        assertFalse(prefs.getBoolean("screen_shown", true));
        // The red pointer is stored as 2 and UTM as coordinate format 5.
        assertEquals(2, prefs.getInt("pointer_type_shown", -1));
        assertEquals(5, prefs.getInt("coordinate_format_shown", -1));
        // Turning the screen-off option on clears FLAG_KEEP_SCREEN_ON on the window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The next start shows the location in the stored units and format.
        activity.finish();
        // A fresh start reads the stored settings: a UTM label and value, 100 METER, and a 24 h
        // GMT clock with seconds.
        View location = start(false).getWindow().getDecorView();
        assertEquals("UTM", text(location, R.id.locationCoordinateTypeTxt));
        assertEquals(CoordinateConverter.utmFromLatLon(48.5, 2.25), text(location, R.id.locationCoordinateTxt));
        assertEquals("100 METER", text(location, R.id.locationAltitudeTxt));
        assertTrue(text(location, R.id.locationHourGmtTxt).matches("GMT \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WayPointPrepareActivity activity = start(false);
        // With GPS off, the start shows a dialog whose yes button opens the location source
        // settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.gpsEnableDlgYesBtn).performClick();
        idle(500);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedLocationPermissionClosesTheTool() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WayPointPrepareActivity activity = start(false);
        // The permission request uses code 101, and answering it with a denial finishes the
        // screen.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    // ---- rules the jobs rest on

    @Test
    public void anEmptyTitleIsPinAndAPlaceKeepsOnePin() {
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_navigate_id);
        View root = activity.getWindow().getDecorView();
        for (String title : new String[]{"", "Again"}) {
            ((View) withText(root, "ADD MARK").getParent()).performClick();
            idle(500);
            ShadowDialog.getLatestDialog().findViewById(R.id.addWayPointDlgCurrentLocation).performClick();
            savePinTitle(title);
            // An empty title is saved as "Pin".
            if (title.isEmpty()) assertEquals("Pin", text(root, R.id.navigationDesNameTxt));
        }
        assertEquals(1, activity.pinsArray.size());
        // A second mark at the same place replaces the first, so only "Again" remains.
        assertEquals("Again", activity.pinsArray.get(0).name);
    }

    @Test
    public void aTapOnTheMapPlacesThePinOnlyAfterUseMap() {
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_navigate_id);
        View map = activity.findViewById(R.id.navigateMap);
        // Before "Use map" is chosen, a tap on the map adds no mark.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 200);
        assertEquals(0, activity.pinsArray.size());

        ((View) withText(activity.getWindow().getDecorView(), "ADD MARK").getParent()).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.addWayPointDlgUseMap).performClick();
        savePinTitle("North");
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 200);
        assertEquals(1, activity.pinsArray.size());
        // The mark is 200 px straight above the centre, so its bearing is 0 deg.
        assertEquals("0 deg", text(activity.getWindow().getDecorView(), R.id.navigateAngelTxt));
    }

    private static void tap(View view, float x, float y) {
        // Unlike longPress, this is a single touch followed by a 500 ms idle.
        touch(view, x, y);
        idle(500);
    }

    @Test
    public void draggingThePinMovesItsSavedPlace() {
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_navigate_id);
        View map = activity.findViewById(R.id.navigateMap);
        // A long press 200 px above the centre places the mark there.
        longPress(map, map.getWidth() / 2f, map.getHeight() / 2f - 200);
        savePinTitle("Moved");
        String before = activity.pinsArray.get(0).latLng;

        // The camera is on the pin: hold it, drag it down and let go.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 5;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        // Held for a second so the marker drag starts, then moved 300 px down and released.
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 300, 0));
        idle(500);

        String after = activity.pinsArray.get(0).latLng;
        assertFalse(after.equals(before));
        String stored = prefs.getString("local_way_points_shown", "");
        // The mark moves to a new key: the new place is stored with its title, and the old key is
        // gone.
        assertTrue(stored.contains("\"" + after + "\":{\"Moved\":"));
        assertFalse(stored.contains(before));
    }

    @Test
    public void anEmptyNameIsRefusedOnRename() {
        prefs.edit().putString("local_way_points_shown", "{\"48.5,2.25\":{\"Camp\":1700000000000}}").apply();
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_way_points_id);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.wayPointsRecyclerView);
        activity.findViewById(R.id.wayPointsEdit).performClick();
        idle(500);
        list.getChildAt(0).findViewById(R.id.wayPointCellRename).performClick();
        idle(500);
        EditText name = list.getChildAt(0).findViewById(R.id.wayPointCellName);
        // Clearing the name is refused: the old name comes back, a toast explains why, and the
        // stored mark keeps "Camp".
        name.getText().clear();
        idle(500);
        assertEquals("Camp", name.getText().toString());
        assertEquals("The title should contain at least one character", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getString("local_way_points_shown", "").contains("Camp"));
    }

    @Test
    public void trueNorthAddsTheDeclinationOfTheFix() {
        prefs.edit().putString("north_shown", "trueNorth").apply();
        WayPointPrepareActivity activity = start(false);
        tab(activity, R.id.nav_navigate_id);
        // Facing magnetic north, the rose in true-north mode turns by minus the declination that
        // GeomagneticField gives for the same place and time.
        face(0);
        float declination = new GeomagneticField(48.5f, 2.25f, 100f, System.currentTimeMillis()).getDeclination();
        assertEquals(-declination, rotation(activity.findViewById(R.id.navigateCompassImg)), 0.1);
    }
}
