/*
 * Zero-argument callable that opens the measure-map settings activity from the fragment's host
 * activity. requireActivity throws if the fragment is detached.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapSettingsActivity

class OpenMeasureMapSettingsAction(
    private val fragment: MeasureMapFragment
) : () -> Unit {
    override fun invoke() {
        MeasureMapSettingsActivity.open(fragment.requireActivity())
    }
}
