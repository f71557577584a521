/*
 * Drives the net-cell tool end to end under Robolectric. Each test opens the start screen and
 * follows the intent it fires into the main activity. It then switches bottom-navigation tabs and
 * works the tower locator, cell-ID map, SIM info and GPS test screens through their views, shadows
 * and simulated fixes. setUp builds the same fake device for every test: one registered LTE cell,
 * one active subscription, GPS and network providers on, accelerometer and magnetometer present,
 * and location and phone permissions granted. The two shadow fields let tests push location, GNSS
 * and NMEA updates, or change telephony state, after the screens are up.
 */
package com.normerex.tacticalnavigation.net_cell;

import static com.normerex.tacticalnavigation.Locations.realtimeFix;
import static com.normerex.tacticalnavigation.Screens.idle;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.waitFor;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.StubServers;
import com.normerex.tacticalnavigation.net_cell.ui.NetCellStartActivity;
import com.normerex.tacticalnavigation.net_cell.ui.gpstest.GPSTestFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Robolectric gives each test a fresh application and fresh shadow state, so setUp rebuilds the
 * whole fake device every time.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCellTest {

    /**
     * Shadow of the location service. Tests feed fixes, GNSS status and NMEA sentences through it,
     * and one test turns the GPS provider off on it to reach the GPS-off dialog.
     */
    private ShadowLocationManager locations;
    /**
     * Shadow of the telephony service, kept so tests can change the operator name or network type
     * before or after the screens read them.
     */
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        // Started first in every test, before any activity is built.
        StubServers.start();
        // Picasso's singleton takes its context from this provider; registering it here lets
        // screens that load images call Picasso without failing.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = ApplicationProvider.getApplicationContext();
        // These grants are the default. simInfoIsReadOnceThePhonePermissionIsGranted denies phone
        // state again before it opens the tool.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled. The calibration test turns GPS off later to make the GPS
        // tab show its enable dialog.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // getDefaultSensor finds only sensors added here. The compass check reads both back from
        // the activity's SensorManager.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        // A T-Mobile US SIM on LTE, served by cell 26881537 of area 12345.
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // MCC 310 and MNC 260 joined together. The tower screen shows them split as "310 260", and
        // SIM info shows them whole as the operator code.
        telephony.setNetworkOperator("310260");
        telephony.setNetworkOperatorName("T-Mobile");
        telephony.setNetworkCountryIso("us");
        // newerNetworkTypesAreNamed replaces this with NR before opening the tool.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // MCC, MNC, TAC and cell ID match the first query in the cell search test, so that search
        // finds this cell.
        CellIdentityLte identity = CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                .setCi(26881537).setPci(101).setTac(12345).setEarfcn(5110).build();
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(identity)
                .setCellSignalStrength(new CellSignalStrengthLte(-65, -85, -9, 12, 0, 1)).build();
        // Exactly one cell, so the SIM info neighbour list has a single row, numbered 0.
        telephony.setAllCellInfo(Collections.singletonList(cell));
        // One active subscription in slot 0 fills the SIM 1 block and leaves the SIM 2 line
        // hidden. simInfoOpensWithNoActiveSubscription empties this list.
        ShadowSubscriptionManager subscriptions = shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE));
        subscriptions.setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setCarrierName("T-Mobile").setCountryIso("us").buildSubscriptionInfo());
    }

    // ---- helpers

    private static Location fix(double lat, double lon) {
        Location location = realtimeFix(lat, lon);
        // The 5 m accuracy is what the altitude line shows as "± 5 M" and the satellites dialog
        // shows as "5.0 M".
        location.setAccuracy(5f);
        return location;
    }

    /** The tool as the hub opens it: the start screen, then the main screen 1.5 s later. */
    private NetCellMainActivity open() throws InterruptedException {
        // setup() takes the start activity through create, start and resume, so it schedules its
        // hand-off.
        NetCellStartActivity start = Robolectric.buildActivity(NetCellStartActivity.class).setup().get();
        // Waits until the start screen has fired its intent. peek leaves the intent queued so the
        // next line can take it.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 200);
        Intent next = shadowOf(start).getNextStartedActivity();
        // Checks that the hand-off targets the main activity before that intent is used to build
        // it.
        assertEquals(NetCellMainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent passes along any extras the start screen set.
        NetCellMainActivity activity = Robolectric.buildActivity(NetCellMainActivity.class, next).setup().get();
        idle(500);
        return activity;
    }

    // ---- jobs

    @Test
    public void towerLocatorDrawsTheServingTowerWithDistanceAndCellInfo() throws Exception {
        NetCellMainActivity activity = open();
        View root = activity.findViewById(android.R.id.content);
        // Network type, operator, MCC/MNC, RSRP and TAC all come from the telephony fake in setUp,
        // before any fix arrives.
        assertEquals("LTE", text(root, R.id.tower_loc_sim_connect_type));
        assertTrue(text(root, R.id.tower_loc_sim_operator_txt).startsWith("T-Mobile"));
        assertEquals("310 260", text(root, R.id.tower_loc_info_right_mccmnc_info_txt));
        assertEquals("-85 dBm", text(root, R.id.tower_loc_info_left_rsrp_info_txt));
        assertEquals("12345", text(root, R.id.tower_loc_info_left_tac_info_txt));

        // 300 m south of tower 26881537 (39.7401, -104.9885)
        locations.simulateLocation(fix(39.7374, -104.9885));
        // Worked distance: 39.7401 − 39.7374 = 0.0027° of latitude. At about 111.2 km per degree
        // that is roughly 300.2 m, shown as "300 M".
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.marker_textview).equals("300 M"), 200);
        // The spinner is hidden once both the fix and the tower position are known.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.tower_loc_progress_bar).getVisibility());
        assertTrue(text(root, R.id.tower_loc_locale_txt).startsWith("LOCAL"));

        // The compass arrow turns with the heading (its filter needs a few readings to settle).
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Feeds accelerometer and magnetometer readings for a device lying flat. The assertion
        // only checks that an arrow animation was started, not its angle.
        flat(sensorManager, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{-20f, 0f, -40f}, 10);
        assertNotNull(root.findViewById(R.id.towercompassImg).getAnimation());
    }

    /**
     * getMapAsync hands the map to a callback, so a one-slot array carries it out of the lambda.
     * idle(100) gives the callback its turn, and the result is null if the callback has not run by
     * then.
     */
    private static GoogleMap map(Fragment owner, int mapId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) owner.getChildFragmentManager().findFragmentById(mapId)).getMapAsync(m -> map[0] = m);
        idle(100);
        return map[0];
    }

    /**
     * The fragment now shown in the main activity's container, which tab() replaces.
     */
    private static Fragment current(NetCellMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.netCellFragmentContainer);
    }

    /**
     * Setting the selected item runs the navigation listener just as a tap would.
     */
    private static void tab(NetCellMainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.netCellBottomNav)).setSelectedItemId(item);
        idle(500);
    }

    /** A tap on the map just above its centre, where a marker at the camera target is drawn. */
    private static void tapMapCentre(Fragment owner, int mapId) {
        View mapView = owner.getChildFragmentManager().findFragmentById(mapId).requireView();
        // The 4-unit upward offset is in raw pixels, not dp.
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 4;
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart, so the map reads a tap rather than a
        // drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    @Test
    public void towerLocatorRulerShowsAFifthOfTheMapWidthAtEachZoom() throws Exception {
        NetCellMainActivity activity = open();
        Fragment towerLoc = current(activity);
        View root = towerLoc.requireView();
        GoogleMap map = map(towerLoc, R.id.tower_loc_map);
        locations.simulateLocation(fix(39.7374, -104.9885));
        waitFor(() -> text(root, R.id.marker_textview).equals("300 M"), 200);
        View mapView = towerLoc.getChildFragmentManager().findFragmentById(R.id.tower_loc_map).requireView();
        // Three zoom levels. Each press of the in button adds one zoom step, which halves the
        // metres across, and the expected value is recomputed from the live camera each time.
        for (int step = 0; step < 3; step++) {
            // Web-mercator metres across the map's width (256 dp span the equator at zoom 0); the
            // ruler cuts the fifth to whole metres.
            double metres = mapView.getWidth() / mapView.getResources().getDisplayMetrics().density
                    * 40075016.686 * Math.cos(Math.toRadians(map.getCameraPosition().target.latitude))
                    / (256 * Math.pow(2, map.getCameraPosition().zoom));
            // Worked example: a 360 dp map at latitude 39.74° and zoom 15 spans 360 × 40075016.686
            // × cos 39.74° / (256 × 2^15), about 1322 m, so the label should read about 264M. The
            // tolerance, 1 m plus 1% of that fifth, is about 3.6 m.
            assertEquals(metres / 5, Integer.parseInt(text(root, R.id.tower_loc_unit_txt).replace("M", "")), 1 + metres / 500);
            root.findViewById(R.id.tower_loc_map_in_btn).performClick();
            idle(100);
        }
    }

    @Test
    public void mapControlsChangeTypeZoomRulerUnitsAndRecentre() throws Exception {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavCellIdMap);
        Fragment cellIdMap = current(activity);
        View root = cellIdMap.requireView();
        GoogleMap map = map(cellIdMap, R.id.map);
        locations.simulateLocation(fix(40.1776, 44.5126));
        // The loader reaching GONE marks the end of the tower load for the fix.
        waitFor(() -> root.findViewById(R.id.cell_id_map_loader).getVisibility() == View.GONE, 200);

        // styled normal, plain normal, hybrid, satellite, terrain, styled normal
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
                GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        // Each click moves the type on by one. getMapType cannot tell a styled map from a plain
        // one, so both normal states expect MAP_TYPE_NORMAL, and five clicks bring the map back to
        // where it began.
        for (int type : types) {
            root.findViewById(R.id.cell_id_map_map_type_btn).performClick();
            assertEquals(type, map.getMapType());
        }
        float zoom = map.getCameraPosition().zoom;
        // Zooming in and then out, one level each way, must return to the starting zoom.
        root.findViewById(R.id.cell_id_map_map_in_btn).performClick();
        idle(100);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01f);
        root.findViewById(R.id.cell_id_map_map_out_btn).performClick();
        idle(100);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01f);

        // The ruler button toggles. The first press hides the ruler image, and the second shows
        // the ruler again with its length label.
        root.findViewById(R.id.cell_id_map_map_ruler_btn).performClick();
        assertEquals(View.INVISIBLE, root.findViewById(R.id.cell_id_map_ruler_iw).getVisibility());
        root.findViewById(R.id.cell_id_map_map_ruler_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.cell_id_map_unit_txt).getVisibility());
        // Metric is the default unit. The imperial button rewrites the same label in feet.
        assertTrue(text(root, R.id.cell_id_map_unit_txt).matches("\\d+M"));
        root.findViewById(R.id.cell_id_map_imperial_btn).performClick();
        assertTrue(text(root, R.id.cell_id_map_unit_txt).matches("\\d+Ft"));

        // Moves the camera off the fix first, so recentring has something to undo.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.1790, 44.5100)));
        idle(200);
        root.findViewById(R.id.cell_id_map_map_curr_location_btn).performClick();
        idle(200);
        // Recentring goes to the last simulated fix, not to the camera target set above.
        assertEquals(40.1776, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(44.5126, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void cellIdMapLoadsTowersAroundTheFixShowsTheTappedOneAndShares() throws Exception {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavCellIdMap);
        Fragment cellIdMap = current(activity);
        View root = cellIdMap.requireView();
        GoogleMap map = map(cellIdMap, R.id.map);
        // Yerevan, on GSM cell 10231; the MCC comes from the country (283).
        locations.simulateLocation(fix(40.1776, 44.5126));
        waitFor(() -> root.findViewById(R.id.cell_id_map_loader).getVisibility() == View.GONE, 200);
        // A fix on this screen zooms the camera in to 18.
        assertEquals(18f, map.getCameraPosition().zoom, 0.01f);

        // The marker at the camera target sits on the fix itself, so this tap selects the serving
        // tower there and opens the cell panel.
        tapMapCentre(cellIdMap, R.id.map);
        assertEquals(View.VISIBLE, root.findViewById(R.id.cell_id_map_current_cell_layout).getVisibility());
        assertEquals("283", text(root, R.id.cell_id_map_mcc_info_txt));
        assertEquals("10231", text(root, R.id.cell_id_map_cid_info_txt));
        assertEquals("GSM", text(root, R.id.cell_id_map_cid_radiotype_txt));
        assertEquals("52 measurements", text(root, R.id.cell_id_map_measurements_txt));
        // created 1451606400 s
        assertTrue(text(root, R.id.cell_id_map_created_info_txt).startsWith("2016-01-01"));

        root.findViewById(R.id.cell_id_map_share_btn).performClick();
        // Sharing starts a chooser, and the real send intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the panel's fields in the order MCC, MNC, LAC, CID, radio
        // type.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("MCC:283 MNC:1 LAC:1001 CID:10231 Radio Type:GSM"));

        // Moving 1.5 km away reloads the towers around the new centre; the tapped cell is not
        // among them, so the panel asks for a tap again.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.1840, 44.4970)));
        // Worked distance from the fix: 0.0064° north is about 712 m, and 0.0156° west at cos
        // 40.18° ≈ 0.764 is about 1325 m, about 1.5 km in all. The panel turning INVISIBLE marks
        // the reload.
        waitFor(() -> root.findViewById(R.id.cell_id_map_current_cell_layout).getVisibility() == View.INVISIBLE, 200);
        assertEquals(View.VISIBLE, root.findViewById(R.id.cell_id_map_push_on_txt).getVisibility());
    }

    @Test
    public void cellSearchSelectsTheFoundCellAndReportsAMiss() throws Exception {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavCellIdMap);
        View root = current(activity).requireView();
        locations.simulateLocation(fix(39.7392, -104.9903));
        idle(500);

        root.findViewById(R.id.cell_id_map_open_search_btn).performClick();
        // Opening the search shows the four-field form.
        assertEquals(View.VISIBLE, root.findViewById(R.id.cell_id_map_search_layout).getVisibility());
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_mcc_edittext)).setText("310");
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_mnc_edittext)).setText("260");
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_lac_edittext)).setText("12345");
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_cellid_edittext)).setText("26881537");
        root.findViewById(R.id.cell_id_map_search_layout_search_btn).performClick();
        // Submitting hides the form at once, before the lookup result arrives.
        assertEquals(View.GONE, root.findViewById(R.id.cell_id_map_search_layout).getVisibility());
        waitFor(() -> text(root, R.id.cell_id_map_cid_info_txt).equals("26881537"), 200);
        assertEquals("LTE", text(root, R.id.cell_id_map_cid_radiotype_txt));
        // The found cell's latitude is shown with six decimals. It is the same tower position used
        // in the distance tests.
        assertEquals("39.740100", text(root, R.id.cell_id_map_lat_info_txt));
        // The fields are cleared after a search, so the second search types all four again.
        assertEquals("", text(root, R.id.cell_id_map_search_layout_mcc_edittext));

        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_mcc_edittext)).setText("310");
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_mnc_edittext)).setText("260");
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_lac_edittext)).setText("1");
        ((EditText) root.findViewById(R.id.cell_id_map_search_layout_cellid_edittext)).setText("1");
        root.findViewById(R.id.cell_id_map_search_layout_search_btn).performClick();
        // A miss is reported only by this toast.
        waitFor(() -> "Cell not found!".equals(ShadowToast.getTextOfLatestToast()), 200);
    }

    @Test
    public void placeSearchLoadsTheTowersAroundThePlace() throws Exception {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavCellIdMap);
        Fragment cellIdMap = current(activity);
        View root = cellIdMap.requireView();
        GoogleMap map = map(cellIdMap, R.id.map);

        root.findViewById(R.id.cell_id_map_map_search_btn).performClick();
        // Autocomplete is started for a result, so its reply comes back through receiveResult
        // rather than as a new activity.
        Intent autocomplete = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AutocompleteActivity.class.getName(), autocomplete.getComponent().getClassName());
        // The place the autocomplete screen found: Republic Square, Yerevan (on GSM cell 10231)
        Intent place = new Intent().putExtra("places.name", "Republic Square")
                .putExtra("places.latitude", 40.1776).putExtra("places.longitude", 44.5126);
        // Delivered as the platform would deliver it when the autocomplete screen closes with
        // RESULT_OK. The map must then move to these coordinates and load the towers there.
        shadowOf(activity).receiveResult(autocomplete, Activity.RESULT_OK, place);
        waitFor(() -> root.findViewById(R.id.cell_id_map_loader).getVisibility() == View.GONE, 200);
        assertEquals(40.1776, map.getCameraPosition().target.latitude, 1e-6);
        tapMapCentre(cellIdMap, R.id.map);
        // This is the same cell the fix test finds, so a place and a fix at one point load the
        // same towers.
        assertEquals("10231", text(root, R.id.cell_id_map_cid_info_txt));
    }

    @Test
    public void simInfoShowsTheSimSignalOperatorAndNeighbourCellsAndRefreshes() throws Exception {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavSimInfo);
        View root = current(activity).requireView();
        assertEquals("Operator: T-Mobile", text(root, R.id.sim_info_sim1_operator_txt));
        assertEquals("Network type: LTE", text(root, R.id.sim_info_sim1_network_type_txt));
        assertEquals("Operator code: 310260", text(root, R.id.sim_info_sim1_operator_code_txt));
        assertEquals("Country code: US", text(root, R.id.sim_info_sim1_country_code_txt));
        assertEquals("State: READY", text(root, R.id.sim_info_sim1_state_txt));
        // The first signal line starts with the RSRP as a decimal.
        assertTrue(text(root, R.id.sim_info_sim1_api1_txt).startsWith("-85.0 dBm asu "));
        // (130 - 85) * 1.25
        assertEquals(56, ((ProgressBar) root.findViewById(R.id.sim_info_sim1_seekbar)).getProgress());
        // Only one subscription is active, so the second SIM's line stays hidden.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.sim_info_sim2_api1_txt).getVisibility());
        assertEquals("Phone type: GSM", text(root, R.id.sim_info_common_phone_type_txt));
        RecyclerView cells = root.findViewById(R.id.sim_info_cells_rw);
        assertEquals(1, cells.getAdapter().getItemCount());
        // Rows are numbered from 0 and start with the registered cell's MCC and MNC.
        assertTrue(text(cells.getChildAt(0), R.id.item_sim_info_cell_txt1).startsWith("0)MCC: 310 MNC:260"));

        // Changes the operator behind the screen's back; the label may change only after a
        // refresh.
        telephony.setNetworkOperatorName("Verizon");
        root.findViewById(R.id.sim_info_refesh_btn).performClick();
        // The progress bar shows right after the click and is hidden again once the refresh delay
        // has passed. Only then does the label carry the new name.
        assertEquals(View.VISIBLE, root.findViewById(R.id.sim_info_refresh_progressbar).getVisibility());
        idle(3100);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.sim_info_refresh_progressbar).getVisibility());
        assertEquals("Operator: Verizon", text(root, R.id.sim_info_sim1_operator_txt));
    }

    @Test
    public void simInfoOpensWithNoActiveSubscription() throws Exception {
        // Called with no arguments, this leaves an empty subscription list.
        shadowOf((SubscriptionManager) ApplicationProvider.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos();
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavSimInfo);
        View root = current(activity).requireView();
        // The cell list still shows the one cell from setUp even with no subscription.
        assertEquals(1, ((RecyclerView) root.findViewById(R.id.sim_info_cells_rw)).getAdapter().getItemCount());
    }

    /** The GPS test tab, its calibration notice closed. */
    private NetCellMainActivity openGpsTest() throws InterruptedException {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavGpsTest);
        // Entering the tab shows the calibration notice while it is enabled. Closing it here means
        // dialogs opened later are not confused with it.
        Dialog calibration = ShadowDialog.getLatestDialog();
        calibration.findViewById(R.id.calibrationDlgOk).performClick();
        return activity;
    }

    private static void clickButton(NetCellMainActivity activity, int textId) {
        ViewGroup screen = (ViewGroup) current(activity).requireView();
        // Every direct child of the screen root must be a Button, or the cast throws
        // ClassCastException. The first child whose text equals the string resource is clicked.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (((Button) screen.getChildAt(i)).getText().toString().equals(activity.getString(textId))) {
                screen.getChildAt(i).performClick();
                idle(500);
                return;
            }
        }
        // If no button matches, the test fails and names the label it looked for.
        throw new AssertionError("no button " + activity.getString(textId));
    }

    private static GnssStatus status() {
        // Two satellites. GPS 5 has 42 dB-Hz at elevation 45° and azimuth 30° and is used in the
        // fix. GLONASS 3 has 35 dB-Hz at 20° and 200° and is not used. That gives two in view and
        // one in use.
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 42f, 45f, 30f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 35f, 20f, 200f, true, true, false, false, 0f, false, 0f)
                .build();
    }

    @Test
    public void gpsMapRecentresOnTheFixAndPlotsTheSatellites() throws Exception {
        NetCellMainActivity activity = openGpsTest();
        clickButton(activity, R.string.net_cell_gps_map);
        View root = activity.findViewById(android.R.id.content);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        idle(100);
        locations.simulateGnssStatus(status());
        locations.simulateLocation(fix(39.7392, -104.9903));
        idle(200);
        // One child view is added per satellite in the status.
        assertEquals(2, ((RelativeLayout) root.findViewById(R.id.mapInsertSatelsLyt)).getChildCount());
        assertEquals(39.7392, map[0].getCameraPosition().target.latitude, 1e-6);
        // The map recentres on the fix at zoom 16.
        assertEquals(16f, map[0].getCameraPosition().zoom, 0.01f);

        // The map icon leaves this page and brings back the GPS test fragment.
        root.findViewById(R.id.mapIcon).performClick();
        idle(500);
        assertTrue(current(activity) instanceof GPSTestFragment);
    }

    @Test
    public void coordinatesPageShowsTheFixInSevenFormatsAndCopiesAndShares() throws Exception {
        NetCellMainActivity activity = openGpsTest();
        clickButton(activity, R.string.net_cell_gps_map);
        // Worked fix: 48.8582225 N, 2.2945005 E falls in UTM zone 31 (0° to 6° E) and latitude
        // band U (48° to 56° N). That gives the 31U prefix of the grid reference checked below.
        locations.simulateLocation(fix(48.8582225, 2.2945005));
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.coordinatesSeven).length() > 0, 200);
        View root = activity.findViewById(android.R.id.content);
        assertEquals("31UDQ 48252 11935", text(root, R.id.coordinatesSeven));
        // Six-decimal degrees with hemisphere letters; the gap before the longitude is part of the
        // expected text.
        assertEquals("48.858222N    2.294500E", text(root, R.id.coordinatesTwo));

        // Copy puts the formatted coordinates on the clipboard and confirms with a toast.
        root.findViewById(R.id.mapCopyLyt).performClick();
        waitFor(() -> "Copied".equals(ShadowToast.getTextOfLatestToast()), 200);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("31UDQ 48252 11935"));
        root.findViewById(R.id.mapShareLyt).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 200);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share sends exactly the text that copy put on the clipboard.
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gpsInfoPageShowsSunAltitudeSpeedAndThePressure() throws Exception {
        NetCellMainActivity activity = openGpsTest();
        clickButton(activity, R.string.net_cell_gps_map);
        ((ViewPager) activity.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        idle(500);
        Location location = fix(39.7392, -104.9903);
        location.setAltitude(1609.4);
        location.setSpeed(10f);
        locations.simulateLocation(location);
        // The stand-in's Denver station reports 1016 hPa.
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.gpsInfoPressure).endsWith(" mbar"), 200);
        View root = activity.findViewById(android.R.id.content);
        // The pressure is parsed as a number, so only its value matters, not its decimal format.
        assertEquals(1016.0, Double.parseDouble(text(root, R.id.gpsInfoPressure).replace(" mbar", "")), 0.01);
        // The altitude of 1609.4 is cut to whole metres, and the ± part is the fix accuracy of 5
        // m.
        assertEquals("1609 M \u00b1 5 M", text(root, R.id.gpsInfoAltitude));
        // 10 m/s × 3.6 = 36.0 km/h.
        assertTrue(text(root, R.id.gpsInfoSpeed).startsWith("36.0 KPH"));
        // Only the shape of the sunrise time is checked, because its value depends on the current
        // date.
        assertTrue(text(root, R.id.gpsInfoSunRiseOfficial).matches("SUNRISE: \\d{1,2}:\\d\\d [ap]m"));
    }

    @Test
    public void settingsDialogSavesConstellationsUnitsAndScreenOn() throws Exception {
        NetCellMainActivity activity = openGpsTest();
        clickButton(activity, R.string.net_cell_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // GLONASS starts enabled, so this click turns it off. The single satellite drawn at the
        // end proves it.
        dialog.findViewById(R.id.settingsDlgGLONAS).performClick();
        dialog.findViewById(R.id.settingsDlgScreenOn).performClick();
        dialog.findViewById(R.id.settingsDlgImperial).performClick();
        // Nothing takes effect until save.
        dialog.findViewById(R.id.settingsDlgSave).performClick();
        assertEquals("Imperial", activity.configSettings.getUnit());
        // The GLONASS flag is applied asynchronously, so the test waits for it, while the unit is
        // checked at once.
        waitFor(() -> !activity.glonasEnabled, 200);
        // Screen-on sets FLAG_KEEP_SCREEN_ON in the window's attributes.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The map leaves GLONASS out now.
        clickButton(activity, R.string.net_cell_gps_map);
        locations.simulateGnssStatus(status());
        idle(200);
        // Of the two satellites, only the GPS one is drawn.
        assertEquals(1, ((RelativeLayout) activity.findViewById(R.id.mapInsertSatelsLyt)).getChildCount());
    }

    @Test
    public void satellitesDialogCountsConstellationsAndShowsAccuracyAndDop() throws Exception {
        NetCellMainActivity activity = openGpsTest();
        clickButton(activity, R.string.net_cell_satellites);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View d = dialog.findViewById(android.R.id.content);
        locations.simulateGnssStatus(status());
        // A GSA sentence with satellite 05 in use and PDOP 2.5, HDOP 1.2, VDOP 2.2. The dialog
        // shows the first two.
        locations.simulateNmeaMessage("$GPGSA,A,3,05,,,,,,,,,,,,2.5,1.2,2.2*3C", System.currentTimeMillis());
        locations.simulateLocation(fix(39.7392, -104.9903));
        waitFor(() -> text(d, R.id.satellitesDlgInView).equals("2") && text(d, R.id.satelLitesDlgHdop).equals("1.2")
                && text(d, R.id.satellitesDlgAccurHorizontalMeter).equals("5.0 M"), 200);
        // In-use counts follow usedInFix in the status: GPS 5 is used, GLONASS 3 is not.
        assertEquals("1", text(d, R.id.satellitesDlgInUse));
        assertEquals("1", text(d, R.id.satellitesDlgGpsInUse));
        assertEquals("1", text(d, R.id.satellitesDlgGloInView));
        assertEquals("0", text(d, R.id.satellitesDlgGloInUse));
        assertEquals("2.5", text(d, R.id.satelLitesDlgPdop));
    }

    @Test
    public void calibrationNoticeCanBeTurnedOffAndGpsOffDialogOpensLocationSettings() throws Exception {
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavGpsTest);
        // Ticking don't-show-again turns calibration off in the saved settings at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.calibrationDlgDontShowAgainLyt).performClick();
        assertFalse(activity.configSettings.getCalibration());
        tab(activity, R.id.netCellNavSimInfo);
        // Clears the dialog record, so getLatestDialog below can only return a dialog shown after
        // this point.
        ShadowDialog.reset();
        // With GPS off and calibration off, entering the tab shows the enable-GPS dialog instead
        // of the notice.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tab(activity, R.id.netCellNavGpsTest);
        Dialog gpsOff = ShadowDialog.getLatestDialog();
        assertNotNull(gpsOff.findViewById(R.id.gpsEnableDlgYesBtn));
        gpsOff.findViewById(R.id.gpsEnableDlgYesBtn).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 200);
        // Yes opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // ---- rules

    @Test
    public void towerDistanceFollowsTheUnitButtons() throws Exception {
        NetCellMainActivity activity = open();
        View root = activity.findViewById(android.R.id.content);
        locations.simulateLocation(fix(39.7374, -104.9885));
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.marker_textview).equals("300 M"), 200);
        root.findViewById(R.id.tower_loc_imperial_btn).performClick();
        // 300 m ÷ 0.3048 m per foot = 984.25, shown as 984 Ft.
        assertEquals("984 Ft", text(root, R.id.marker_textview));
        root.findViewById(R.id.tower_loc_metric_btn).performClick();
        // Switching back shows the metres again rather than converting the feet value a second
        // time.
        assertEquals("300 M", text(root, R.id.marker_textview));
    }

    @Test
    public void simInfoIsReadOnceThePhonePermissionIsGranted() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        NetCellMainActivity activity = open();
        tab(activity, R.id.netCellNavSimInfo);
        View root = current(activity).requireView();
        // Without the permission, the operator label stays empty.
        assertEquals("", text(root, R.id.sim_info_sim1_operator_txt));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The test calls the result callback itself with request code 101, after granting through
        // the shadow, as the platform would after the user allows it.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The operator is read in the callback itself, with no tab switch.
        assertEquals("Operator: T-Mobile", text(root, R.id.sim_info_sim1_operator_txt));
    }

    @Test
    public void newerNetworkTypesAreNamed() throws Exception {
        // NR must be named 5G on both the tower screen and SIM info.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        NetCellMainActivity activity = open();
        assertEquals("5G", text(activity.findViewById(android.R.id.content), R.id.tower_loc_sim_connect_type));
        tab(activity, R.id.netCellNavSimInfo);
        assertEquals("Network type: 5G", text(current(activity).requireView(), R.id.sim_info_sim1_network_type_txt));
    }
}
