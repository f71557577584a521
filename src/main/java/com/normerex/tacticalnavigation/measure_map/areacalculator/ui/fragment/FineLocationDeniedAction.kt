/*
 * Zero-argument callable that tells the fragment to show its permission-denied state.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

class FineLocationDeniedAction(
    private val fragment: MeasureMapFragment
) : () -> Unit {
    override fun invoke() {
        fragment.showPermissionDenied()
    }
}
