/*
 * Supplies the host activity's default ViewModel factory as a function; calling it before the
 * fragment is attached throws.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val fragment: Fragment) :
  () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory =
    fragment.requireActivity().defaultViewModelProviderFactory
}
