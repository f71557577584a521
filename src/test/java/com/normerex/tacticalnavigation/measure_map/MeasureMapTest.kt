/*
 * Exercises the measure-map tool end to end. Each test starts MeasureMapMainActivity with a
 * simulated GPS fix at HOME, taps and drags on the map view, and checks the area and distance
 * panels, the map camera, the paths stored in LocationDatabase, the export files and intents, and
 * the settings screens with the preference keys they write. The tests are grouped as jobs, rules
 * and helpers. setUp has to run before start(): it starts the manifest providers, drops the cached
 * view-model factory, grants permissions and posts the fix. Taps are aimed by converting a LatLng
 * to view pixels through the map's visible region. Work that finishes off the main thread, such as
 * database saves and exports, is awaited with waitFor. Screens opened for a result are built by
 * hand from the started intent, and their result is handed back with returnResult.
 */
package com.normerex.tacticalnavigation.measure_map

import com.normerex.tacticalnavigation.ManifestProviders
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.normerex.tacticalnavigation.Application
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.compass_utm.utils.Compass
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.LocationDatabase
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.LocationItem
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.Path
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference.PreferenceManager
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapCoordinatesFormatTypesActivity
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapMainActivity
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapMeasurementUnitsActivity
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapSavedMeasurementsActivity
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapSettingsActivity
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.CoordinatesDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment.MeasureMapFragment
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.MapFragmentViewModel.SelectedTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MeasureMapTest {

    companion object {
        // The Eiffel Tower: MGRS 31UDQ 48252 11935 (WGS84). The square's corners are 50 m apart.
        private val HOME = LatLng(48.858222, 2.2945)
        /**
         * computeOffset takes a distance in metres and a heading in degrees clockwise from north.
         * NORTH is 50 m north of HOME, NORTH_EAST is 50 m east of that, and EAST is 50 m east of
         * HOME, so the four points form a square.
         */
        private val NORTH = SphericalUtil.computeOffset(HOME, 50.0, 0.0)
        private val NORTH_EAST = SphericalUtil.computeOffset(NORTH, 50.0, 90.0)
        private val EAST = SphericalUtil.computeOffset(HOME, 50.0, 90.0)
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each read builds a new PreferenceManager over the same application.
     */
    private val prefs get() = PreferenceManager(app)
    /**
     * The database currently open; the non-null assertion fails if none is.
     */
    private val db get() = LocationDatabase.currentOpenDb!!
    /**
     * Holds the latest start(), so a test can pause, stop, restart or destroy that activity.
     */
    private lateinit var controller: ActivityController<MeasureMapMainActivity>

    @Before
    fun setUp() {
        ManifestProviders.start()
        // Robolectric starts a new Application for each test in one class loader; the view-model
        // factory keeps the first one it saw unless it is let go.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // Both permissions are granted by default; deniedPermissionAsksForItInTheAppSettings
        // revokes them again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The 5 m accuracy is what the settings screen later shows as "+/- 5.0M".
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = HOME.latitude; longitude = HOME.longitude; accuracy = 5f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    // ---- jobs

    @Test
    fun mapShowsMyLocationZoomsAndShowsGridCircleAndCompass() {
        // Set before start() so the compass view is shown from the first layout.
        prefs.setValueForKey("user.pref.map.compass", true)
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // The sensors are registered before the activity starts so that the compass can find them.
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(magnetometer)
        val main = start()
        val map = map(main)

        // The camera is expected to centre on the fix at zoom 18.
        assertEquals(HOME.latitude, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(18f, map.cameraPosition.zoom, 0f)
        // The tap lands 5 px above the fix, on the location marker, and the test then looks for
        // "My Location" in the map view.
        tapMap(main, HOME, above = 5f)
        assertNotNull(findText(mapView(main), "My Location"))

        // Each zoom button moves the zoom by exactly one level.
        click(main, R.id.button_zoom_in)
        assertEquals(19f, map.cameraPosition.zoom, 0f)
        click(main, R.id.button_zoom_out)
        assertEquals(18f, map.cameraPosition.zoom, 0f)

        click(main, R.id.text_view_bottom_menu_grid)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.map_grid).visibility)
        click(main, R.id.text_view_top_menu_circle)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.focus_view_circle).visibility)

        val compass = main.findViewById<View>(R.id.imgCompass)
        assertEquals(View.VISIBLE, compass.visibility)
        // The compass smooths its readings, so the heading needs a few of them.
        repeat(10) {
            // An accelerometer reading of gravity along z describes a device lying flat.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0f, 0f, 9.81f)).build())
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
            .setValues(floatArrayOf(0f, 22f, -40f)).build())
        // A RotateAnimation on the compass image shows that a heading was applied.
        assertTrue(compass.animation is RotateAnimation)

        // The compass stops with the map's view.
        controller.pause().stop().destroy()
        // Destroying the activity has to unregister every Compass listener.
        assertTrue(shadowOf(sensors).listeners.none { it is Compass })
    }

    @Test
    fun mapTypePopupChangesTheMapAndKeepsTheChoice() {
        val main = start()
        click(main, R.id.button_map_type)
        pickMenuItem(R.id.satellite)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main).mapType)
        click(main, R.id.button_map_type)
        // Night keeps MAP_TYPE_NORMAL but stores 5, which is also the index of the Night item in
        // the popup.
        pickMenuItem(R.id.night)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(main).mapType)
        assertEquals(5, prefs.getValueForKey("user.pref.map.type", 0))
        // The night style switches the compass to its light drawable.
        assertEquals(R.drawable.measure_map_ic_compass_light,
            shadowOf(main.findViewById<View>(R.id.imgCompass).background).createdFromResId)

        // Opened again, the tool starts with the stored style, highlighted in the popup.
        controller.pause().stop().destroy()
        val again = start()
        assertEquals(R.drawable.measure_map_ic_compass_light,
            shadowOf(again.findViewById<View>(R.id.imgCompass).background).createdFromResId)
        click(again, R.id.button_map_type)
        // The stored choice is marked in the reopened popup by a ForegroundColorSpan on its title.
        val night = ShadowPopupMenu.getLatestPopupMenu().menu.getItem(5).title as Spanned
        assertEquals("Night", night.toString())
        assertEquals(0xFFAEFF00.toInt(), night.getSpans(0, night.length, ForegroundColorSpan::class.java)[0].foregroundColor)
    }

    @Test
    fun areaOfTappedPointsClosedIntoAPolygon() {
        val main = start()
        click(main, R.id.text_view_top_menu_area)
        // The add-marker button puts a point at the fix, HOME, before the three taps, which is why
        // the count is 4.
        click(main, R.id.image_button_add_marker)
        for (point in listOf(NORTH, NORTH_EAST, EAST)) tapMap(main, point)

        assertEquals("4", text(main, R.id.text_view_area_markers_count))
        // While the path is still open, the area stays at 0.0.
        assertEquals("0.0 m²", text(main, R.id.text_view_area_info_area))
        // Closing the path forms the polygon HOME–NORTH–NORTH_EAST–EAST, a 50 m square of 2500 m².
        click(main, R.id.image_button_close_polyline)
        // A 50 m square; the perimeter is the path's length, three sides (150 m = 492.1 ft).
        assertValue(2500.0, 5.0, "m²", text(main, R.id.text_view_area_info_area))
        assertValue(492.1, 0.3, "ft", text(main, R.id.text_view_area_perimeter))
    }

    @Test
    fun distanceAddsUpThePolylineInFeetThenMiles() {
        val main = start()
        click(main, R.id.text_view_top_menu_distance)
        // Zoom goes from 18 to 14, which keeps points up to 1.4 km away on screen.
        repeat(4) { click(main, R.id.button_zoom_out) }
        // a lies 400 m south of HOME, b 1000 m north of a, and c 800 m north of b.
        val a = SphericalUtil.computeOffset(HOME, 400.0, 180.0)
        val b = SphericalUtil.computeOffset(a, 1000.0, 0.0)
        val c = SphericalUtil.computeOffset(b, 800.0, 0.0)
        tapMap(main, a)
        tapMap(main, b)
        // 1000 m / 0.3048 = 3280.84 ft.
        assertValue(3280.8, 0.5, "ft", text(main, R.id.text_view_distance_value))
        tapMap(main, c)
        // 1800 m is over a mile (5280 ft): 1.1 mi.
        assertEquals("1.1 mi", text(main, R.id.text_view_distance_value))
        // Without add-marker, only the three tapped points count.
        assertEquals("3", text(main, R.id.text_view_distance_markers_count))
    }

    @Test
    fun pointsAreDraggedUndoneRedoneRemovedAndDiscarded() {
        val main = start()
        click(main, R.id.text_view_top_menu_area)
        for (point in listOf(NORTH, NORTH_EAST, EAST)) tapMap(main, point)
        assertEquals(3, fragment(main).measureMapViewModel.markerList.value!!.size)

        // Dragging changes point 1, NORTH_EAST, in place and leaves the list at three points.
        val moved = dragMarker(main, NORTH_EAST, 100f)
        val points = fragment(main).measureMapViewModel.latLngList.value!!
        assertEquals(3, points.size)
        assertEquals(moved.latitude, points[1].latitude, 1e-7)
        assertEquals(moved.longitude, points[1].longitude, 1e-7)

        // Undo drops the last point, and redo brings EAST back as the last one.
        click(main, R.id.imagebutton_undo_marker)
        assertEquals("2", text(main, R.id.text_view_area_markers_count))
        click(main, R.id.imagebutton_redu_marker)
        assertEquals("3", text(main, R.id.text_view_area_markers_count))
        assertEquals(EAST.longitude, fragment(main).measureMapViewModel.latLngList.value!!.last().longitude, 1e-7)

        click(main, R.id.image_button_remove_all)
        dialogClick(main, R.id.dialog_remove_all_markers_yes)
        assertEquals("0", text(main, R.id.text_view_area_markers_count))

        // Once a point exists, switching tools asks whether to discard it; answering yes empties
        // the path and opens distance.
        tapMap(main, NORTH)
        click(main, R.id.text_view_top_menu_distance)
        dialogClick(main, R.id.dialog_remove_all_markers_yes)
        assertTrue(main.findViewById<CheckedTextView>(R.id.text_view_top_menu_distance).isChecked)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_distance_info).visibility)
        assertEquals("0", text(main, R.id.text_view_distance_markers_count))
    }

    @Test
    fun zoomToPathAndFitPathShowEveryPoint() {
        val main = start()
        click(main, R.id.text_view_top_menu_distance)
        tapMap(main, NORTH)
        tapMap(main, EAST)
        // Zoom is raised above 18 so that the two points, 50 m apart, are no longer both visible.
        repeat(6) { click(main, R.id.button_zoom_in) }
        val map = map(main)

        click(main, R.id.btn_zoom_to_path)
        val wide = map.cameraPosition.zoom
        assertTrue(shows(map, NORTH))
        assertTrue(shows(map, EAST))
        // The fit button zooms in closer than zoom-to-path while still showing both points,
        // centred on their mid latitude.
        click(main, R.id.image_button_see_without_zoom)
        assertTrue(shows(map, NORTH))
        assertTrue(shows(map, EAST))
        assertTrue(map.cameraPosition.zoom > wide)
        assertEquals((NORTH.latitude + EAST.latitude) / 2, map.cameraPosition.target.latitude, 1e-5)
    }

    @Test
    fun coordinatesListShowsThePointsInTheChosenFormatWithDistances() {
        prefs.setValueForKey("user.pref.displaying.coordinates", "MGRS, USNG")
        prefs.setValueForKey("user.pref.measure.units", "Metric")
        val main = start()
        click(main, R.id.text_view_top_menu_distance)
        click(main, R.id.image_button_add_marker)
        tapMap(main, EAST)

        click(main, R.id.text_view_top_menu_pin_coord)
        val list = fragment(main).childFragmentManager.fragments.filterIsInstance<CoordinatesDialog>().single()
            .dialog!!.findViewById<RecyclerView>(R.id.rv_coordinates)
        // The two rows are HOME, from add-marker, and EAST.
        assertEquals(2, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("1", (first.findViewById<TextView>(R.id.tv_pin_number)).text.toString())
        assertEquals("31UDQ 48252 11935", (first.findViewById<TextView>(R.id.tv_lat)).text.toString())
        // The first row shows the 50 m to the next point; the last row has no next point, so its
        // distance is hidden.
        assertValue(50.0, 0.2, "m", (first.findViewById<TextView>(R.id.tv_distance)).text.toString())
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById<View>(R.id.tv_distance).visibility)
    }

    @Test
    fun savedMeasurementGoesToTheDatabaseUnderItsDefaultName() {
        val main = start()
        click(main, R.id.text_view_top_menu_area)
        click(main, R.id.image_button_add_marker)
        tapMap(main, NORTH)
        tapMap(main, EAST)
        click(main, R.id.image_button_close_polyline)

        click(main, R.id.text_view_bottom_menu_save)
        val name = dialogView<EditText>(main, R.id.et_path_name).text.toString()
        // The default name is "Polygon_" followed by a UTC timestamp with milliseconds.
        assertTrue(name, name.matches(Regex("Polygon_\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        dialogClick(main, R.id.btn_save)

        // The save finishes off the main thread, so the test waits for exactly one path holding
        // all three points.
        val saved = waitFor { savedPaths().singleOrNull()?.takeIf { it.locations.size == 3 } }
        assertEquals(name, saved.path.name)
        assertTrue(saved.path.isPolygon)
        assertEquals(SelectedTab.AREA, saved.path.currentSelection)
        // Sorted by locationId, the points come back in the order they were added: HOME, NORTH,
        // EAST.
        for ((stored, point) in saved.locations.sortedBy { it.locationId }.zip(listOf(HOME, NORTH, EAST))) {
            assertEquals(point.latitude, stored.latitude, 1e-6)
            assertEquals(point.longitude, stored.longitude, 1e-6)
        }
    }

    @Test
    fun savedListOpensAPathOnTheMap() {
        // insertPath returns the new path id and stamps every path with Date(1000).
        val field = insertPath("Field", true, SelectedTab.AREA, HOME, NORTH, NORTH_EAST, EAST)
        insertPath("Road", false, SelectedTab.DISTANCE, HOME, NORTH)
        val main = start()
        val saved = openSavedList(main)
        val rows = saved.findViewById<RecyclerView>(R.id.recycler_main)
        assertEquals("Field", rowText(rows, 0, R.id.tv_path_title))
        // The row date uses dateText's format in the default time zone.
        assertEquals(dateText(Date(1000)), rowText(rows, 0, R.id.tv_path_date))

        // Open finishes the saved-list screen with a result. The test hands that result to main
        // and waits until the view model has loaded the Field path.
        rows.getChildAt(0).findViewById<View>(R.id.iv_open).performClick()
        returnResult(main, saved)
        waitFor { fragment(main).measureMapViewModel.getPathWithLocations.value?.takeIf { it.path.pathId == field } }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)

        assertTrue(main.findViewById<CheckedTextView>(R.id.text_view_top_menu_area).isChecked)
        // The four stored points come back as a closed square with its area.
        assertEquals("4", text(main, R.id.text_view_area_markers_count))
        assertValue(2500.0, 5.0, "m²", text(main, R.id.text_view_area_info_area))
    }

    @Test
    fun savedListRowsAreReorderedAndSwipedOpenToDelete() {
        insertPath("Field", true, SelectedTab.AREA, HOME, NORTH, EAST)
        insertPath("Road", false, SelectedTab.DISTANCE, HOME, NORTH)
        val main = start()
        val saved = openSavedList(main)
        val rows = saved.findViewById<RecyclerView>(R.id.recycler_main)

        // Field dragged below Road.
        val height = rows.getChildAt(0).height.toFloat()
        // Pressing at 60% of the width and moving down 1.2 row heights carries Field below Road;
        // rowText orders rows by y, since child order need not follow screen order.
        drag(rows, rows.width * 0.6f, height / 2, 0f, height * 1.2f)
        assertEquals("Road", rowText(rows, 0, R.id.tv_path_title))
        assertEquals("Field", rowText(rows, 1, R.id.tv_path_title))

        // Road swiped open shows its actions; its delete removes Road, not Field.
        drag(rows, rows.width * 0.6f, height / 2, rows.width / 2f, 0f)
        val content = rows.getChildAt(0).findViewById<View>(R.id.view_list_main_content)
        assertTrue(content.translationX >= rows.getChildAt(0).findViewById<View>(R.id.view_list_repo_action_container).width)
        rows.getChildAt(0).findViewById<View>(R.id.tv_action_delete).performClick()
        // The delete finishes in the background; the test waits until one path is left.
        waitFor { savedPaths().takeIf { it.size == 1 } }
        assertEquals("Field", savedPaths().single().path.name)
    }

    @Test
    fun editingASavedPathReplacesIt() {
        val road = insertPath("Road", false, SelectedTab.DISTANCE, HOME, NORTH)
        val main = start()
        val saved = openSavedList(main)
        val rows = saved.findViewById<RecyclerView>(R.id.recycler_main)
        // Edit opens Road on the map; the tap then adds EAST as a third point.
        drag(rows, rows.width * 0.6f, rows.getChildAt(0).height / 2f, rows.width / 2f, 0f)
        rows.getChildAt(0).findViewById<View>(R.id.tv_action_edit).performClick()
        returnResult(main, saved)
        waitFor { fragment(main).measureMapViewModel.getPathWithLocations.value }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        tapMap(main, EAST)

        click(main, R.id.text_view_bottom_menu_save)
        // The save dialog starts filled with the edited path's name.
        assertEquals("Road", dialogView<EditText>(main, R.id.et_path_name).text.toString())
        dialogView<EditText>(main, R.id.et_path_name).setText("Road 2")
        dialogClick(main, R.id.btn_save)

        // The edit leaves a single path under a new id, holding 3 points; Road's old id is gone.
        val edited = waitFor { savedPaths().singleOrNull()?.takeIf { it.path.pathId != road && it.locations.size == 3 } }
        assertEquals("Road 2", edited.path.name)
        assertEquals("Item edited successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportWritesACsvFileAndSharesItAPictureAndTheCoordinates() {
        // The shared storage root, as on a device.
        Environment.getExternalStorageDirectory().mkdirs()
        val main = start()
        click(main, R.id.text_view_top_menu_distance)
        click(main, R.id.image_button_add_marker)
        tapMap(main, NORTH)

        click(main, R.id.text_view_bottom_menu_export)
        dialogClick(main, R.id.button_export_csv_file)
        // The CSV is written off the main thread, so the test waits for the share intent to be
        // started.
        val csvShare = waitFor { shadowOf(main).nextStartedActivity }
        assertEquals("text/csv", csvShare.type)
        val folder = File(Environment.getExternalStorageDirectory(), "Tactical Navigation")
        // Exactly one file is expected in the folder: a header line, then one "latitude,
        // longitude" line per point.
        val csv = folder.listFiles()!!.single()
        assertTrue(csv.name, csv.name.startsWith("Polyline_") && csv.name.endsWith(".csv"))
        val lines = csv.readLines()
        assertEquals("latitude, longitude", lines[0])
        assertEquals(HOME.latitude, lines[1].split(", ")[0].toDouble(), 1e-6)
        assertEquals(NORTH.latitude, lines[2].split(", ")[0].toDouble(), 1e-6)

        click(main, R.id.text_view_bottom_menu_export)
        dialogClick(main, R.id.button_export_measurement_screenshot)
        val imageShare = waitFor { shadowOf(main).nextStartedActivity }
        assertEquals("image/*", imageShare.type)
        // The screenshot PNG lands in the cache's images folder and has the map view's width.
        val png = File(File(main.cacheDir, "images"), "mesure_map_coordinates.png")
        assertEquals(mapView(main).width, android.graphics.BitmapFactory.decodeFile(png.path).width)

        click(main, R.id.text_view_bottom_menu_export)
        dialogClick(main, R.id.button_export_coordinates_list)
        // The coordinates are shared as text through a chooser whose EXTRA_INTENT carries the
        // inner intent. Its rows are numbered like "1. " and split by a comma.
        val chooser = shadowOf(main).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val rows = text.trimEnd().lines()
        assertEquals("latitude, longitude", rows[0])
        assertEquals(HOME.latitude, rows[1].removePrefix("1. ").split(",")[0].toDouble(), 1e-6)
        assertEquals(NORTH.longitude, rows[2].removePrefix("2. ").split(",")[1].toDouble(), 1e-6)
    }

    @Test
    fun settingsAreChosenAndKept() {
        val main = start()
        click(main, R.id.text_view_bottom_menu_settings)
        // The settings screen is built from the intent main started.
        var settingsController = Robolectric.buildActivity(MeasureMapSettingsActivity::class.java,
            shadowOf(main).nextStartedActivity).setup()
        val settings = settingsController.get()

        settings.findViewById<View>(R.id.measure_units_layout).performClick()
        pickIn(settings, MeasureMapMeasurementUnitsActivity::class.java, R.id.rg_measurement_units, R.id.rb_metric)
        assertEquals("Metric", text(settings, R.id.measure_units_layout_txt2))
        settings.findViewById<View>(R.id.display_coords_layout).performClick()
        val preview = pickIn(settings, MeasureMapCoordinatesFormatTypesActivity::class.java, R.id.rg_coordinates, R.id.rb_utm)
        // The UTM preview is taken from the simulated fix.
        assertTrue(preview, preview.contains("31 N 44825"))
        assertEquals("UTM", text(settings, R.id.display_coords_layout_txt2))
        // This turns on the dot pin style, the map compass and keep-screen-on.
        for (id in listOf(R.id.check_box_dot, R.id.check_box_map_compass, R.id.check_box_keep_screen)) {
            settings.findViewById<View>(id).performClick()
        }
        settings.findViewById<RadioGroup>(R.id.rg_pin_dot_color).check(R.id.rb_dot_red)
        settings.findViewById<RadioGroup>(R.id.rg_area_color).check(R.id.rb_area_blue)
        settings.findViewById<RadioGroup>(R.id.rg_date_format).check(R.id.rb_date_day_first)
        settings.findViewById<RadioGroup>(R.id.rg_time_format).check(R.id.rb_time_format_half)
        settingsController.pause().stop().destroy()

        // The stored values are read only after the settings screen has been destroyed.
        assertEquals("Metric", prefs.getValueForKey("user.pref.measure.units", ""))
        assertEquals("UTM", prefs.getValueForKey("user.pref.displaying.coordinates", ""))
        assertEquals("dot", prefs.getValueForKey("user.pref.pin.dot", ""))
        assertEquals("red", prefs.getValueForKey("user.pref.pin.dot.color", ""))
        assertEquals("blue", prefs.getValueForKey("user.pref.area.color", ""))
        // Day-first stores "dd.MM.yy", and the half-day time format stores "hh:mm a".
        assertEquals("dd.MM.yy", prefs.getValueForKey("user.pref.date.format", ""))
        assertEquals("hh:mm a", prefs.getValueForKey("user.pref.time.format", ""))

        // Opened again without an intent, the screen shows the stored choices.
        settingsController = Robolectric.buildActivity(MeasureMapSettingsActivity::class.java).setup()
        val again = settingsController.get()
        assertEquals("Metric", text(again, R.id.measure_units_layout_txt2))
        assertEquals("+/- 5.0M", text(again, R.id.gps_accuracy_info_txt))
        assertTrue(again.findViewById<android.widget.CheckBox>(R.id.check_box_dot).isChecked)
        // Choosing the dot leaves the pin box unchecked.
        assertFalse(again.findViewById<android.widget.CheckBox>(R.id.check_box_pin).isChecked)
        assertTrue(again.findViewById<android.widget.CheckBox>(R.id.check_box_map_compass).isChecked)
        assertEquals(R.id.rb_area_blue, again.findViewById<RadioGroup>(R.id.rg_area_color).checkedRadioButtonId)
        assertEquals(R.id.rb_date_day_first, again.findViewById<RadioGroup>(R.id.rg_date_format).checkedRadioButtonId)
        // Keep-screen sets FLAG_KEEP_SCREEN_ON on the reopened window.
        assertTrue(shadowOf(again.window).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    }

    // ---- rules

    @Test
    fun areaAndLengthsFollowTheChosenUnit() {
        val main = start()
        click(main, R.id.text_view_top_menu_area)
        click(main, R.id.image_button_add_marker)
        for (point in listOf(NORTH, NORTH_EAST, EAST)) tapMap(main, point)
        click(main, R.id.image_button_close_polyline)

        // shown() writes the unit and then takes the activity through stop and restart, so the
        // panels are recomputed with it; it returns the area and perimeter text.
        fun shown(unit: String): Pair<String, String> {
            prefs.setValueForKey("user.pref.measure.units", unit)
            controller.pause().stop().restart().resume()
            idle()
            return text(main, R.id.text_view_area_info_area) to text(main, R.id.text_view_area_perimeter)
        }
        shown("Metric").let { assertValue(2500.0, 5.0, "m²", it.first); assertValue(150.0, 0.1, "m", it.second) }
        // 2500 m² = 0.62 ac = 2990 yd² = 0.0007 nmi²; 150 m = 164 yd = 0.08 nmi
        shown("Foot, Mile & Acre").let { assertEquals("0.6 ac", it.first); assertValue(492.1, 0.3, "ft", it.second) }
        shown("Yard").let { assertValue(2990.0, 6.0, "yd²", it.first); assertValue(164.0, 0.2, "yd", it.second) }
        shown("Nautical Mile").let { assertEquals("0.0 nmi²", it.first); assertEquals("0.1 nmi", it.second) }
        // With "Foot", the area stays in m² while lengths are given in feet.
        shown("Foot").let { assertValue(2500.0, 5.0, "m²", it.first); assertValue(492.1, 0.3, "ft", it.second) }
    }

    @Test
    fun aTapBeforeChoosingAToolOffersNewOrSaved() {
        val main = start()
        // Tapping the map before choosing a tool opens a dialog, where "add new" starts an area.
        tapMap(main, NORTH)
        dialogClick(main, R.id.tv_add_new)
        assertTrue(main.findViewById<CheckedTextView>(R.id.text_view_top_menu_area).isChecked)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_area_info).visibility)

        // With no points yet, both save and CSV export answer with a toast.
        click(main, R.id.text_view_bottom_menu_save)
        assertEquals("No items for save", ShadowToast.getTextOfLatestToast())
        click(main, R.id.text_view_bottom_menu_export)
        dialogClick(main, R.id.button_export_csv_file)
        assertEquals("No items for export", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedPermissionAsksForItInTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = start()
        click(main, R.id.text_view_bottom_menu_settings)
        // The test answers the last permission request itself, with every permission denied.
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        idle()

        // The denial shows a bar whose "ALLOW" action opens the app's details settings.
        val bar = findText(main.window.decorView, "Permission is required")
        assertNotNull(bar)
        findText(main.window.decorView, "ALLOW")!!.performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun backTwiceLeavesTheTool() {
        val main = start()
        main.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    // ---- helpers

    private fun start(): MeasureMapMainActivity {
        // setup() takes the activity to resumed; idle() then runs whatever it posted.
        controller = Robolectric.buildActivity(MeasureMapMainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Tries up to 500 times: each round idles the main looper, checks the value and sleeps 10 ms
     * so background threads can progress. The first non-null value is returned; after about 5 s
     * the helper fails.
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(500) {
            idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun fragment(main: MeasureMapMainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.container) as MeasureMapFragment

    /**
     * The fragment's map has to be ready already.
     */
    private fun map(main: MeasureMapMainActivity) = fragment(main).map!!

    private fun mapView(main: MeasureMapMainActivity) =
        (fragment(main).childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).requireView()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The most recently added DialogFragment under the map fragment is taken as the open dialog.
     */
    private fun <T : View> dialogView(main: MeasureMapMainActivity, id: Int): T =
        fragment(main).childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog!!.findViewById(id)

    private fun dialogClick(main: MeasureMapMainActivity, id: Int) {
        dialogView<View>(main, id).performClick()
        idle()
    }

    private fun pickMenuItem(id: Int) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the chosen item, the way a tap on it would
        // call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        idle()
    }

    /** Screen position in the map view of a point, from the visible region. */
    private fun screenOf(main: MeasureMapMainActivity, point: LatLng): FloatArray {
        // Maps linearly inside the visible bounds, with y flipped because latitude grows upward.
        // For example, a point at the centre of the bounds gives (width / 2, height / 2).
        val view = mapView(main)
        val bounds = map(main).projection.visibleRegion.latLngBounds
        return floatArrayOf(
            ((point.longitude - bounds.southwest.longitude) / (bounds.northeast.longitude - bounds.southwest.longitude) * view.width).toFloat(),
            ((bounds.northeast.latitude - point.latitude) / (bounds.northeast.latitude - bounds.southwest.latitude) * view.height).toFloat())
    }

    /**
     * Both bounds count as inside.
     */
    private fun shows(map: GoogleMap, point: LatLng) = map.projection.visibleRegion.latLngBounds.let {
        point.latitude in it.southwest.latitude..it.northeast.latitude && point.longitude in it.southwest.longitude..it.northeast.longitude
    }

    private fun tapMap(main: MeasureMapMainActivity, point: LatLng, above: Float = 0f) {
        val (x, y) = screenOf(main, point)
        val now = SystemClock.uptimeMillis()
        // The press starts `above` px higher than the point, and the down and up come 50 ms apart,
        // as in a tap.
        mapView(main).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y - above, 0))
        mapView(main).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y - above, 0))
        idle()
    }

    /** Long-presses the marker at a point and drags it right; returns the point it is dropped on. */
    private fun dragMarker(main: MeasureMapMainActivity, point: LatLng, right: Float): LatLng {
        val view = mapView(main)
        val (x, y) = screenOf(main, point)
        val bounds = map(main).projection.visibleRegion.latLngBounds
        // The finger goes down 20 px above the point and moves `right` px. The expected drop point
        // is the LatLng under where the finger lifts: 20 px of latitude north and `right` px of
        // longitude east of the point.
        val dropped = LatLng(point.latitude + 20.0 / view.height * (bounds.northeast.latitude - bounds.southwest.latitude),
            point.longitude + right / view.width * (bounds.northeast.longitude - bounds.southwest.longitude))
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y - 20, 0))
        // Waiting past the long-press timeout lets the long press fire before the move.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + right, y - 20, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_UP, x + right, y - 20, 0))
        idle()
        return dropped
    }

    /** A finger put down on a list row and moved by (dx, dy) in steps, the list drawn as on a screen. */
    private fun drag(list: RecyclerView, x: Float, y: Float, dx: Float, dy: Float) {
        // Drawing the list at each step runs whatever the list does while it draws, as it would on
        // a screen.
        val frame = Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves, 20 ms apart, each covering a further tenth of (dx, dy).
        for (step in 1..10) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                x + dx * step / 10, y + dy * step / 10, 0))
            list.draw(frame)
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        // After release, 50 rounds of 20 ms give the list 1 s to settle.
        repeat(50) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            list.draw(frame)
        }
    }

    private fun rowText(list: RecyclerView, row: Int, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.y }[row].findViewById<TextView>(id).text.toString()

    /**
     * Searches depth-first and returns the first TextView whose text matches exactly.
     */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && text == view.text.toString()) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun assertValue(expected: Double, tolerance: Double, unit: String, shown: String) {
        // Splits on the space, so "1.1 mi" gives "1.1" and "mi"; the shown text is used as the
        // failure message.
        val (value, shownUnit) = shown.split(" ")
        assertEquals(shown, unit, shownUnit)
        assertEquals(shown, expected, value.toDouble(), tolerance)
    }

    private fun dateText(date: Date) =
        java.text.SimpleDateFormat("MMM yyyy dd hh:mm a", java.util.Locale.US).format(date)

    private fun insertPath(name: String, polygon: Boolean, tab: SelectedTab, vararg points: LatLng): Long = runBlocking {
        // Stores each point under the returned path id, with an empty final field, and returns
        // that id.
        val id = db.pathDao().insertPath(Path(0, name, polygon, tab, Date(1000)))
        db.locationDao().insertLocationItems(points.map { LocationItem(0, id, it.latitude, it.longitude, "") })
        id
    }

    private fun savedPaths(): List<PathWithLocations> = runBlocking { db.pathDao().fetchPathWithLocations() }

    private fun openSavedList(main: MeasureMapMainActivity): MeasureMapSavedMeasurementsActivity {
        click(main, R.id.text_view_bottom_menu_saved)
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        // The saved-list screen is built from the started intent; the helper waits until its
        // adapter has rows.
        val saved = Robolectric.buildActivity(MeasureMapSavedMeasurementsActivity::class.java, intent).setup().get()
        val rows = saved.findViewById<RecyclerView>(R.id.recycler_main)
        waitFor { rows.adapter!!.itemCount.takeIf { it > 0 } }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return saved
    }

    /** Hands the finished screen's result back to the activity that opened it. */
    private fun returnResult(opener: Activity, opened: Activity) {
        // The opened screen has to have finished already, since its result code and intent are
        // read from it.
        assertTrue(opened.isFinishing)
        shadowOf(opener).receiveResult(opened.intent, shadowOf(opened).resultCode, shadowOf(opened).resultIntent)
        idle()
    }

    /** Opens the picker the settings screen started, checks a choice, leaves it; returns its screen's text. */
    private fun pickIn(settings: Activity, type: Class<out Activity>, group: Int, choice: Int): String {
        val picker = Robolectric.buildActivity(type, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        picker.findViewById<RadioGroup>(group).check(choice)
        val shown = picker.findViewById<TextView>(choice).text.toString()
        // Back leaves the picker, and the result it set is then handed to settings.
        picker.onBackPressed()
        returnResult(settings, picker)
        return shown
    }
}
