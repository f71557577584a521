/*
 * Lists the unit systems a user can choose, each with a display string, and converts between a
 * constant, its string and an R.id resource id. fromString compares text without regard to case
 * against the stored strings and falls back to FOOT_MILE for anything unrecognised, so callers
 * always get a constant back.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import com.normerex.tacticalnavigation.R
import java.util.Locale

@Suppress("Unused")
enum class MeasurementUnitType(val value: String) {
    FOOT_MILE("Foot & Mile"),
    FOOT_MILE_ACRE("Foot, Mile & Acre"),
    FOOT("Foot"),
    METRIC("Metric"),
    YARD("Yard"),
    NMI("Nautical Mile")  ;

    /**
     * This when covers every constant, so adding a constant without a branch here fails to
     * compile.
     */
    fun toId(): Int {
        return when (this) {
            FOOT_MILE -> R.id.rb_foot_mile
            FOOT_MILE_ACRE -> R.id.rb_foot_mile_acre
            FOOT -> R.id.rb_foot
            METRIC -> R.id.rb_metric
            YARD -> R.id.rb_yard
            NMI -> R.id.rb_nmi
        }
    }

    companion object {
        val DEFAULT: MeasurementUnitType = FOOT_MILE

        /**
         * Both sides are lowercased with the default locale, so "metric" and "METRIC" both give
         * METRIC, while an empty or misspelled string such as "Meter" gives DEFAULT.
         */
        fun fromString(s: String): MeasurementUnitType {
            return when {
                s.lowercase(Locale.getDefault()) == FOOT_MILE.value.lowercase(Locale.getDefault()) -> FOOT_MILE
                s.lowercase(Locale.getDefault()) == FOOT_MILE_ACRE.value.lowercase(Locale.getDefault()) -> FOOT_MILE_ACRE
                s.lowercase(Locale.getDefault()) == FOOT.value.lowercase(Locale.getDefault()) -> FOOT
                s.lowercase(Locale.getDefault()) == METRIC.value.lowercase(Locale.getDefault()) -> METRIC
                s.lowercase(Locale.getDefault()) == YARD.value.lowercase(Locale.getDefault()) -> YARD
                s.lowercase(Locale.getDefault()) == NMI.value.lowercase(Locale.getDefault()) -> NMI

                else -> DEFAULT
            }
        }
    }
}
