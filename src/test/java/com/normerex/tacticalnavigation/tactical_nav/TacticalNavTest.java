package com.normerex.tacticalnavigation.tactical_nav;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.utils.GridViewLocation;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TacticalNavTest {

    // The Eiffel Tower (MGRS 31UDQ 48252 11935) and the Arc de Triomphe.
    private static final double LAT = 48.858222, LNG = 2.2945;
    private static final double ARC_LAT = 48.873792, ARC_LNG = 2.295028;
    private static final long JUNE_21_12_05_09_UTC = 1718971509000L;

    private final Application app = ApplicationProvider.getApplicationContext();
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<TacticalNavMainActivity> main;
    private TacticalNavMapFragment fragment;
    private GoogleMap map;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The address lookup runs at once; its answer still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Starts the tool from its splash, which hands over to the map after 1.5 s. */
    private void startFromEntry() {
        ActivityController<TacticalNavSplashActivity> splash = Robolectric.buildActivity(TacticalNavSplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TacticalNavMainActivity.class.getName(), next.getComponent().getClassName());

        main = Robolectric.buildActivity(TacticalNavMainActivity.class, next).setup();
        idle();
        fragment = (TacticalNavMapFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private void answerAddress(String line) {
        Geocoder geocoder = ReflectionHelpers.getField(fragment, "geocoder");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        shadowOf(geocoder).setFromLocation(line == null ? Collections.emptyList() : Collections.singletonList(address));
    }

    /** Centres the map on the place and drops a pin there. */
    private void dropPin(double lat, double lng, String address) {
        answerAddress(address);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        idle();
        tap(main.get(), R.id.btnDropPin);
    }

    private static List<PinInfo> pins() {
        return new Select().from(PinInfo.class).orderBy("Id DESC").execute();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Opens the screen the last tap started. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    private static View row(Activity library, int position) {
        RecyclerView list = library.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types the name into the open name dialog and presses OK. */
    private static void answerNameDialog(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Two pins, the Arc the newer, both dropped on 21 June 2024 at 12:05:09 UTC. */
    private void dropTwoPins() {
        startFromEntry();
        dropPin(LAT, LNG, "Av. Gustave Eiffel, 75007 Paris, France");
        dropPin(ARC_LAT, ARC_LNG, "Pl. Charles de Gaulle, 75008 Paris, France");
        for (PinInfo pin : pins()) {
            pin.date = JUNE_21_12_05_09_UTC;
            pin.save();
        }
    }

    private ActivityController<TacticalNavLibItemDetailActivity> openEiffelDetail() {
        dropTwoPins();
        tap(main.get(), R.id.btnLibrary);
        Activity library = follow(main.get(), TacticalNavLibraryActivity.class).get();
        row(library, 1).findViewById(R.id.layInfo).performClick();
        return follow(library, TacticalNavLibItemDetailActivity.class);
    }

    // ---- one test a job

    @Test
    public void droppedPinIsSavedWithTheAddressOfTheMapCentre() {
        startFromEntry();
        fix(LAT, LNG);
        answerAddress("Av. Gustave Eiffel, 75007 Paris, France");
        tap(main.get(), R.id.btnDropPin);

        List<PinInfo> pins = pins();
        assertEquals(1, pins.size());
        assertEquals("Pin 1", pins.get(0).name);
        assertEquals("Av. Gustave Eiffel, 75007 Paris, France", pins.get(0).address);
        assertEquals(LAT, pins.get(0).lat, 1e-9);
        assertEquals(LNG, pins.get(0).lng, 1e-9);
        assertEquals(System.currentTimeMillis(), pins.get(0).date, 1000);
        assertEquals("Pin saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void libraryListsPinsNewestFirstAndSaysWhenItIsEmpty() {
        dropTwoPins();
        tap(main.get(), R.id.btnLibrary);
        ActivityController<TacticalNavLibraryActivity> library = follow(main.get(), TacticalNavLibraryActivity.class);

        View first = row(library.get(), 0);
        assertEquals("Pin 2", text(first, R.id.txtName));
        assertEquals("Pl. Charles de Gaulle, 75008 Paris, France", text(first, R.id.txtAddress));
        assertEquals("GMT12:05:09  FRI06.21.2024", text(first, R.id.txtDateTime));
        assertEquals("Pin 1", text(row(library.get(), 1), R.id.txtName));
        assertEquals(View.GONE, library.get().findViewById(R.id.libraryEmptyTextView).getVisibility());

        for (PinInfo pin : pins()) pin.delete();
        library.pause().resume();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, library.get().findViewById(R.id.libraryEmptyTextView).getVisibility());
        assertEquals(View.GONE, library.get().findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void libraryEditModeRenamesAndDeletesPins() {
        dropTwoPins();
        tap(main.get(), R.id.btnLibrary);
        Activity library = follow(main.get(), TacticalNavLibraryActivity.class).get();

        tap(library, R.id.btnEdit);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getResources().getDisplayMetrics().density * 84, row(library, 0).findViewById(R.id.layInfo).getTranslationX(), 0.5f);

        row(library, 0).findViewById(R.id.btnRename).performClick();
        answerNameDialog("Arc de Triomphe");
        assertEquals("Arc de Triomphe", pins().get(0).name);
        assertEquals("Arc de Triomphe", text(row(library, 0), R.id.txtName));

        row(library, 0).findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(1, pins().size());
        assertEquals("Pin 1", pins().get(0).name);
        assertEquals(1, ((RecyclerView) library.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void pinDetailShowsTimesFormatsAndTheMarkerWithItsInfoWindow() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        Activity detail = openEiffelDetail().get();

        assertEquals("LOCAL14:05:09", text(detail.findViewById(R.id.laySheet), R.id.localTimeTextView));
        assertEquals("GMT12:05:09", text(detail.findViewById(R.id.laySheet), R.id.gmtTimeTextView));
        assertEquals("FRI06.21.2024", text(detail.findViewById(R.id.laySheet), R.id.dateTextView));
        assertEquals("48.858222°   2.294500°", text(detail, R.id.txtCoord1));
        assertEquals("4851.4933N   00217.6700E", text(detail, R.id.txtCoord3));
        assertEquals("31UDQ 48252 11935", text(detail, R.id.txtCoord7));

        // The marker's info window, drawn over the map at the pin.
        assertEquals("Pin 1", text(detail, R.id.txtName));
        assertEquals("AV. GUSTAVE EIFFEL, 75007 PARIS, FRANCE", text(detail, R.id.txtAddress));
        assertEquals("GMT12:05:09\nFRI06.21.2024", text(detail, R.id.txtDateTime));
        GoogleMap detailMap = ReflectionHelpers.getField(detail, "mMap");
        assertEquals(LAT, detailMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, detailMap.getCameraPosition().zoom, 0f);
    }

    @Test
    public void detailRenamesOrRemovesThePin() {
        ActivityController<TacticalNavLibItemDetailActivity> controller = openEiffelDetail();
        Activity detail = controller.get();

        tap(detail, R.id.btnRename);
        answerNameDialog("Tower");
        assertEquals("Tower", pins().get(1).name);
        assertEquals("Tower", text(detail, R.id.txtName));

        tap(detail, R.id.btnRemovePin);
        assertEquals(1, pins().size());
        assertEquals("Pin 2", pins().get(0).name);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailSharesOrTextsTheAddressFormatsAndLink() {
        Activity detail = openEiffelDetail().get();

        tap(detail, R.id.shareButton);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Av. Gustave Eiffel, 75007 Paris, France\n\nDec Degs\n48.858222°   2.294500°\n"));
        assertTrue(shared.contains("MGRS,USNG\n31UDQ 48252 11935\n\n"));
        assertTrue(shared.endsWith("http://www.google.com/maps/place/48.858222,2.294500"));

        tap(detail, R.id.smsButton);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(shared, sms.getStringExtra("sms_body"));
    }

    @Test
    public void mapTypeMenuAndGridAreKept() {
        startFromEntry();
        tap(main.get(), R.id.mapModeButton);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(9, popup.getMenu().size());
        assertEquals("Night", popup.getMenu().getItem(5).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        GridViewLocation grid = main.get().findViewById(R.id.gridView);
        tap(main.get(), R.id.btnGrid);
        assertTrue(grid.getShowOnlyTarget());

        main.pause();
        SharedPreferences prefs = app.getSharedPreferences("Tactical Navigation", Context.MODE_PRIVATE);
        assertEquals(R.id.satellite, prefs.getInt("mapTypeId", 0));
        assertFalse(prefs.getBoolean("showGrid", true));
    }

    @Test
    public void tiltZoomAndMyLocationMoveTheCamera() {
        startFromEntry();
        fix(LAT, LNG);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);

        tap(main.get(), R.id.btn3D);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(67.5f, camera.tilt, 0f);
        assertEquals(17f, camera.zoom, 0f);
        tap(main.get(), R.id.btnZoomOut);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        tap(main.get(), R.id.btn3D);
        assertEquals(0f, map.getCameraPosition().tilt, 0f);
        tap(main.get(), R.id.btnZoomIn);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.0, -3.0)));
        idle();
        tap(main.get(), R.id.myLocationButton);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void settingsAreSavedAndTellAFriendShares() {
        startFromEntry();
        tap(main.get(), R.id.btnSettings);
        ActivityController<TacticalNavSettingsActivity> settings = follow(main.get(), TacticalNavSettingsActivity.class);
        Activity screen = settings.get();

        tap(screen, R.id.btnMagnetic);
        tap(screen, R.id.btnImperial);
        tap(screen, R.id.btnDateFormat2);
        tap(screen, R.id.btnTimeFormat12);
        assertTrue(screen.findViewById(R.id.btnTimeFormat12).isSelected());
        assertFalse(screen.findViewById(R.id.btnTimeFormat24).isSelected());
        settings.pause();

        SharedPreferences prefs = app.getSharedPreferences("Tactical Navigation", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("isTrueNorth", true));
        assertFalse(prefs.getBoolean("isMetric", true));
        assertEquals(1, prefs.getInt("dateFormatType", 0));
        assertEquals(1, prefs.getInt("timeFormatType", 0));

        ((TacticalNavSettingsActivity) screen).btnTell_Click(null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.normerex.tacticalnavigation"));
    }

    // ---- rules the jobs rest on

    @Test
    public void libraryFollowsTheDateAndTimeFormatSettings() {
        dropTwoPins();
        tap(main.get(), R.id.btnSettings);
        Activity settings = follow(main.get(), TacticalNavSettingsActivity.class).get();
        tap(settings, R.id.btnDateFormat2);
        tap(settings, R.id.btnTimeFormat12);

        tap(main.get(), R.id.btnLibrary);
        Activity library = follow(main.get(), TacticalNavLibraryActivity.class).get();

        assertEquals("GMT12:05 PM  FRI21.06.2024", text(row(library, 0), R.id.txtDateTime));
    }

    @Test
    public void detailSheetHidesOnATapAndComesBackFromTheInfoWindow() {
        Activity detail = openEiffelDetail().get();
        View sheet = detail.findViewById(R.id.laySheet);

        sheet.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, sheet.getVisibility());

        // The info window is clicked as a whole, as on the real map.
        ((View) detail.findViewById(R.id.txtName).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(1f, sheet.getAlpha(), 0f);
    }

    @Test
    public void pinWithoutAnAddressKeepsItsCoordinates() {
        startFromEntry();
        dropPin(LAT, LNG, null);

        assertEquals("48.858222, 2.294500", pins().get(0).address);
    }

    @Test
    public void detailOfAMissingPinCloses() {
        Intent intent = new Intent(app, TacticalNavLibItemDetailActivity.class).putExtra("id", 42L);
        TacticalNavLibItemDetailActivity detail = Robolectric.buildActivity(TacticalNavLibItemDetailActivity.class, intent).setup().get();

        assertTrue(detail.isFinishing());
        assertNull(ReflectionHelpers.getField(detail, "pinInfo"));
    }
}
