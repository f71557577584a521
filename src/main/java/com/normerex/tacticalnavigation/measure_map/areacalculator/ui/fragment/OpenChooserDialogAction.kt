/*
 * Zero-argument callable that shows a new ChooserDialog through the fragment's child fragment
 * manager, under the tag "ChooserDialog".
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.ChooserDialog

class OpenChooserDialogAction(
    private val fragment: MeasureMapFragment
) : () -> Unit {
    override fun invoke() {
        ChooserDialog.newInstance().show(fragment.childFragmentManager, "ChooserDialog")
    }
}
