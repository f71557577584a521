/*
 * Shows a two-step instruction screen for the heart rate test. The first Next press swaps the
 * illustration to the second image. The next press navigates to the test screen.
 */
package com.normerex.tacticalnavigation.heart_rate_monitor.instruction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.databinding.HeartRateMonitorFragmentInstructionBinding

class InstructionFragment : Fragment() {

    private lateinit var binding: HeartRateMonitorFragmentInstructionBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = HeartRateMonitorFragmentInstructionBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUi()
    }

    private fun initUi() {
        // This local is captured by the click listener, so it lives as long as this view. A
        // recreated view runs initUi again and starts over at true, with the first image from the
        // layout.
        var firstClick = true
        binding.buttonNext.setOnClickListener {
            if (firstClick) {
                binding.imageIntegration.setImageResource(R.drawable.heart_rate_monitor_ic_integration_2)
            } else {
                findNavController().navigate(R.id.action_instructionFragment_to_testFragment2)
            }

            // The flag flips after every press, so presses alternate: image swap, navigate, image
            // swap, and so on.
            firstClick = !firstClick
        }
    }
}
