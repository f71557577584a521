/*
 * Defines two marker styles keyed by stored strings. fromString matches exactly and falls back to
 * PIN for anything else.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

enum class MarkerType(val value: String) {
    PIN("pin"), DOT("dot");

    fun isPin() = this == PIN

    companion object {
        val DEFAULT = PIN
        fun fromString(s: String): MarkerType {
            return when (s) {
                PIN.value -> PIN
                DOT.value -> DOT
                else -> DEFAULT
            }
        }
    }
}
