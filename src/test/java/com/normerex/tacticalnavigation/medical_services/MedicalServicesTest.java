package com.normerex.tacticalnavigation.medical_services;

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
import com.normerex.tacticalnavigation.medical_services.common.CustomProgressBar;
import com.normerex.tacticalnavigation.medical_services.model.HealthCareCityInfo;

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
public class MedicalServicesTest {

    private static final LatLng NEW_YORK = new LatLng(40.7128, -74.0060);

    private String base;
    private MedicalServicesPrepareActivity activity;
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
    public void pointsMapShowsAMarkerPerHealthCarePoint() throws Exception {
        openFromSplash();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof CustomProgressBar && spinner.isShowing());

        waitUntil(() -> !spinner.isShowing());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(NEW_YORK, 10));
        String drawn = drawMap();
        String icon = "resource:com.normerex.tacticalnavigation:drawable/medical_services_ic_location_1";
        assertEquals(8, drawn.split(icon, -1).length - 1);
        // New York's marker stands on the centre of the map (64 px icon, bottom middle on the point).
        assertTrue(drawn.contains(icon + " at (328,520)"));
    }

    @Test
    public void markerTapShowsTheCityDialog() throws Exception {
        openFromSplash();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        tapMarkerAt(NEW_YORK);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Dialog dlg = waitForCityDialog();

        assertEquals("Health Care in New York, NY, United States", text(dlg, R.id.healthCareInfoDlgCityName));
        TextView index = dlg.findViewById(R.id.healthCareInfoDlgIndexTxt);
        assertEquals("63.48", index.getText().toString().trim());
        assertEquals(color(R.color.medical_services_light_green), index.getCurrentTextColor());
        assertEquals("70.20 High", text(dlg, R.id.healthCareInfoDlgStaffSkillTxt));
        assertEquals("47.30 Moderate", text(dlg, R.id.healthCareInfoDlgSpeedTxt));
        assertEquals("80.40 Very High", text(dlg, R.id.healthCareInfoDlgEquipmentTxt));
        assertEquals("63.10 High", text(dlg, R.id.healthCareInfoDlgAccuracyTxt));
        assertEquals("60.80 High", text(dlg, R.id.healthCareInfoDlgFriendlinessTxt));
        assertEquals("52.60 Moderate", text(dlg, R.id.healthCareInfoDlgSatisfactionResponsivenessTxt));
        assertEquals("31.90 Low", text(dlg, R.id.healthCareInfoDlgSatisfactionCoastTxt));
        assertEquals("70.40 High", text(dlg, R.id.healthCareInfoDlgConvenienceTxt));
        assertIndicatorInBand(dlg, 4);
    }

    @Test
    public void failedLoadShowsTheMessageAndRetries() throws Exception {
        System.setProperty("tacticalnavigation.healthcare.url", base + "no-such-api/");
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

        fix(40.1792, 44.4991);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(new LatLng(40.1792, 44.4991), map.getCameraPosition().target);
        assertEquals(16, map.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void missingCityPageHidesTheSpinnerWithoutDialog() throws Exception {
        openFromSplash();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        System.setProperty("tacticalnavigation.numbeo.url", base + "gone/");

        tapMarkerAt(NEW_YORK);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof CustomProgressBar);
        waitUntil(() -> !spinner.isShowing());

        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressBar);
    }

    @Test
    public void careIndexBandsGiveColourAndIndicatorPlace() throws Exception {
        openFromSplash();
        Object[][] cases = {
                {"13.99", 0, R.color.medical_services_red},
                {"14", 1, R.color.medical_services_dark_orange},
                {"41.9", 2, R.color.medical_services_light_orange},
                {"55", 3, R.color.medical_services_yellow},
                {"84", 6, R.color.medical_services_dark_green}};
        for (Object[] c : cases) {
            HealthCareCityInfo info = new HealthCareCityInfo();
            info.cityName = "Cairo, Egypt";
            info.careIndex = (String) c[0];
            activity.commonUtility.showHealthCareInfoDlg(info);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dlg = ShadowDialog.getLatestDialog();
            TextView index = dlg.findViewById(R.id.healthCareInfoDlgIndexTxt);
            assertEquals((String) c[0], color((int) c[2]), index.getCurrentTextColor());
            assertIndicatorInBand(dlg, (int) c[1]);
            dlg.dismiss();
        }

        // An index that is not a number shows no dialog.
        HealthCareCityInfo info = new HealthCareCityInfo();
        info.careIndex = "n/a";
        Dialog before = ShadowDialog.getLatestDialog();
        activity.commonUtility.showHealthCareInfoDlg(info);
        assertEquals(before, ShadowDialog.getLatestDialog());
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
        MedicalServicesSplashActivity splash = Robolectric.setupActivity(MedicalServicesSplashActivity.class);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(MedicalServicesPrepareActivity.class, next).setup().get();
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
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.healthCareInfoDlgCityName) != null);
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
        ImageView scale = dlg.findViewById(R.id.healthCareInfoDlgScaleImg);
        ImageView indicator = dlg.findViewById(R.id.healthCareInfoDlgIndicatorImg);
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
