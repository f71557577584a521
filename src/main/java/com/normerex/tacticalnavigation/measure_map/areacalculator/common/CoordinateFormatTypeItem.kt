/*
 * Parcelable holder for a latitude/longitude pair and its format label, so it can be passed
 * through Bundles.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CoordinateFormatTypeItem(var latitude: Double, var longitude: Double, var type: String) : Parcelable
