/*
 * Flips the fragment's export button checked state, then opens the export dialog, in that order.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

class ToggleExportAction(
    private val fragment: MeasureMapFragment
) : () -> Unit {
    override fun invoke() {
        fragment.exportButton.isChecked = !fragment.exportButton.isChecked
        fragment.openExportDialog()
    }
}
