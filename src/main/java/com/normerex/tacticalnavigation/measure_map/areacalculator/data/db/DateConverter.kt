package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db

import androidx.room.TypeConverter
import java.util.Date

/**
 * Helper class to convert date time to unix timestamp
 *
 * */
@Suppress("RedundantNullableReturnType")
class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // Null maps to null in both directions; non-null values are epoch milliseconds.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
