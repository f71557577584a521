/*
 * Holds one text value in LiveData, set when the object is built, and exposes it read-only while
 * the mutable source stays private.
 */
package com.normerex.tacticalnavigation.net_cell.ui.gpstest

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GPSTestViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text
}
