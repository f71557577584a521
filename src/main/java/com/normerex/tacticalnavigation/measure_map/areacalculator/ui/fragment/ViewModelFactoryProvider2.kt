/*
 * Zero-argument callable that returns the host activity's default ViewModel factory.
 * requireActivity throws if the fragment is not attached.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider2(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
