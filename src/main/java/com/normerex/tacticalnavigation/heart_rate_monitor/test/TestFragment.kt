/*
 * Runs a timed camera heart rate test. Start checks the camera permission and then starts the
 * ViewModel's countdown, the progress bar animation and the measurement, in that order. Each timer
 * tick arrives through progressBarValue and refreshes the bpm texts and the heartbeat animation.
 * When the run ends, timerFinish delivers a 0..1 position, and a chip showing the average is
 * placed at that bias inside one of four zone containers. lastCursorContainer remembers that
 * container so the chip can be removed when the next run starts. During a run, BACK needs two
 * presses, and the second press ends the run early.
 */
package com.normerex.tacticalnavigation.heart_rate_monitor.test

import android.Manifest
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.databinding.HeartRateMonitorFragmentTestBinding

/**
 * Serves as the child index at which the result chip is added and later removed. TestViewModel
 * also uses it as a factor in each zone's width.
 */
const val CURSOR_INDEX = 2

class TestFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: HeartRateMonitorFragmentTestBinding
    private lateinit var viewModel: TestViewModel
    /**
     * Holds the container that received the last result chip. animateProgress removes its child at
     * index CURSOR_INDEX.
     */
    private var lastCursorContainer: ConstraintLayout? = null
    /**
     * The progress bar animation of the current run. It is cancelled when the view is destroyed,
     * on an early finish by BACK, and when a run ends with no reading.
     */
    private var animator: ValueAnimator? = null
    /**
     * Flipped by each BACK press during a run and cleared by bpmCursorPosition.
     */
    private var doublePressBack = false
    /**
     * Registered as a field initializer, so it exists before the fragment starts, as
     * registerForActivityResult requires. A denial does nothing.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                startMeasuringHeartRate()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, so the BACK callback is added once per fragment instance, not once per
        // view, and it is bound to this fragment's lifecycle.
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = HeartRateMonitorFragmentTestBinding.inflate(inflater, container, false)
        // The ViewModel is scoped to this fragment and created here, before onViewCreated
        // subscribes to it.
        viewModel = ViewModelProvider(this)[TestViewModel::class.java]
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subscribeUI()
        initViews()
    }

    private fun initViews() {
        binding.startButton.setOnClickListener(this)
        binding.informButton.setOnClickListener(this)
        binding.infoContainer.setOnClickListener(this)
        cardViewCornerRadius()
    }

    /**
     * The card's width is only known at layout time. This waits for the first pre-draw and then
     * sets the corner radius to half the width. For example, a width of 300 gives a radius of 150.
     */
    private fun cardViewCornerRadius() {
        var finalWidth: Int
        val cardView = binding.progressContainer
        var viewTreeObserver = cardView.viewTreeObserver
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so the radius is set only once.
                cardView.viewTreeObserver.removeOnPreDrawListener(this)
                finalWidth = cardView.width
                cardView.radius = (finalWidth / 2).toFloat()
                return true
            }
        })
    }

    private fun subscribeUI() {
        // The emitted value (elapsed seconds) is ignored. Each tick only triggers a refresh from
        // the ViewModel's fields.
        viewModel.progressBarValue.observe(viewLifecycleOwner) {
            heartBeatAnimation()
        }
        viewModel.timerFinish.observe(viewLifecycleOwner) { percentage ->
            bpmCursorPosition(percentage)
        }
    }

    private fun heartBeatAnimation() {
        val (minBpm, avgBpm, maxBpm) = viewModel.bpmTriple
        // In the ViewModel, a low and high of both zero means no reading yet, so placeholder lines
        // are shown instead.
        if (minBpm + maxBpm == 0) {
            resetTexts()
        } else {
            binding.lowBpm.text = minBpm.toString()
            binding.avgBpm.text = avgBpm.toString()
            binding.highBpm.text = maxBpm.toString()
            binding.bpmValue.text = viewModel.currentBpm.toString()
        }

        // The heartbeat animation plays once per tick, and only while a finger is detected.
        if (viewModel.fingerDetected) {
            binding.heartImage.startAnimation(
                AnimationUtils.loadAnimation(
                    requireContext(), R.anim.heart_rate_monitor_heartbeat_anim
                )
            )
        }
    }

    /**
     * Receives the position computed by finishTimer. LiveData delivers the value to an active
     * observer at once, before finishTimer clears bpmTriple, so the triple here still holds the
     * finished run's values.
     */
    private fun bpmCursorPosition(percentage: Float) {
        doublePressBack = false
        enableButtons()
        val bpm = viewModel.bpmTriple.second
        // No reading, as when the camera failed: the run ends without a result chip.
        if (bpm == 0) {
            animator?.cancel()
            return
        }
        // Branches are tried in order, so the shared bounds go to the lower zone: 142 is healthy
        // and 183 is maximum. For example, an average of 150 selects maximumCursor.
        val cursorContainer = when {
            bpm < 102 -> binding.averageCursor
            bpm in 102..142 -> binding.healthyCursor
            bpm in 142..183 -> binding.maximumCursor
            else -> binding.dangerCursor
        }
        lastCursorContainer = cursorContainer

        // The clone captures the container's existing constraints, so applyTo below keeps them and
        // only adds the chip's.
        val set = ConstraintSet()
        set.clone(lastCursorContainer)
        val dynamicChip = TextView.inflate(context, R.layout.heart_rate_monitor_item_bpm_cursor, null) as TextView
        // Inserted at index 2, the same index animateProgress removes at the next start.
        lastCursorContainer?.addView(dynamicChip, 2)
        dynamicChip.text = viewModel.bpmTriple.second.toString()
        lastCursorContainer?.let { container ->
            set.connect(dynamicChip.id, ConstraintSet.START, container.id, ConstraintSet.START, 0)
            set.connect(dynamicChip.id, ConstraintSet.END, container.id, ConstraintSet.END, 0)
            set.connect(dynamicChip.id, ConstraintSet.TOP, container.id, ConstraintSet.TOP, 0)
            set.connect(dynamicChip.id, ConstraintSet.BOTTOM, container.id, ConstraintSet.BOTTOM, 0)
            set.constrainWidth(dynamicChip.id, ConstraintSet.WRAP_CONTENT)
            // The bias is the fraction from calculateCursorPosition. For example, an average of
            // 122 gives 0.5, which centres the chip in the healthy container.
            set.setHorizontalBias(dynamicChip.id, percentage)
            set.applyTo(container)
        }
    }


    /**
     * Checks the CAMERA permission. If it is granted, measuring starts at once. Otherwise the
     * launcher asks, and its callback starts measuring only when permission is granted.
     */
    private fun requestStoragePermission() {
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                startMeasuringHeartRate()
            }

            // In this case a toast explains the need before the permission is requested again.
            shouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA
            ) -> {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.heart_rate_monitor_label_permission_is_required),
                    Toast.LENGTH_LONG
                ).show()
                requestPermissionLauncher.launch(
                    Manifest.permission.CAMERA
                )
            }

            else -> {
                requestPermissionLauncher.launch(
                    Manifest.permission.CAMERA
                )
            }
        }
    }

    private fun startMeasuringHeartRate() {
        // The order matters: texts are cleared and buttons disabled before the timer and animation
        // start, so a new run cannot be started on top of a running one.
        resetTexts()
        disableButtons()
        viewModel.startCountDownTimer()
        animateProgress()
        // Started last, so a camera that fails at once ends the run just begun.
        viewModel.startMeasureHeartRate(binding.bpmSurfaceView)
    }

    private fun resetTexts() {
        binding.lowBpm.text = getString(R.string.heart_rate_monitor_label_lines)
        binding.avgBpm.text = getString(R.string.heart_rate_monitor_label_lines)
        binding.highBpm.text = getString(R.string.heart_rate_monitor_label_lines)
        binding.bpmValue.text = getString(R.string.heart_rate_monitor_label_lines)
    }

    private fun disableButtons() {
        binding.startButton.isEnabled = false
        binding.startButton.alpha = 0.5f
        binding.informButton.isEnabled = false
        binding.informButton.alpha = 0.5f
    }

    private fun enableButtons() {
        binding.startButton.isEnabled = true
        binding.startButton.alpha = 1f
        binding.informButton.isEnabled = true
        binding.informButton.alpha = 1f
    }

    private fun animateProgress() {
        // The bar's maximum is set to its pixel width and animated linearly from 0 to the width
        // over timerDuration. For example, a 600 px bar advances 10 px per second over 60 s.
        val progressBarRange = binding.bpmProgressBar.width
        binding.bpmProgressBar.max = progressBarRange
        animator = ValueAnimator.ofInt(0, progressBarRange)
        animator?.interpolator = LinearInterpolator()
        animator?.startDelay = 0
        animator?.duration = viewModel.timerDuration
        animator?.addUpdateListener {
            binding.bpmProgressBar.progress = it.animatedValue as Int
        }
        animator?.start()
        // Clears the previous run's chip, if any, before new results arrive.
        val dynamicChip = lastCursorContainer?.getChildAt(2)
        if (dynamicChip != null) {
            lastCursorContainer?.removeView(dynamicChip)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops the update listener from writing to a binding whose view is gone.
        animator?.cancel()
    }

    /**
     * The info button shows the overlay, and tapping the overlay hides it again. Start begins the
     * permission check.
     */
    override fun onClick(view: View?) {
        when (view) {
            binding.startButton -> {
                requestStoragePermission()
            }
            binding.informButton -> {
                binding.infoContainer.visibility = View.VISIBLE
            }
            binding.infoContainer -> {
                binding.infoContainer.visibility = View.GONE
            }
        }
    }

    private fun onBackPressed() {
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // A null timer means no run is active, so BACK simply leaves the screen.
                    if (viewModel.timer == null) {
                        findNavController().popBackStack()
                    } else {
                        if (!doublePressBack) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.heart_rate_monitor_label_press_back_again),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // Ends the run early. finishTimer emits the cursor position at once,
                            // so the result chip appears as on a normal finish.
                            viewModel.finishTimer()
                            animator?.cancel()
                            // Fills the bar, since its maximum was set to the width in
                            // animateProgress.
                            binding.bpmProgressBar.progress = binding.bpmProgressBar.width
                        }
                        doublePressBack = !doublePressBack
                    }
                }
            }
        )
    }
}
