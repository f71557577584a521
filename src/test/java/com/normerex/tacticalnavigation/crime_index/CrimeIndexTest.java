package com.normerex.tacticalnavigation.crime_index;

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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.StubServers;
import com.normerex.tacticalnavigation.crime_index.common.CustomProgressBar;
import com.normerex.tacticalnavigation.crime_index.model.CrimeIndexInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrimeIndexTest {

    private static final LatLng YEREVAN = new LatLng(40.1792, 44.4991);
    private static final LatLng SAN_FRANCISCO = new LatLng(37.7749, -122.4194);

    private String base;
    private CrimeIndexPrepareActivity activity;
    private MapView mapView;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        base = StubServers.start();
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ---- jobs

    @Test
    public void pointsMapShowsAMarkerPerCrimePoint() throws Exception {
        openFromSplash();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof CustomProgressBar && spinner.isShowing());

        waitUntil(() -> !spinner.isShowing());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(YEREVAN, 10));
        String drawn = drawMap();
        String icon = "resource:com.normerex.tacticalnavigation:drawable/crime_index_ic_location_1";
        assertEquals(8, drawn.split(icon, -1).length - 1);
        // Yerevan's marker stands on the centre of the map (64 px icon, bottom middle on the point).
        assertTrue(drawn.contains(icon + " at (328,520)"));
    }

    @Test
    public void markerTapShowsTheCrimeDialog() throws Exception {
        openFromSplash();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        tapMarkerAt(YEREVAN);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Dialog dlg = waitForCityDialog();

        assertEquals("Crime in Yerevan, Armenia", text(dlg, R.id.crimeIndexInfoDlgCityName));
        TextView index = dlg.findViewById(R.id.crimeIndexInfoDlgIndexTxt);
        assertEquals("20.63", index.getText().toString());
        // A low crime index is a safe place: green.
        assertEquals(color(R.color.medical_services_green), index.getCurrentTextColor());
        assertIndicatorInBand(dlg, 1);

        int[][] rows = {
                {R.id.crimeIndexInfoDlgLevelOfCrimeTxt, R.id.crimeIndexInfoDlgLevelOfCrimeUnit},
                {R.id.crimeIndexInfoDlgCrimeIncreasingTxt, R.id.crimeIndexInfoDlgCrimeIncreasingUnit},
                {R.id.healthCareInfoDlgThingsStolenTxt, R.id.healthCareInfoDlgThingsStolenUnit},
                {R.id.healthCareInfoDlgRobbedTxt, R.id.healthCareInfoDlgRobbedUnit},
                {R.id.healthCareInfoDlgCarStolenTxt, R.id.healthCareInfoDlgCarStolenUnit},
                {R.id.healthCareInfoDlgFromCarStolenTxt, R.id.healthCareInfoDlgFromCarStolenUnit},
                {R.id.healthCareInfoDlgAttackedTxt, R.id.healthCareInfoDlgAttackedUnit},
                {R.id.healthCareInfoDlgInsultedTxt, R.id.healthCareInfoDlgInsultedUnit},
                {R.id.healthCareInfoDlgPhysicalAttackTxt, R.id.healthCareInfoDlgPhysicalAttackUnit},
                {R.id.healthCareInfoDlgDrugsTxt, R.id.healthCareInfoDlgDrugsUnit},
                {R.id.healthCareInfoDlgVandalismTxt, R.id.healthCareInfoDlgVandalismUnit},
                {R.id.healthCareInfoDlgArmedRobberyTxt, R.id.healthCareInfoDlgArmedRobberyUnit},
                {R.id.healthCareInfoDlgCorruptionTxt, R.id.healthCareInfoDlgCorruptionUnit},
                {R.id.healthCareInfoDlgWalkingDaylightTxt, R.id.healthCareInfoDlgWalkingDaylightUnit},
                {R.id.healthCareInfoDlgWalkingNightTxtTxt, R.id.healthCareInfoDlgWalkingNightUnit}};
        String[] values = {"23.80", "31.40", "17.60", "14.90", "12.30", "17.10", "19.80", "28.40", "15.60",
                "21.30", "18.70", "12.10", "54.30", "91.20", "81.60"};
        String[] units = {"Low", "Low", "Very Low", "Very Low", "Very Low", "Very Low", "Very Low", "Low", "Very Low",
                "Low", "Very Low", "Very Low", "Moderate", "Very High", "Very High"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(values[i] + " ", text(dlg, rows[i][0]));
            assertEquals(units[i], text(dlg, rows[i][1]));
        }
        TextView level = dlg.findViewById(R.id.crimeIndexInfoDlgLevelOfCrimeUnit);
        assertEquals(color(R.color.crime_index_low_clr), level.getCurrentTextColor());
        TextView corruption = dlg.findViewById(R.id.healthCareInfoDlgCorruptionUnit);
        assertEquals(color(R.color.crime_index_moderate_clr), corruption.getCurrentTextColor());
        // Walking alone is safe when the rating is high: the colours are reversed.
        TextView daylight = dlg.findViewById(R.id.healthCareInfoDlgWalkingDaylightUnit);
        assertEquals(color(R.color.crime_index_very_low_clr), daylight.getCurrentTextColor());
    }

    @Test
    public void failedLoadShowsTheMessageAndRetries() throws Exception {
        System.setProperty("tacticalnavigation.crimeindex.url", base + "no-such-api/");
        openFromSplash();
        Dialog spinner = ShadowDialog.getLatestDialog();

        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Check internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(spinner.isShowing());

        ShadowLooper.idleMainLooper(4800, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void mapControlsChangeLayerZoomAndGoToMyLocation() throws Exception {
        openFromSplash();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        click(R.id.mainLayerLyt);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(R.id.mainLayerLyt);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        float zoom = map.getCameraPosition().zoom;
        click(R.id.mainPlusLyt);
        click(R.id.mainPlusLyt);
        assertEquals(zoom + 2, map.getCameraPosition().zoom, 0.001);
        click(R.id.mainMinusLyt);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);

        fix(48.8566, 2.3522);
        click(R.id.mainLocationLyt);
        assertEquals(48.8566, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2.3522, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
    }

    // ---- rules

    @Test
    public void myLocationBeforeAFixWaitsForItAndZoomsIn() throws Exception {
        openFromSplash();
        LatLng start = map.getCameraPosition().target;

        click(R.id.mainLocationLyt);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(start, map.getCameraPosition().target);

        fix(37.7749, -122.4194);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(SAN_FRANCISCO, map.getCameraPosition().target);
        assertEquals(16, map.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void missingCityPageHidesTheSpinnerWithoutDialog() throws Exception {
        openFromSplash();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        System.setProperty("tacticalnavigation.numbeo.url", base + "gone/");

        tapMarkerAt(SAN_FRANCISCO);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof CustomProgressBar);
        waitUntil(() -> !spinner.isShowing());

        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressBar);
    }

    @Test
    public void crimeIndexBandsGiveColourAndIndicatorPlace() throws Exception {
        openFromSplash();
        Object[][] cases = {
                {"13.99", 0, R.color.medical_services_dark_green},
                {"14", 1, R.color.medical_services_green},
                {"41.9", 2, R.color.medical_services_light_green},
                {"55", 3, R.color.medical_services_yellow},
                {"56", 4, R.color.medical_services_light_orange},
                {"83.9", 5, R.color.medical_services_dark_orange},
                {"84", 6, R.color.medical_services_red}};
        for (Object[] c : cases) {
            CrimeIndexInfo info = new CrimeIndexInfo();
            info.cityName = "Cairo, Egypt";
            info.crimeIndex = (String) c[0];
            activity.commonUtility.showHealthCareInfoDlg(info);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dlg = ShadowDialog.getLatestDialog();
            TextView index = dlg.findViewById(R.id.crimeIndexInfoDlgIndexTxt);
            assertEquals((String) c[0], color((int) c[2]), index.getCurrentTextColor());
            assertIndicatorInBand(dlg, (int) c[1]);
            dlg.dismiss();
        }

        // An index that is not a number shows no dialog.
        CrimeIndexInfo info = new CrimeIndexInfo();
        info.crimeIndex = "n/a";
        Dialog before = ShadowDialog.getLatestDialog();
        activity.commonUtility.showHealthCareInfoDlg(info);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unitLabelsAreColouredOnlyWhenTheyMatchExactly() throws Exception {
        openFromSplash();
        CrimeIndexInfo info = new CrimeIndexInfo();
        info.crimeIndex = "50";
        info.levelOfCrimeUnit = "Very High";
        info.crimeIncreasingUnit = "very high";
        info.walkingNightUnit = "Low";
        activity.commonUtility.showHealthCareInfoDlg(info);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dlg = ShadowDialog.getLatestDialog();

        TextView level = dlg.findViewById(R.id.crimeIndexInfoDlgLevelOfCrimeUnit);
        TextView increasing = dlg.findViewById(R.id.crimeIndexInfoDlgCrimeIncreasingUnit);
        TextView night = dlg.findViewById(R.id.healthCareInfoDlgWalkingNightUnit);
        TextView plain = new TextView(dlg.getContext());
        assertEquals(color(R.color.crime_index_very_high_clr), level.getCurrentTextColor());
        assertEquals(plain.getCurrentTextColor(), increasing.getCurrentTextColor());
        assertEquals(color(R.color.crime_index_high_clr), night.getCurrentTextColor());
    }

    @Test
    public void locationOffAsksToOpenTheLocationSettings() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        openFromSplash();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    // ---- helpers

    private void openFromSplash() {
        CrimeIndexSplashActivity splash = Robolectric.setupActivity(CrimeIndexSplashActivity.class);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(CrimeIndexPrepareActivity.class, next).setup().get();
        mapView = activity.findViewById(R.id.navigateMapView);
        mapView.getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map);
    }

    /** Runs the main looper in 100 ms steps while the server answers on its own threads. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private Dialog waitForCityDialog() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.crimeIndexInfoDlgCityName) != null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        return dlg;
    }

    /** The user centres the map on the point, then taps just above it, on the marker's icon. */
    private void tapMarkerAt(LatLng point) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 10));
        shadowOf(Looper.getMainLooper()).idle();
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f - 10;
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the map view draws, as Robolectric describes it. */
    private String drawMap() {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The control is disabled for 200 ms after a tap.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertIndicatorInBand(Dialog dlg, int band) {
        ImageView scale = dlg.findViewById(R.id.crimeIndexInfoDlgScaleImg);
        ImageView indicator = dlg.findViewById(R.id.crimeIndexInfoDlgIndicatorImg);
        assertTrue(scale.getWidth() > 0);
        int margin = ((ConstraintLayout.LayoutParams) indicator.getLayoutParams()).leftMargin;
        assertEquals(band * (scale.getWidth() / 7), margin);
    }

    private static String text(Dialog dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }
}
