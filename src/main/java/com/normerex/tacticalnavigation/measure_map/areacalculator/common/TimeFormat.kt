/*
 * Pairs two time display patterns with R.id view ids and parses a pattern string back into a
 * constant.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import com.normerex.tacticalnavigation.R

@Suppress("Unused")
enum class TimeFormat(val value: String) {
    HH_MM_SS("HH:mm:ss"),
    HH_MM_A("hh:mm a");

    fun toId(): Int {
        return when (this) {
            HH_MM_SS -> R.id.rb_time_format_all
            HH_MM_A -> R.id.rb_time_format_half
        }
    }

    companion object {
        val DEFAULT: TimeFormat = HH_MM_SS

        /**
         * Matching is exact and case-sensitive, so "HH:MM:SS" or any unknown text yields HH_MM_SS.
         */
        fun fromString(s: String): TimeFormat {
            return when {
                s == HH_MM_SS.value -> HH_MM_SS
                s == HH_MM_A.value -> HH_MM_A
                else -> DEFAULT
            }
        }
    }

    val isHhMmSs get() = this == HH_MM_SS
}
