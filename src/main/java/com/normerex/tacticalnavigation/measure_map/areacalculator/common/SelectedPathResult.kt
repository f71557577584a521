/*
 * Three outcomes of choosing a saved measurement, each holding a nullable id.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

sealed class SelectedPathResult {
    data class Selected(val id: Long?) : SelectedPathResult()
    data class Edited(val id: Long?) : SelectedPathResult()
    data class Export(val id: Long?) : SelectedPathResult()
}
