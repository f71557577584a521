/*
 * Measures heart rate from the camera through a HeartRateOmeter stream and smooths each non-zero
 * reading with a Kalman filter into currentBpm, while tracking the lowest and highest values. A
 * 60-second countdown ticks each second: it sets the average to the midpoint of low and high and
 * emits the elapsed seconds. A run ends at timer finish, on a stream error, or on an early stop.
 * finishTimer then stops both sources, emits the average's relative position within its zone, and
 * clears the readings. The countdown must be started before the measurement, so that an immediate
 * stream error cancels it.
 */
package com.normerex.tacticalnavigation.heart_rate_monitor.test

import android.os.CountDownTimer
import android.view.SurfaceView
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.normerex.tacticalnavigation.R

import io.reactivex.disposables.Disposable

import kotlin.math.roundToInt

import net.kibotu.heartrateometer.HeartRateOmeter
import net.kibotu.kalmanrx.jama.Matrix
import net.kibotu.kalmanrx.jkalman.JKalman

/**
 * These zone bounds match the literals 102, 142 and 183 that TestFragment uses to choose the chip
 * container.
 */
const val MAX_BPM = 220F

const val DANGER_MIN_BPM = 183F

const val HEALTHY_MIN_BPM = 102F
const val MAXIMUM_MIN_BPM = 142F

// low pulse
const val AVG_MIN_BPM = 60F

class TestViewModel : ViewModel() {

    private var disposable: Disposable? = null
    /**
     * Non-null only while a run is active. TestFragment reads it to decide how BACK behaves.
     */
    var timer: CountDownTimer? = null
    /**
     * 60 000 ms. This is also the length of the fragment's progress animation.
     */
    val timerDuration = 60L * 1000L

    var fingerDetected = false
    var currentBpm = 0

    // Low/Avg/High Bpm
    var bpmTriple: Triple<Int, Int, Int> = Triple<Int, Int, Int>(0, 0, 0)

    private val _progressBarValue = MutableLiveData<Int>()
    val progressBarValue: LiveData<Int>
        get() = _progressBarValue
    private val _timerFinish = MutableLiveData<Float>()
    val timerFinish: LiveData<Float>
        get() = _timerFinish


    fun startMeasureHeartRate(view: SurfaceView) {
        val jk = JKalman(2, 1) // 2 state parameters, 1 measured parameter (heart rate)
        val m = Matrix(1, 1) // measurement [1x1]

        // identity transition matrix for the 2 state parameters
        val tr = arrayOf(
            doubleArrayOf(1.0, 0.0),
            doubleArrayOf(0.0, 1.0)
        )

        jk.setTransition_matrix(Matrix(tr))
        jk.setError_cov_post(jk.getError_cov_post().identity())


        disposable = HeartRateOmeter()
            .withAverageAfterSeconds(3)
            .setFingerDetectionListener { fingerDetected ->
                this@TestViewModel.fingerDetected = fingerDetected
                // A toast is shown every time the finger is reported as lost.
                if (!fingerDetected) {
                    Toast.makeText(
                        view.context,
                        view.context.getString(R.string.heart_rate_monitor_label_place_your_finger_correctly),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .bpmUpdates(view)
            .subscribe({ bpm -> setBpm(bpm, m, jk) },
                { throwable ->
                    throwable.printStackTrace()
                    // Measuring has stopped, so the run ends now, with no readings to show.
                    bpmTriple = Triple(0, 0, 0)
                    finishTimer()
                })

    }

    private fun setBpm(bpm: HeartRateOmeter.Bpm, m: Matrix, jk: JKalman) {
        // Zero readings are skipped, so they never reach the low and high values.
        if (bpm.value != 0) {
            m.set(0, 0, bpm.value.toDouble())
            jk.Predict()
            // Each reading is predicted and then corrected through the filter. The corrected
            // estimate is truncated to an Int.
            currentBpm = bpm.copy(value = (jk.Correct(m).get(0, 0).toInt())).value

            calculateLowAvgHighBpm()
        }
    }


    private fun calculateLowAvgHighBpm() {
        var (lowBpm, avgBpm, highBpm) = bpmTriple

        // The first reading seeds both ends. For example, readings of 80, 75 and 90 give a low of
        // 75 and a high of 90. The average is not touched here, because onTick sets it.
        if (lowBpm + highBpm == 0) {
            lowBpm = currentBpm
            highBpm = currentBpm
        }

        lowBpm = Math.min(lowBpm, currentBpm)
        highBpm = Math.max(highBpm, currentBpm)

        bpmTriple = Triple(lowBpm, avgBpm, highBpm)
    }


    /**
     * The divisors 2×21, 2×20, 2×20.5 and 2×18.5 equal each zone's width (42, 40, 41, 37). So the
     * result runs from 0 to 1 across the zone. For example, 122 gives (122−102)/40 = 0.5, 220
     * gives 1.0, and an average of 0 is clamped to 60 and gives 0.
     */
    private fun calculateCursorPosition(): Float {
        var bpm = bpmTriple.component2().toFloat()
        // Clamp the average bpm to AVG_MIN_BPM..MAX_BPM and return its relative
        // position inside the range it falls in:
        // * 60-102
        // * 102-142
        // * 142-183
        // * 183-220


        bpm = Math.min(bpm, MAX_BPM)
        bpm = Math.max(bpm, AVG_MIN_BPM)

        var cursorXPosition: Float
        var cursorDistInRange: Float

        when {
            bpm < HEALTHY_MIN_BPM -> {
                cursorXPosition = bpm - AVG_MIN_BPM
                cursorDistInRange = CURSOR_INDEX * 21f
            }
            bpm in HEALTHY_MIN_BPM..MAXIMUM_MIN_BPM -> {
                cursorXPosition = bpm - HEALTHY_MIN_BPM
                cursorDistInRange = CURSOR_INDEX * 20f
            }
            bpm in MAXIMUM_MIN_BPM..DANGER_MIN_BPM -> {
                cursorXPosition = bpm - MAXIMUM_MIN_BPM
                cursorDistInRange = CURSOR_INDEX * 20.5f
            }
            else -> {
                cursorXPosition = bpm - DANGER_MIN_BPM
                cursorDistInRange = CURSOR_INDEX * 18.5f
            }
        }

        cursorXPosition /= cursorDistInRange

        return cursorXPosition
    }


    fun startCountDownTimer() {
        timer = object : CountDownTimer(timerDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                var (lowValue, avgValue, highValue) = bpmTriple

                // The average is the midpoint of low and high, not the mean of all readings. For
                // example, a low of 70 and a high of 91 give 80.5, which rounds to 81.
                val avg = (lowValue + highValue) / 2f
                if (avg != 0f) {
                    avgValue = avg.roundToInt()

                    bpmTriple = Triple(lowValue, avgValue, highValue)
                }

                // Elapsed whole seconds, using integer division. For example, 59 999 ms left gives
                // 60 − 59 = 1.
                _progressBarValue.value = (timerDuration / 1000L - millisUntilFinished / 1000L).toInt()
            }

            override fun onFinish() {
                finishTimer()
            }
        }
        timer?.start()
    }

    fun finishTimer() {
        // The stream is disposed first so no further setBpm call can change the triple. Nulling
        // the timer makes BACK leave the screen again.
        disposable?.dispose()
        timer?.cancel()
        timer = null

        // The position is emitted before the triple is cleared. An active observer still reads the
        // run's values.
        _timerFinish.value = calculateCursorPosition()

        // clean values
        bpmTriple = Triple(0, 0, 0)
    }


    /**
     * Stops the stream and the countdown when the fragment's ViewModel is discarded.
     */
    override fun onCleared() {
        super.onCleared()

        disposable?.dispose()
        timer?.cancel()
        timer = null
    }
}
