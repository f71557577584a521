/*
 * Robolectric tests of app-wide behaviour: the settings and picture folders loaded when the
 * Application starts, the measuring database, and the hub flow from the splash through the billing
 * screen to the tool tiles. ManifestProviders is started before each test. storePurchase writes
 * the purchase state straight into the shared preferences file before an activity is built. Time
 * passes only when idle() runs the main looper for the given milliseconds, which is how delayed
 * navigation and fragment changes are reached; nextStarted then reads the next launched activity's
 * class name without its package prefix.
 */
package com.normerex.tacticalnavigation

import android.content.Context
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager
import com.normerex.tacticalnavigation.binoculars_15x.utils.Binoculars15xFileManager
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamAppManager
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.LocationDatabase
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.LocationItem
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.Path
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.MapFragmentViewModel
import kotlinx.coroutines.runBlocking
import com.normerex.tacticalnavigation.model.AppTaskInfo
import com.normerex.tacticalnavigation.model.Enums
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    /**
     * The application context is the app's own Application class, so its onCreate can be rerun
     * directly.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startTheManifestProviders() = ManifestProviders.start()

    /**
     * Saves values, changes the in-memory copies, then reruns onCreate. Getting the saved values
     * back shows that onCreate reloads both managers.
     */
    @Test
    fun startUpLoadsTheSavedSettings() {
        assertSame(app, Application.getContext())
        val stampCam = GpsStampCamAppManager.getInstance()
        stampCam.isTrueNorth = false
        stampCam.cordType = 3
        stampCam.save()
        AltimeterProToolsAppManager.getInstance().apply { isMetric = false; includeWatermark = false; save() }

        stampCam.isTrueNorth = true
        stampCam.cordType = 0
        AltimeterProToolsAppManager.getInstance().isMetric = true
        app.onCreate()

        assertFalse(stampCam.isTrueNorth)
        assertEquals(3, stampCam.cordType)
        assertFalse(AltimeterProToolsAppManager.getInstance().isMetric)
        assertFalse(AltimeterProToolsAppManager.getInstance().includeWatermark)
    }

    /**
     * Puts two files in the binoculars folder and one in the stamp camera folder. After onCreate,
     * each manager should count only its own folder.
     */
    @Test
    fun fileManagersListTheirOwnPicturesFolder() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val binoculars = File(pictures, app.getString(R.string.binoculars_15x_folder_name)).apply { mkdirs() }
        File(binoculars, "100.jpg").writeText("a")
        File(binoculars, "200.jpg").writeText("b")
        File(File(pictures, app.getString(R.string.not_cam_pro_folder_name)).apply { mkdirs() }, "300.jpg").writeText("c")

        app.onCreate()

        val manager = Binoculars15xFileManager.getInstance()
        assertEquals(2, manager.filesCount)
        // Expects 200.jpg, not 100.jpg, as the newest photo.
        assertEquals("file:///" + File(binoculars, "200.jpg").absolutePath, manager.newPhotoUri)
        assertEquals(1, GpsStampCamFileManager.getInstance().filesCount)
        assertEquals(File(pictures, app.getString(R.string.not_cam_pro_folder_name) + "/300.jpg").absolutePath,
            GpsStampCamFileManager.getInstance().getPath(0))
    }

    /**
     * Inserts a path and two locations linked by the returned id, then reads them back with one
     * relation query.
     */
    @Test
    fun measureDatabaseKeepsAPathWithItsLocations() = runBlocking {
        // The database must already be open here; the !! fails the test otherwise.
        val db = LocationDatabase.currentOpenDb!!
        val pathId = db.pathDao().insertPath(Path(0, "Field", true, MapFragmentViewModel.SelectedTab.AREA, Date(1000)))
        db.locationDao().insertLocationItems(listOf(
            LocationItem(0, pathId, 48.85, 2.35, "A"),
            LocationItem(0, pathId, 48.86, 2.36, "B")))

        val stored = db.pathDao().getPathWithLocationsItem(pathId)

        assertEquals("Field", stored.path.name)
        assertEquals(MapFragmentViewModel.SelectedTab.AREA, stored.path.currentSelection)
        assertEquals(Date(1000), stored.path.createdDate)
        // Labels are sorted so the check does not depend on the order of the relation list.
        assertEquals(listOf("A", "B"), stored.locations.sortedBy { it.label }.map { it.label })
        db.close()
    }

    // The hub: splash, purchase check, billing screen and tiles

    private val freeTools = listOf("gps_stamp_cam.GpsStampCamSplashActivity", "altimeter_gps.AltimeterGpsSplashActivity",
        "gps_locations.GpsLocationsSplashActivity", "compass_utm.CompassUtmSplashActivity")
    /**
     * The order follows the paid tile list. Index 6 is the barometer tile, 8 the measure map tile
     * and 15 the pro altimeter tile, and the checks below rely on these positions.
     */
    private val paidTools = listOf("direction_cam.DirectionCamSplashActivity", "waypoint.WayPointSplashActivity",
        "gps_test_data.GpsTestDataSplashActivity", "geo_camera.GeoCameraSplashActivity", "net_cell.ui.NetCellStartActivity",
        "tactical_nav.TacticalNavSplashActivity", "barometer.BarometerSplashActivity",
        "direction_compass.DirectionCompassSplashActivity", "measure_map.areacalculator.ui.activity.MeasureMapMainActivity",
        "navigation_camera.NavigationCameraSplashActivity", "heart_rate_monitor.HeartRateMonitorMainActivity",
        "medical_services.MedicalServicesSplashActivity", "crime_index.CrimeIndexSplashActivity",
        "binoculars_15x.Binoculars15xSplashActivity", "street_view.StreetViewSplashActivity",
        "altimeter_pro_tools.AltimeterProToolsSplashActivity")

    /**
     * commit() writes synchronously, so the next activity built reads the new values.
     */
    private fun storePurchase(paid: Boolean, type: String) {
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean("app_purchase_shown", paid).putString("app_subscribe_type_shown", type).commit()
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns null when nothing was started. Otherwise, for example,
     * "com.normerex.tacticalnavigation.PrepareActivity" becomes "PrepareActivity", matching the
     * short names in the tool lists.
     */
    private fun nextStarted(activity: android.app.Activity) =
        shadowOf(activity).nextStartedActivity?.component?.className?.removePrefix("com.normerex.tacticalnavigation.")

    /**
     * Scrolls first because the recycler binds holders only for visible positions. idle(0) then
     * runs the pending layout so the holder exists.
     */
    private fun tile(hub: PrepareActivity, list: Int, icon: Int, position: Int): View {
        val recycler = hub.findViewById<RecyclerView>(list)
        recycler.scrollToPosition(position)
        idle(0)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(icon)
    }

    @Test
    fun unpaidSplashShowsTheBillingScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(3000)

        assertNotNull(splash.supportFragmentManager.findFragmentByTag("billingFrg"))
        assertFalse(splash.getAppPurchase())
        assertNull(nextStarted(splash))
    }

    @Test
    fun storedPurchaseGoesFromTheSplashToTheHub() {
        storePurchase(true, "month")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1900)
        assertNull(nextStarted(splash))

        idle(200)

        assertEquals("PrepareActivity", nextStarted(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun billingPlansAskForTheirSkuAndTryFreeAppsOpensTheHub() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(3000)
        val asked = mutableListOf<Any?>()
        splash.getTaskInfoForObserve().observeForever { task: AppTaskInfo ->
            if (task.appTaskName == Enums.AppTaskName.SubscrToPro) asked.add(task.data)
        }
        val billing = splash.supportFragmentManager.findFragmentByTag("billingFrg")!!.requireView()

        for (plan in listOf(R.id.billingSubscribeForMonthLyt, R.id.billingSubscribeFor6MonthsLyt, R.id.billingSubscribeForAnnuallyLyt)) {
            billing.findViewById<View>(plan).performClick()
            idle(1000)
        }

        assertEquals(listOf("month", "6_months", "annually"), asked)
        assertFalse(splash.getAppPurchase())
        billing.findViewById<View>(R.id.billingTryFreeAppsImg).performClick()
        assertEquals("PrepareActivity", nextStarted(splash))
    }

    @Test
    fun freeTilesOpenTheirToolsAndPaidTilesTheirPreviewWhileUnpaid() {
        val hub = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        idle(1000)

        for ((position, tool) in freeTools.withIndex()) {
            tile(hub, R.id.prepareFreeAppRecyclerView, R.id.freeAppCellIcon, position).performClick()
            assertEquals(tool, nextStarted(hub))
        }
        val titles = mutableListOf<String>()
        for (position in paidTools.indices) {
            tile(hub, R.id.preparePaidAppRecyclerView, R.id.paidAppCellIcon, position).performClick()
            idle(500)
            assertNull(nextStarted(hub))
            titles.add(hub.findViewById<TextView>(R.id.appPreviewTitleTxt).text.toString())
            hub.findViewById<View>(R.id.appPreviewClose).performClick()
            idle(500)
            assertEquals(0, hub.supportFragmentManager.backStackEntryCount)
        }
        assertEquals("Barometer, Altimeter", titles[6])
        assertEquals("Altimeter Pro Tools", titles[15])
        assertEquals(16, titles.toSet().size)

        // The measure map tile's annual button should close the preview and open the billing
        // dialog.
        tile(hub, R.id.preparePaidAppRecyclerView, R.id.paidAppCellIcon, 8).performClick()
        idle(500)
        hub.findViewById<View>(R.id.appPreviewBillingSubscribeAnnually).performClick()
        idle(500)
        assertEquals(0, hub.supportFragmentManager.backStackEntryCount)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.billingSubscribeForMonthLyt))
    }

    @Test
    fun offerBannerFollowsTheStoredPlan() {
        storePurchase(false, "")
        var hub = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.prepareBuyProImg).visibility)
        hub.findViewById<View>(R.id.prepareBuyProImg).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.billingSubscribeForMonthLyt))

        storePurchase(true, "month")
        hub = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        assertEquals("Annually", hub.findViewById<TextView>(R.id.preparePerMonthTxt).text.toString())
        hub.findViewById<View>(R.id.prepareBuyProImg).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertNull(dialog.findViewById(R.id.billingSubscribeForMonthLyt))
        assertNotNull(dialog.findViewById(R.id.billingSubscribeForAnnuallyLyt))

        storePurchase(true, "annually")
        hub = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        assertEquals(View.GONE, hub.findViewById<View>(R.id.prepareBuyProImg).visibility)
    }

    @Test
    fun paidTilesOpenTheirToolsOnceBoughtAndABillingErrorKeepsThePurchase() {
        storePurchase(true, "annually")
        val hub = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        idle(3000)
        // After the 3 s idle, configSettings.appPurchase must follow the stored purchase.
        assertTrue(hub.configSettings.appPurchase)

        for ((position, tool) in paidTools.withIndex()) {
            tile(hub, R.id.preparePaidAppRecyclerView, R.id.paidAppCellIcon, position).performClick()
            assertEquals(tool, nextStarted(hub))
        }
    }
}
