/*
 * Lists the coordinate display formats with their stored labels and maps each one to a radio
 * button id. fromString turns a saved label back into a constant and defaults to DEC_DEGS.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import com.normerex.tacticalnavigation.R
import java.util.Locale

enum class CoordinateFormatType(val value: String) {

    DEC_DEGS("Dec Degs"), DEC_DEGS_MICRO("Dec Degs Micro"), DEC_MINS(
        "Dec Mins"
    ),
    DEG_MIN_SECS("Deg Min Secs"), DEC_MINS_SECS("Dec Mins Secs"), UTM("UTM"), MGRS_USNG("MGRS, USNG");

    companion object {
        val DEFAULT = DEC_DEGS

        /**
         * Both sides are lowercased with the default locale, so "utm" and "UTM" both give UTM; any
         * other text returns DEFAULT.
         */
        fun fromString(s: String): CoordinateFormatType = when (s.lowercase(Locale.getDefault())) {
            DEC_DEGS.value.lowercase(Locale.getDefault()) -> DEC_DEGS
            DEC_DEGS_MICRO.value.lowercase(Locale.getDefault()) -> DEC_DEGS_MICRO
            DEC_MINS.value.lowercase(Locale.getDefault()) -> DEC_MINS
            DEG_MIN_SECS.value.lowercase(Locale.getDefault()) -> DEG_MIN_SECS
            DEC_MINS_SECS.value.lowercase(Locale.getDefault()) -> DEC_MINS_SECS
            UTM.value.lowercase(Locale.getDefault()) -> UTM
            MGRS_USNG.value.lowercase(Locale.getDefault()) -> MGRS_USNG
            else -> DEFAULT
        }
    }

    /**
     * The when covers all seven constants with no else branch, so adding a constant requires a new
     * id here.
     */
    fun toId(): Int = when (this) {
        DEC_DEGS -> R.id.rb_dec_degs
        DEC_DEGS_MICRO -> R.id.rb_dec_degs_micro
        DEC_MINS -> R.id.rb_dec_mins
        DEG_MIN_SECS -> R.id.rb_deg_min_secs
        DEC_MINS_SECS -> R.id.rb_dec_mins_secs
        UTM -> R.id.rb_utm
        MGRS_USNG -> R.id.rb_mgrs_usng
    }
}
