/*
 * Formats the current instant three ways and returns them in this order: local time, GMT time, and
 * a short local date.
 */
package com.normerex.tacticalnavigation.net_cell.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun getGMTTime(): List<String> {
    val sdfLocal = SimpleDateFormat("HH:mm:ss")
    val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    val dateFormatter: DateFormat = SimpleDateFormat("EEE dd.MM.yy")
    val calendar = Calendar.getInstance()
    val date = Date(calendar.timeInMillis)
    // Only sdf is switched to GMT; sdfLocal and dateFormatter keep the device's default time zone.
    sdf.timeZone = TimeZone.getTimeZone("GMT")
    val dateGMT = sdf.format(date)
    val timeLocal = sdfLocal.format(date.time)


    return listOf("LOCAL  $timeLocal","GMT $dateGMT",dateFormatter.format(date))
}
