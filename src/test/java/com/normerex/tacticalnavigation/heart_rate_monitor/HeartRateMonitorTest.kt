/*
 * Drives the heart-rate activity through its instruction screens into the test screen, then checks
 * the readings, progress bar, result chips, back handling and permission check. It feeds the
 * activity synthetic NV21 preview frames through the FedCamera shadow. setUp clears
 * FedCamera.last, grants the camera permission and builds the activity before each test. Every
 * later step runs on a clock the test moves itself: idle() advances the main looper, and feed()
 * pushes one frame per 100 ms, so 10 frames make one second. The frame helpers read the preview
 * size from FedCamera.last, so they work only after Start has opened a camera.
 */
package com.normerex.tacticalnavigation.heart_rate_monitor

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.normerex.tacticalnavigation.CameraFrames.FedCamera
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.heart_rate_monitor.instruction.InstructionFragment
import com.normerex.tacticalnavigation.heart_rate_monitor.test.TestFragment
import com.normerex.tacticalnavigation.heart_rate_monitor.test.TestViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedCamera::class])
class HeartRateMonitorTest {

    private lateinit var activity: HeartRateMonitorMainActivity

    @Before
    fun setUp() {
        // frames come only as the clock moves on, so the 60 s bar animation can't run ahead of it
        ShadowChoreographer.setPaused(true)
        // Cleared so that each test sees only the camera its own run opened; the permission test
        // relies on it staying null.
        FedCamera.last = null
        // Granted before the activity is built; startWaitsForTheCameraPermission denies it again
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(HeartRateMonitorMainActivity::class.java).setup().get()
    }

    @Test
    fun instructionsSwapTheImageThenOpenTheTest() {
        val image = view<ImageView>(R.id.imageIntegration)
        val before = image.drawable

        // The first Next only changes the picture and stays on InstructionFragment; the second one
        // opens the test screen.
        view<View>(R.id.buttonNext).performClick()
        idle()
        assertTrue(image.drawable !== before)
        assertEquals(R.drawable.heart_rate_monitor_ic_integration_2, shadowOf(image.drawable).createdFromResId)
        assertTrue(screen() is InstructionFragment)

        view<View>(R.id.buttonNext).performClick()
        idle()
        assertTrue(screen() is TestFragment)
        // Before any measurement the reading shows the placeholder.
        assertEquals("--", text(R.id.bpm_value))
    }

    @Test
    fun measuresThePulseFromCameraFramesForSixtySeconds() {
        openTest()
        click(R.id.start_button)
        assertFalse(view<View>(R.id.start_button).isEnabled)

        // 10 frames at 100 ms make 1 s. The grey frame has neutral chroma (u = v = 128), and the
        // test expects the finger-placement toast for it.
        feed(10) { grey }
        assertEquals(str(R.string.heart_rate_monitor_label_place_your_finger_correctly), ShadowToast.getTextOfLatestToast())
        // Together with the 10 grey frames this makes 300 frames, or 30 s on the clock.
        feed(290, ::pulse75)
        // 30 s in: the first readings are shown and the bar is half way
        val live = text(R.id.bpm_value).toInt()
        assertTrue("live bpm $live", live in 60..75)
        assertTrue(view<View>(R.id.heart_image).animation != null)
        val bar = view<ProgressBar>(R.id.bpmProgressBar)
        assertTrue(bar.max > 0)
        // 30 s of the 60 s run gives 0.5 of max, with ±0.03 of slack.
        assertEquals(0.5, bar.progress.toDouble() / bar.max, 0.03)

        // The total is now 605 frames, or 60.5 s, just past the 60 s run, so the measurement has
        // finished.
        feed(305, ::pulse75)
        val low = text(R.id.lowBpm).toInt()
        val avg = text(R.id.avgBpm).toInt()
        val high = text(R.id.highBpm).toInt()
        // pulse75 repeats every 8 frames × 100 ms = 800 ms, and 60000 / 800 = 75 bpm, so the final
        // reading lands at 74–75.
        assertTrue("live ${text(R.id.bpm_value)}", text(R.id.bpm_value).toInt() in 74..75)
        assertTrue("low $low high $high", low < high && high in 74..75)
        // The average is expected to be the rounded midpoint: low 62 and high 75 give 68.5, which
        // rounds to 69.
        assertEquals(((low + high) / 2f).roundToInt(), avg)
        assertEquals(bar.max, bar.progress)
        assertTrue(view<View>(R.id.start_button).isEnabled)
        assertTrue(FedCamera.last!!.isReleased)
        // avg is below 102: the chip sits in the first band, biased by (avg - 60) / 42
        val chip = chipIn(R.id.averageCursor)
        assertEquals(avg.toString(), chip.text.toString())
        // For example, avg 69 gives (69 − 60) / 42 ≈ 0.214.
        assertEquals((avg - 60) / 42f, (chip.layoutParams as ConstraintLayout.LayoutParams).horizontalBias, 0.001f)
    }

    @Test
    fun resultChipGoesToTheBandOfTheAverage() {
        openTest()
        // The view model is driven directly, so chip placement is tested without feeding frames.
        val viewModel = ViewModelProvider(screen() as TestFragment)[TestViewModel::class.java]
        // Each entry is an average, the band container its chip should land in, and the expected
        // bias. 50 is held at 0 rather than going negative, 142 sits at the top of the healthy
        // band, and 143 is one step into the maximum band.
        for ((average, band, bias) in listOf(
            Triple(50, R.id.averageCursor, 0f),
            Triple(142, R.id.healthyCursor, 1f),
            Triple(143, R.id.maximumCursor, 1 / 41f),
            Triple(230, R.id.dangerCursor, 1f))) {
            // finishTimer shows the result for whatever triple is set; all three values are set to
            // the same average.
            viewModel.bpmTriple = Triple(average, average, average)
            viewModel.finishTimer()
            idle()
            val chip = chipIn(band)
            assertEquals(average.toString(), chip.text.toString())
            assertEquals(bias, (chip.layoutParams as ConstraintLayout.LayoutParams).horizontalBias, 0.001f)
            (chip.parent as ConstraintLayout).removeView(chip)
        }
    }

    @Test
    fun infoPanelTogglesAndBackStopsARunningMeasurement() {
        openTest()
        val info = view<View>(R.id.info_container)
        click(R.id.informButton)
        assertEquals(View.VISIBLE, info.visibility)
        click(R.id.info_container)
        assertEquals(View.GONE, info.visibility)

        click(R.id.start_button)
        feed(50, ::pulse75)
        // The first back during a run only warns, and the measurement keeps going, so Start stays
        // disabled.
        activity.onBackPressed()
        assertEquals(str(R.string.heart_rate_monitor_label_press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(view<View>(R.id.start_button).isEnabled)

        // The second back stops the run. The camera is released and the average so far is placed
        // in a chip.
        activity.onBackPressed()
        idle()
        assertTrue(view<View>(R.id.start_button).isEnabled)
        assertTrue(FedCamera.last!!.isReleased)
        assertEquals(text(R.id.avgBpm), chipIn(R.id.averageCursor).text.toString())
        val bar = view<ProgressBar>(R.id.bpmProgressBar)
        // After the stop, the test expects the bar's progress to equal its pixel width.
        assertEquals(bar.width, bar.progress)

        // no measurement running: back returns to the instructions, and there a double back exits
        activity.onBackPressed()
        idle()
        assertTrue(screen() is InstructionFragment)
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFingerWithoutPulseGivesNoReading() {
        openTest()
        click(R.id.start_button)
        // Red frames with constant brightness carry no pulse, so every field keeps its
        // placeholder.
        feed(100) { frame(80, 110, 200) }
        assertEquals("--", text(R.id.bpm_value))
        assertEquals("--", text(R.id.lowBpm))
        assertEquals("--", text(R.id.avgBpm))
    }

    @Test
    fun startWaitsForTheCameraPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        openTest()
        click(R.id.start_button)
        // With the permission denied, no camera is opened and Start stays usable.
        assertEquals(null, FedCamera.last)
        assertTrue(view<View>(R.id.start_button).isEnabled)
    }

    private fun openTest() {
        view<View>(R.id.buttonNext).performClick()
        view<View>(R.id.buttonNext).performClick()
        // The two clicks are not idled between them; 1000 ms runs both navigations before the
        // layout frame.
        idle(1000)
        idle() // the frame that lays the test screen out
    }

    /**
     * The current destination is the primary navigation fragment inside the activity's nav host.
     */
    private fun screen() = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /** Moves the clock on by [ms] and runs what is then due, including the frame it brings. */
    private fun idle(ms: Long = 50) {
        // With the choreographer paused, advancing the clock is what brings frames; the following
        // idle() runs anything those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun str(id: Int) = activity.getString(id)

    /**
     * Each band container holds two fixed children, and the result chip is added third, at index
     * 2.
     */
    private fun chipIn(band: Int): TextView {
        val container = view<ConstraintLayout>(band)
        assertEquals(3, container.childCount)
        return container.getChildAt(2) as TextView
    }

    /** Feeds one preview frame every 100 ms, letting the clock run between them. */
    private fun feed(frames: Int, frame: (Int) -> ByteArray) {
        // Requires a camera to have been opened, that is, Start pressed with the permission
        // granted.
        val camera = FedCamera.last!!
        repeat(frames) { i ->
            camera.invokePreviewCallback(frame(i))
            idle(100)
        }
    }

    /** A fingertip: red, darker for 400 ms of every 800 ms as blood flows in (75 bpm). */
    private fun pulse75(i: Int) = if (i % 8 < 4) bright else dark

    /**
     * These are lazy because frame() needs the preview size, which exists only once the camera is
     * open.
     */
    private val grey by lazy { frame(120, 128, 128) }
    /**
     * bright and dark differ only in luma (90 vs 70) and share the same chroma.
     */
    private val bright by lazy { frame(90, 110, 200) }
    private val dark by lazy { frame(70, 110, 200) }

    /** A uniform NV21 frame of the camera's preview size. */
    private fun frame(y: Int, u: Int, v: Int): ByteArray {
        // NV21 holds n luma bytes followed by n/2 interleaved V,U bytes. For example, 640×480
        // gives 307200 + 153600 = 460800 bytes, with V at even offsets after n and U at odd ones.
        val size = FedCamera.last!!.camera.parameters.previewSize
        val n = size.width * size.height
        return ByteArray(n * 3 / 2) { i -> (if (i < n) y else if ((i - n) % 2 == 0) v else u).toByte() }
    }
}
