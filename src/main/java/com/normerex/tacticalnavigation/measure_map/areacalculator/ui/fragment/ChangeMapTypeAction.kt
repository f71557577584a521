/*
 * Zero-argument callable that forwards to the fragment's changeMapType with the stored view.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import android.view.View

class ChangeMapTypeAction(
    private val fragment: MeasureMapFragment,
    private val view: View
) : () -> Unit {
    override fun invoke() = fragment.changeMapType(view)
}
