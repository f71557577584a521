/*
 * Zero-argument callable that supplies the host activity's ViewModelStore, giving ViewModels
 * activity scope rather than fragment scope.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider3(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().getViewModelStore()
}
