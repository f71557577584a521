package com.normerex.tacticalnavigation

import android.os.Environment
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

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
        assertEquals("file:///" + File(binoculars, "200.jpg").absolutePath, manager.newPhotoUri)
        assertEquals(1, GpsStampCamFileManager.getInstance().filesCount)
        assertEquals(File(pictures, app.getString(R.string.not_cam_pro_folder_name) + "/300.jpg").absolutePath,
            GpsStampCamFileManager.getInstance().getPath(0))
    }

    @Test
    fun measureDatabaseKeepsAPathWithItsLocations() = runBlocking {
        val db = LocationDatabase.currentOpenDb!!
        val pathId = db.pathDao().insertPath(Path(0, "Field", true, MapFragmentViewModel.SelectedTab.AREA, Date(1000)))
        db.locationDao().insertLocationItems(listOf(
            LocationItem(0, pathId, 48.85, 2.35, "A"),
            LocationItem(0, pathId, 48.86, 2.36, "B")))

        val stored = db.pathDao().getPathWithLocationsItem(pathId)

        assertEquals("Field", stored.path.name)
        assertEquals(MapFragmentViewModel.SelectedTab.AREA, stored.path.currentSelection)
        assertEquals(Date(1000), stored.path.createdDate)
        assertEquals(listOf("A", "B"), stored.locations.sortedBy { it.label }.map { it.label })
        db.close()
    }
}
