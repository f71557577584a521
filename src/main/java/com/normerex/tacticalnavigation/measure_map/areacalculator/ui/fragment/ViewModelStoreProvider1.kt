/*
 * Zero-argument callable that returns the host activity's ViewModelStore, so ViewModels kept there
 * are shared at activity scope.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider1(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().getViewModelStore()
}
