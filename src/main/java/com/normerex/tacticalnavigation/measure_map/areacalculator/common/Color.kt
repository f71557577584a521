/*
 * Maps between stored color strings, Color constants and the radio button ids of the dot and area
 * pickers. fromString falls back to GREEN for any unknown string.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import com.normerex.tacticalnavigation.R

enum class Color(val value: String) {
    GREEN("green"), RED("red"), BLUE("blue");

    companion object {
        val DEFAULT = GREEN
        /**
         * The match is exact and case-sensitive, so "Green" yields DEFAULT.
         */
        fun fromString(s: String): Color {
            return when (s) {
                GREEN.value -> GREEN
                RED.value -> RED
                BLUE.value -> BLUE
                else -> DEFAULT
            }
        }
    }

    fun toId(): Int = when (this) {
        GREEN -> R.id.rb_dot_green
        RED -> R.id.rb_dot_red
        BLUE -> R.id.rb_dot_blue
    }

    fun areaColorToId(): Int = when (this) {
        GREEN -> R.id.rb_area_green
        RED -> R.id.rb_area_red
        BLUE -> R.id.rb_area_blue
    }
}
