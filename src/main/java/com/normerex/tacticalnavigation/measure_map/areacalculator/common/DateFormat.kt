/*
 * Defines two date orders with their date patterns and maps each to a radio button id. fromString
 * needs an exact pattern match and otherwise returns MM_DD_YY.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import com.normerex.tacticalnavigation.R

enum class DateFormat(val value: String) {
    MM_DD_YY("MM.dd.yy"), DD_MM_YY("dd.MM.yy");

    fun isMmDdYy() = this == MM_DD_YY

    fun toId(): Int = when (this) {
        MM_DD_YY -> R.id.rb_date_month_first
        DD_MM_YY -> R.id.rb_date_day_first
    }

    companion object {
        val DEFAULT = MM_DD_YY
        /**
         * The match is case-sensitive, so "mm.dd.yy" gives DEFAULT.
         */
        fun fromString(s: String): DateFormat {
            return when (s) {
                MM_DD_YY.value -> MM_DD_YY
                DD_MM_YY.value -> DD_MM_YY
                else -> DEFAULT
            }
        }
    }
}
