/*
 * Exercises the GPS test data tool under Robolectric. It covers the prepare screen's satellites
 * page with its sky plot, signal chart, fix status and compass, the satellites and settings
 * dialogs, the map pager's map, coordinates and GPS info pages, and the calibration and GPS-off
 * dialogs. setUp starts the stub servers, gives Picasso its context, grants location, enables the
 * GPS provider and registers the two sensors a compass reads. Each test opens the tool through
 * open, which goes through the splash, or through openMap, which also closes the opening dialogs
 * and switches to the map pager. All input then arrives through the location shadow: GNSS statuses
 * built by status and sat, NMEA GSA sentences, and fixes from fix with set altitude, accuracy and
 * speed. The pressure on the GPS info page comes from a weather request whose base URL one rule
 * points at a closed port through a system property.
 */
package com.normerex.tacticalnavigation.gps_test_data;

import static com.normerex.tacticalnavigation.Locations.realtimeFix;
import static com.normerex.tacticalnavigation.Screens.idle;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.touch;
import static com.normerex.tacticalnavigation.Screens.waitFor;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.StubServers;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class GpsTestDataTest {

    /**
     * Used to switch the GPS provider and to feed GNSS statuses, NMEA sentences, first-fix times
     * and fixes.
     */
    private ShadowLocationManager locations;
    /**
     * Given an accelerometer and a magnetometer, the pair the compass reads.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // On a device Picasso's content provider gives it its context; Robolectric starts no providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = ApplicationProvider.getApplicationContext();
        // Location permission only; none of these tests needs another.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE));
        // GPS on, so opening shows the calibration dialog rather than the GPS-off one; one test
        // turns it off to reach that dialog.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = shadowOf((SensorManager) app.getSystemService(app.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    // ---- helpers

    /**
     * A GNSS status as the receiver reports it. Robolectric's GnssStatusBuilder reaches only the
     * pre-API-30 constructor, so the platform's GnssStatus.Builder (API 30+) makes it.
     */
    private static GnssStatus status(Object[]... satellites) {
        // The builder is available from API 30.
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (Object[] s : satellites) {
            // The arguments are in this order: constellation, svid, C/N0, elevation (s[5]),
            // azimuth (s[4]), ephemeris and almanac both true, then used in fix (s[3]). They end
            // with no carrier frequency and no baseband C/N0. sat stores azimuth before elevation,
            // hence the swapped indexes.
            builder.addSatellite((int) s[0], (int) s[1], (float) s[2], (float) s[5], (float) s[4], true, true, (boolean) s[3], false, 0f, false, 0f);
        }
        return builder.build();
    }

    /** {constellation, svid, C/N0, used in fix, azimuth, elevation} */
    private static Object[] sat(int constellation, int svid, float cn0, boolean used, float azimuth, float elevation) {
        return new Object[]{constellation, svid, cn0, used, azimuth, elevation};
    }

    private static Location fix(double lat, double lon) {
        Location location = realtimeFix(lat, lon);
        // 1609.4 m is 5280.2 ft; the GPS Info tests show 1609 M and 5280 FT.
        location.setAltitude(1609.4);
        // 4.56 m appears as 4.5 M and 14.9 F in the dialog, and as ± 4 M or ± 14 FT on the GPS
        // Info page.
        location.setAccuracy(4.56f);
        location.setVerticalAccuracyMeters(7.8f);
        // 10 ± 0.5 m/s shows as 36.0 ± 1.8 KPH, or 22.3 ± 1.1 MPH in imperial units.
        location.setSpeed(10f);
        location.setSpeedAccuracyMetersPerSecond(0.5f);
        return location;
    }

    /** The tool as the hub opens it: the splash, then its host 2 s later. */
    private GpsTestDataPrepareActivity open() {
        GpsTestDataSplashActivity splash = Robolectric.buildActivity(GpsTestDataSplashActivity.class).setup().get();
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash hands over to the prepare screen and finishes itself.
        assertEquals(GpsTestDataPrepareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ActivityController<GpsTestDataPrepareActivity> controller = Robolectric.buildActivity(GpsTestDataPrepareActivity.class, next).setup();
        // Half a second for the screen's first posted work, such as its opening dialog, to run.
        idle(500);
        return controller.get();
    }

    private static void dismissDialogs() {
        // Closes whatever dialog opening left up, so clicks reach the screen. getShownDialogs can
        // list dialogs already closed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
    }

    /** Scrolls the view into the screen and gives where it then stands in its window. */
    private static int[] scrollIntoScreen(View view) {
        // Runs pending layout first, so the view's size is known.
        idle();
        // immediate true makes the parents scroll at once, without animating.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        int screen = view.getResources().getDisplayMetrics().heightPixels;
        // Fails with the numbers if the view has no height or runs past the screen's top or
        // bottom.
        assertTrue(at[1] + " + " + view.getHeight() + " > " + screen, view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= screen);
        // Window coordinates are returned, because the settings test dispatches its touch to the
        // window's decor view.
        view.getLocationInWindow(at);
        return at;
    }

    // ---- jobs

    @Test
    public void satellitesScreenPlotsSatellitesWithSignalFixAndDop() throws Exception {
        GpsTestDataPrepareActivity activity = open();
        dismissDialogs();
        View root = activity.findViewById(android.R.id.content);

        // Three satellites, one of them Galileo with C/N0 0, which is left out everywhere. That
        // leaves two in view, one in use, two chart rows and two markers on the sky plot.
        locations.simulateGnssStatus(status(
                sat(GnssStatus.CONSTELLATION_GPS, 5, 42f, true, 30f, 45f),
                sat(GnssStatus.CONSTELLATION_GLONASS, 3, 15f, false, 200f, 10f),
                sat(GnssStatus.CONSTELLATION_GALILEO, 11, 0f, false, 90f, 60f)));
        idle(100);
        assertEquals("2", text(root, R.id.satelLitesInView));
        assertEquals("1", text(root, R.id.satelLitesInUse));
        RecyclerView chart = root.findViewById(R.id.satelLitesRecyclerView);
        assertEquals(2, chart.getAdapter().getItemCount());
        RelativeLayout sky = root.findViewById(R.id.satelLitesInsertSatelsLyt);
        assertEquals(2, sky.getChildCount());
        // Sky markers follow the order of the status.
        assertEquals("5", text(sky.getChildAt(0), R.id.satelLiteCompassViewNumber));
        assertEquals("GPS", text(sky.getChildAt(0), R.id.satelLiteCompassViewName));
        assertEquals("GLO", text(sky.getChildAt(1), R.id.satelLiteCompassViewName));

        // The first fix comes 1200 ms after the receiver started.
        locations.simulateGnssStatusFirstFix(1200);
        // GSA with fix mode 3 and PRN 05 used, then PDOP 1.9, HDOP 1.0 and VDOP 1.6.
        locations.simulateNmeaMessage("$GPGSA,A,3,05,,,,,,,,,,,,1.9,1.0,1.6*33", System.currentTimeMillis());
        locations.simulateLocation(fix(39.7392, -104.9903));
        idle(100);
        // Two pairs of digits.
        assertTrue(text(root, R.id.satelLitesFirstFixTime).matches("\\d\\d:\\d\\d"));
        assertEquals("3D FIX", text(root, R.id.satelLitesGnsStatusText));
        // Denver's declination is about 7.5° east.
        assertEquals(7.5, Double.parseDouble(text(root, R.id.satelLitesDeclination)), 1.0);

        // The compass turns the dial: lying flat with magnetic north to the device's left is a
        // heading of 90°.
        root.findViewById(R.id.satelLitesCompassBtn).performClick();
        // The button's tag records that the compass is on.
        assertEquals(activity.getString(R.string.gps_test_data_switched_on), root.findViewById(R.id.satelLitesCompassBtn).getTag());
        SensorManager sensorManager = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        // The compass filter needs a few readings to settle.
        flat((SensorManager) ApplicationProvider.getApplicationContext().getSystemService(android.content.Context.SENSOR_SERVICE),
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                new float[]{-20f, 0f, -40f}, 10);
        // A field only along -x puts north at the device's left, so the heading is 90°.
        assertEquals("90\u00b0", text(root, R.id.satelLitesDirection));
        // The dial is turned by an animation set on its layout.
        assertNotNull(root.findViewById(R.id.satelLitesCompassLyt).getAnimation());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void satellitesDialogCountsConstellationsAndShowsAccuracyAndDop() throws Exception {
        GpsTestDataPrepareActivity activity = open();
        dismissDialogs();
        // The satellites button opens the dialog over the screen.
        activity.findViewById(R.id.satelLitesBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View d = dialog.findViewById(android.R.id.content);

        // Two GPS satellites used in the fix and one Galileo not used.
        locations.simulateGnssStatus(status(
                sat(GnssStatus.CONSTELLATION_GPS, 5, 42f, true, 30f, 45f),
                sat(GnssStatus.CONSTELLATION_GPS, 7, 38f, true, 130f, 25f),
                sat(GnssStatus.CONSTELLATION_GALILEO, 11, 20f, false, 90f, 60f)));
        // PDOP 2.5, HDOP 1.2 and VDOP 2.2.
        locations.simulateNmeaMessage("$GPGSA,A,3,05,07,,,,,,,,,,,2.5,1.2,2.2*3C", System.currentTimeMillis());
        locations.simulateLocation(fix(39.7392, -104.9903));
        // Polls until the count, the DOP and the accuracy have all reached the dialog.
        waitFor(() -> text(d, R.id.satellitesDlgInView).equals("3") && text(d, R.id.satelLitesDlgHdop).equals("1.2")
                && text(d, R.id.satellitesDlgAccurHorizontalMeter).equals("4.5 M"), 200);
        assertEquals("2", text(d, R.id.satellitesDlgInUse));
        // Counts per constellation: GPS 2, Galileo 1 in view and 0 in use, GLONASS none.
        assertEquals("2", text(d, R.id.satellitesDlgGpsInView));
        assertEquals("1", text(d, R.id.satellitesDlgGalInView));
        assertEquals("0", text(d, R.id.satellitesDlgGalInUse));
        assertEquals("0", text(d, R.id.satellitesDlgGloInView));
        // 4.56 m / 0.3048 = 14.96 ft, cut to 14.9, just as 4.56 m shows as 4.5 M.
        assertEquals("14.9 F", text(d, R.id.satellitesDlgAccurHorizontalFoot));
        assertEquals("7.8 M", text(d, R.id.satellitesDlgAccurVerticalMeter));
        assertEquals("2.2", text(d, R.id.satelLitesDlgVdop));
        assertEquals("2.5", text(d, R.id.satelLitesDlgPdop));
        // Scrolls the DOP rows onto the screen; this fails if they cannot fit.
        scrollIntoScreen(d.findViewById(R.id.satelLitesDlgPdop));
        assertTrue(text(d, R.id.satelLitesDlgDeclination).endsWith(" \u00b0"));
        // Average C/N0 33: red, orange and yellow full, light green part, green hidden.
        assertEquals(View.VISIBLE, d.findViewById(R.id.satelLitesDlgLightGreenView).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.satelLitesDlgGreenView).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void settingsDialogSavesFiltersUnitsAndScreenOn() throws Exception {
        GpsTestDataPrepareActivity activity = open();
        dismissDialogs();
        activity.findViewById(R.id.satelLitesSettingsBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the GLONASS option turns it off, as asserted below.
        dialog.findViewById(R.id.settingsDlgGLONAS).performClick();
        dialog.findViewById(R.id.settingsDlgScreenOn).performClick();
        dialog.findViewById(R.id.settingsDlgImperial).performClick();
        dialog.findViewById(R.id.settingsDlgMagnetic).performClick();
        View save = dialog.findViewById(R.id.settingsDlgSave);
        int[] at = scrollIntoScreen(save);
        // Pressed by a real touch at the button's centre through the decor view, which reaches the
        // button only once it is on screen.
        touch(dialog.getWindow().getDecorView(), at[0] + save.getWidth() / 2f, at[1] + save.getHeight() / 2f);
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.configSettings.getGLONAS());
        assertTrue(activity.configSettings.getGPS());
        assertEquals("Imperial", activity.configSettings.getUnit());
        assertEquals("Magnetic North", activity.configSettings.getNorth());
        // glonasEnabled catches up later, so it is polled.
        waitFor(() -> !activity.glonasEnabled, 200);
        // The screen-on setting sets FLAG_KEEP_SCREEN_ON on the activity's window.
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // GLONASS satellites are left out from now on.
        locations.simulateGnssStatus(status(
                sat(GnssStatus.CONSTELLATION_GPS, 5, 42f, true, 30f, 45f),
                sat(GnssStatus.CONSTELLATION_GLONASS, 3, 35f, true, 200f, 10f)));
        idle(100);
        // Only the GPS satellite is counted.
        assertEquals("1", text(activity.findViewById(android.R.id.content), R.id.satelLitesInView));

        // The settings are kept: a new dialog shows them.
        activity.findViewById(R.id.satelLitesSettingsBtn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog opens with the stored choices ticked.
        assertFalse(((android.widget.RadioButton) again.findViewById(R.id.settingsDlgGLONAS)).isChecked());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.settingsDlgImperial)).isChecked());
    }

    private GoogleMap map(View root) {
        // A one-element array, because the lambda cannot assign a local. It stays null if the
        // callback has not run within the 100 ms idle.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        idle(100);
        return map[0];
    }

    private GpsTestDataPrepareActivity openMap() {
        GpsTestDataPrepareActivity activity = open();
        dismissDialogs();
        // The map button switches the screen to the map pager.
        activity.findViewById(R.id.satelLitesMapBtn).performClick();
        idle(500);
        return activity;
    }

    @Test
    public void mapPageRecentresOnEachFix() throws Exception {
        GpsTestDataPrepareActivity activity = openMap();
        // The MapView is found from the pager's root view.
        GoogleMap map = map(activity.findViewById(R.id.mapViewPager).getRootView());
        assertNotNull(map);
        locations.simulateLocation(fix(39.7392, -104.9903));
        idle(100);
        // The first fix centres the map on itself at zoom 16.
        assertEquals(39.7392, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(16f, map.getCameraPosition().zoom, 0.01f);
        locations.simulateLocation(fix(40.0150, -105.2705));
        // A later fix moves the centre again.
        idle(1100);
        assertEquals(-105.2705, map.getCameraPosition().target.longitude, 1e-6);

        // The satellites drawn on the map's dial
        locations.simulateGnssStatus(status(sat(GnssStatus.CONSTELLATION_GPS, 5, 42f, true, 30f, 45f)));
        idle(100);
        // One satellite gives one marker on the map's dial.
        assertEquals(1, ((RelativeLayout) activity.findViewById(R.id.mapInsertSatelsLyt)).getChildCount());

        // The map icon goes back to the satellites screen.
        activity.findViewById(R.id.mapIcon).performClick();
        idle(500);
        // The satellites chart is back in the view tree.
        assertNotNull(activity.findViewById(R.id.satelLitesRecyclerView));
    }

    @Test
    public void coordinatesPageShowsSevenFormatsAndCopiesAndShares() throws Exception {
        GpsTestDataPrepareActivity activity = openMap();
        locations.simulateLocation(fix(48.8582225, 2.2945005));
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.coordinatesOne).length() > 0, 200);
        View root = activity.findViewById(android.R.id.content);
        // Six decimals, with four spaces between latitude and longitude.
        assertEquals("48.858222\u00b0    2.294500\u00b0", text(root, R.id.coordinatesOne));
        assertEquals("48.858222N    2.294500E", text(root, R.id.coordinatesTwo));
        // MGRS with a five-digit easting and northing inside the 100 km square, so 1 m resolution.
        assertEquals("31UDQ 48252 11935", text(root, R.id.coordinatesSeven));
        // Split on single spaces: the zone comes first, and the easting third with its E suffix.
        String[] utm = text(root, R.id.coordinatesSix).split(" ");
        assertEquals("31", utm[0]);
        assertEquals(448252, Double.parseDouble(utm[2].replace("E", "")), 1.0);
        // 0.8582225° × 60 = 51.493', and 0.49335 × 60 = 29.6", giving 48°51'29.6".
        assertTrue(text(root, R.id.coordinatesFour).startsWith("48\u00b051'29"));

        activity.findViewById(R.id.mapCopyLyt).performClick();
        waitFor(() -> "Copied".equals(ShadowToast.getTextOfLatestToast()), 200);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy lists the formats under headings; the MGRS,USNG heading sits on the line before
        // its value.
        assertTrue(copied.contains("MGRS,USNG\n31UDQ 48252 11935"));

        idle(300);
        activity.findViewById(R.id.mapShareLyt).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 200);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is exactly what was copied.
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));

        // The format ticks are stored.
        activity.findViewById(R.id.coordinatesRadioBtnThree).performClick();
        // A click on the third format's tick stores that format as off.
        assertFalse(activity.configSettings.getCoordRadioBtnThree());
    }

    @Test
    public void gpsInfoPageShowsTimesSunAltitudeSpeedAndPressure() throws Exception {
        GpsTestDataPrepareActivity activity = openMap();
        ((ViewPager) activity.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        idle(500);
        View root = activity.findViewById(android.R.id.content);
        assertEquals("GPS Info", text(root, R.id.mapTitle));
        // "GMT", two spaces, the time, a slash, then the rest.
        assertTrue(text(root, R.id.gpsInfoGMTInfo).matches("GMT  \\d\\d:\\d\\d:\\d\\d/ .*"));

        locations.simulateLocation(fix(39.7392, -104.9903));
        // Denver: the stand-in's nearest station reports 1016 hPa.
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.gpsInfoPressure).equals("1016.0 mbar"), 200);
        // 1609.4 m shows as 1609, and the 4.56 m accuracy as 4.
        assertEquals("1609 M \u00b1 4 M", text(root, R.id.gpsInfoAltitude));
        // 10 × 3.6 = 36.0 and 0.5 × 3.6 = 1.8.
        assertEquals("36.0 KPH \u00b1 1.8 KPH", text(root, R.id.gpsInfoSpeed));
        // 12-hour times with am or pm.
        assertTrue(text(root, R.id.gpsInfoSunRiseOfficial).matches("SUNRISE: \\d{1,2}:\\d\\d [ap]m"));
        assertTrue(text(root, R.id.gpsInfoSunsetAstron).matches("SUNSET: \\d{1,2}:\\d\\d [ap]m"));

        activity.findViewById(R.id.mapCopyLyt).performClick();
        waitFor(() -> "Copied".equals(ShadowToast.getTextOfLatestToast()), 200);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The GPS Info copy includes the pressure line.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("BAROMETRIC PRESSURE --> 1016.0 mbar"));
    }

    @Test
    public void gpsInfoPageShowsAFixWhereTheSunNeitherRisesNorSets() throws Exception {
        GpsTestDataPrepareActivity activity = openMap();
        ((ViewPager) activity.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        idle(500);
        // 89.9° N, next to the pole.
        locations.simulateLocation(fix(89.9, 0.0));
        // The altitude line filling in shows the page got through a fix with no sunrise or sunset.
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.gpsInfoAltitude).equals("1609 M \u00b1 4 M"), 200);
    }

    @Test
    public void calibrationDialogCanBeTurnedOffAndGpsDisabledDialogOpensLocationSettings() throws Exception {
        GpsTestDataPrepareActivity activity = open();
        // The calibration dialog is the one open after opening.
        Dialog calibration = ShadowDialog.getLatestDialog();
        // Don't-show-again closes it and stores calibration as off.
        calibration.findViewById(R.id.calibrationDlgDontShowAgainLyt).performClick();
        assertFalse(calibration.isShowing());
        assertFalse(activity.configSettings.getCalibration());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Clears the recorded dialogs, so the lookup below returns one shown by the second
        // opening.
        ShadowDialog.reset();
        GpsTestDataPrepareActivity again = open();
        // With calibration off and GPS off, the latest dialog is the GPS prompt.
        Dialog gpsOff = ShadowDialog.getLatestDialog();
        assertNotNull(gpsOff.findViewById(R.id.gpsEnableDlgYesBtn));
        gpsOff.findViewById(R.id.gpsEnableDlgYesBtn).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 200);
        // Its Yes button opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(again).getNextStartedActivity().getAction());
    }

    // ---- rules

    @Test
    public void pressureIsAskedAgainOnTheNextFixAfterAFailedWeatherRequest() throws Exception {
        // Kept so that finally can restore it.
        String weatherUrl = System.getProperty("tacticalnavigation.weather.url");
        GpsTestDataPrepareActivity activity = openMap();
        ((ViewPager) activity.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        idle(500);
        // Port 0 binds a free port. The socket closes at the end of the try, leaving an address
        // where connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("tacticalnavigation.weather.url", "http://127.0.0.1:" + closed.getLocalPort() + "/data/2.5/");
        }
        try {
            locations.simulateLocation(fix(39.7392, -104.9903));
            // Twenty rounds of 200 ms of looper time and 20 ms of real time give the failing
            // request time to end and post back.
            for (int i = 0; i < 20; i++) { idle(200); Thread.sleep(20); }
            // Pressure stays empty after the failure.
            assertEquals("", text(activity.findViewById(android.R.id.content), R.id.gpsInfoPressure));
        } finally {
            // Restored so later requests reach the stub servers again.
            System.setProperty("tacticalnavigation.weather.url", weatherUrl);
        }
        // A second fix asks again and now gets 1016.0 mbar.
        locations.simulateLocation(fix(39.7392, -104.9903));
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.gpsInfoPressure).equals("1016.0 mbar"), 200);
    }

    @Test
    public void imperialUnitsShowFeetMilesPerHourAndInchesOfMercury() throws Exception {
        GpsTestDataPrepareActivity activity = openMap();
        // Imperial units are set straight in the config, without the dialog.
        activity.configSettings.setUnit(activity.getString(R.string.gps_test_data_imperial));
        ((ViewPager) activity.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        idle(500);
        locations.simulateLocation(fix(39.7392, -104.9903));
        // 1016 hPa / 33.864 gives 30.0 inches of mercury.
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.gpsInfoPressure).equals("30.0 inch hg"), 200);
        View root = activity.findViewById(android.R.id.content);
        // 1609.4 m = 5280.2 ft, shown as 5280, and 4.56 m = 14.96 ft, cut to 14.
        assertEquals("5280 FT \u00b1 14 FT", text(root, R.id.gpsInfoAltitude));
        // 10 m/s = 22.37 mph, cut to 22.3, and 0.5 m/s = 1.12 mph, cut to 1.1.
        assertEquals("22.3 MPH \u00b1 1.1 MPH", text(root, R.id.gpsInfoSpeed));
    }

    @Test
    public void lostFixTurnsTheStatusRedAndSignalBandsColourTheChart() throws Exception {
        GpsTestDataPrepareActivity activity = open();
        dismissDialogs();
        View root = activity.findViewById(android.R.id.content);
        // GSA fix mode 2 reads as a 2D fix.
        locations.simulateNmeaMessage("$GPGSA,A,2,05,,,,,,,,,,,,1.9,1.0,1.6*33", System.currentTimeMillis());
        idle(50);
        assertEquals("2D FIX", text(root, R.id.satelLitesGnsStatusText));
        // Mode 1 with no satellites reads as no fix.
        locations.simulateNmeaMessage("$GPGSA,A,1,,,,,,,,,,,,,,,*1E", System.currentTimeMillis());
        idle(50);
        assertEquals("NO FIX", text(root, R.id.satelLitesGnsStatusText));

        // C/N0 8 and 55 fall at the two ends of the signal bands.
        locations.simulateGnssStatus(status(
                sat(GnssStatus.CONSTELLATION_GPS, 5, 8f, false, 30f, 45f),
                sat(GnssStatus.CONSTELLATION_GPS, 6, 55f, true, 60f, 45f)));
        idle(500);
        RecyclerView chart = root.findViewById(R.id.satelLitesRecyclerView);
        int red = activity.getColor(R.color.gps_test_data_snr_red);
        int green = activity.getColor(R.color.gps_test_data_snr_green);
        // Row backgrounds are ColorDrawables, in status order: red for 8 and green for 55.
        assertEquals(red, ((ColorDrawable) chart.getChildAt(0).findViewById(R.id.satelLiteCellRow).getBackground()).getColor());
        assertEquals(green, ((ColorDrawable) chart.getChildAt(1).findViewById(R.id.satelLiteCellRow).getBackground()).getColor());
    }
}
