/*
 * Exposes the host activity's ViewModelStore as a function, so ViewModels kept there are shared
 * across its fragments.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
