/*
 * Declares a fragment that inflates the GPS test layout and keeps a field for its view model.
 */
package com.normerex.tacticalnavigation.net_cell.ui.gpstest

import androidx.fragment.app.Fragment

import com.normerex.tacticalnavigation.R

class GPSTestFragment : Fragment(R.layout.net_cell_fragment_gps_test) {

    private lateinit var gpsTestViewModel: GPSTestViewModel
}
