/*
 * Formats dates with SimpleDateFormat under Locale.US, using the pattern constants below. Each
 * call creates a new formatter.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtils {
    const val MONTH_DAY_YEAR_DATE_PATTERN = "MMM dd yyyy"
    const val YEAR_MONTH_DAY_DATE_PATTERN = "yyyy-MM-dd"
    const val WEEK_DAY_PATTERN = "EEE dd"
    const val DATE_TIME_PATTERN = "MMM yyyy dd hh:mm a"
    const val HOUR_MINUTE_PATTERN = "hh:mm a"
    /**
     * T and Z are quoted as literal text, so the time is written in the formatter's default time
     * zone and is not converted to UTC.
     */
    const val TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    fun format(date: Date, pattern: String): String {
        val formatter = SimpleDateFormat(pattern, Locale.US)
        formatter.applyPattern(pattern)
        return formatter.format(date)
    }

    fun format(date: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)
}
