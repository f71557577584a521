/*
 * Stand-in for HeartRateOmeter (net.kibotu.heartrateometer, a JitPack library that is not served),
 * with the members the heart_rate_monitor tool calls. It reads the pulse from the camera preview
 * while a fingertip covers the lens: each frame's average red level dips as blood flows in with a
 * heartbeat, so a beat is counted when the red level falls below its running mean. Every
 * averageAfterSeconds the mean beat interval of that span is emitted as beats per minute (0 when
 * no beat was seen).
 */
package net.kibotu.heartrateometer

import android.hardware.Camera
import android.os.SystemClock
import android.view.SurfaceView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import kotlin.math.roundToInt

class HeartRateOmeter {

    data class Bpm(val value: Int)

    private var averageAfterSeconds = 1
    private var fingerDetectionListener: ((Boolean) -> Unit)? = null

    // Measurement state, reset whenever the finger is lifted.
    private var fingerDetected: Boolean? = null
    private val redSamples = ArrayDeque<Pair<Long, Double>>()
    private var wasBelowMean = false
    private var lastBeat = 0L
    private val beatIntervals = ArrayList<Long>()
    private var spanStart = 0L

    fun withAverageAfterSeconds(seconds: Int): HeartRateOmeter {
        averageAfterSeconds = seconds
        return this
    }

    /** Called with true or false each time the fingertip is put on or taken off the lens. */
    fun setFingerDetectionListener(listener: (Boolean) -> Unit): HeartRateOmeter {
        fingerDetectionListener = listener
        return this
    }

    /** Opens the back camera on subscribe (torch on where offered) and releases it on dispose. */
    fun bpmUpdates(surfaceView: SurfaceView): Observable<Bpm> = Observable.create { emitter ->
        val camera = Camera.open() ?: throw IllegalStateException("No back-facing camera")
        emitter.setCancellable {
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
        val parameters = camera.parameters
        if (parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
            parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            camera.parameters = parameters
        }
        val size = camera.parameters.previewSize
        camera.setPreviewDisplay(surfaceView.holder)
        camera.setPreviewCallback { data, _ ->
            onFrame(data, size.width, size.height, SystemClock.elapsedRealtime(), emitter)
        }
        camera.startPreview()
    }

    private fun onFrame(nv21: ByteArray, width: Int, height: Int, now: Long, emitter: ObservableEmitter<Bpm>) {
        val (red, green, blue) = averageRgb(nv21, width, height)
        // A lit fingertip fills the frame with red and leaves little green or blue.
        val finger = red >= MIN_FINGER_RED && red > 2 * green && red > 2 * blue
        if (finger != fingerDetected) {
            fingerDetected = finger
            redSamples.clear()
            beatIntervals.clear()
            lastBeat = 0L
            wasBelowMean = false
            spanStart = now
            fingerDetectionListener?.invoke(finger)
        }
        if (!finger) return

        redSamples.addLast(now to red)
        while (now - redSamples.first().first > MEAN_WINDOW_MS) redSamples.removeFirst()
        val mean = redSamples.sumOf { it.second } / redSamples.size
        val below = red < mean
        if (below && !wasBelowMean && now - lastBeat >= MIN_BEAT_INTERVAL_MS) {
            if (lastBeat != 0L) beatIntervals.add(now - lastBeat)
            lastBeat = now
        }
        wasBelowMean = below

        if (now - spanStart >= averageAfterSeconds * 1000L) {
            val bpm = if (beatIntervals.isEmpty()) 0 else (60000.0 / beatIntervals.average()).roundToInt()
            beatIntervals.clear()
            spanStart = now
            emitter.onNext(Bpm(bpm))
        }
    }

    /** Mean red, green and blue of an NV21 frame (even sides), one sample per 2x2 block and its chroma pair. */
    private fun averageRgb(nv21: ByteArray, width: Int, height: Int): Triple<Double, Double, Double> {
        var r = 0L
        var g = 0L
        var b = 0L
        val frameSize = width * height
        for (y in 0 until height step 2) {
            for (x in 0 until width step 2) {
                val i = y * width + x
                val luma = ((nv21[i].toInt() and 0xff) + (nv21[i + 1].toInt() and 0xff) +
                        (nv21[i + width].toInt() and 0xff) + (nv21[i + width + 1].toInt() and 0xff)) / 4
                val c = frameSize + y / 2 * width + x
                val v = (nv21[c].toInt() and 0xff) - 128
                val u = (nv21[c + 1].toInt() and 0xff) - 128
                val yy = 1.164 * (luma - 16).coerceAtLeast(0)
                r += (yy + 1.596 * v).toInt().coerceIn(0, 255)
                g += (yy - 0.813 * v - 0.391 * u).toInt().coerceIn(0, 255)
                b += (yy + 2.018 * u).toInt().coerceIn(0, 255)
            }
        }
        val n = (width / 2) * (height / 2).toDouble()
        return Triple(r / n, g / n, b / n)
    }

    private companion object {
        const val MIN_FINGER_RED = 60.0
        const val MEAN_WINDOW_MS = 2000L
        // 240 bpm at most
        const val MIN_BEAT_INTERVAL_MS = 250L
    }
}
