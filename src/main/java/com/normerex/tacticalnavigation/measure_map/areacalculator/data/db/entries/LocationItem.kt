/*
 * Room entity for one labelled map point that belongs to a path.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.DbFactory

@Entity(
    tableName = DbFactory.TABLE_LOCATION,
    foreignKeys = [],
    indices = [],
)
/**
 * A locationId of 0 lets Room assign the next id on insert; pathId is indexed for lookups by path.
 */
data class LocationItem(
    @PrimaryKey(autoGenerate = true) var locationId: Long,
    @ColumnInfo(index = true) val pathId: Long,
    var latitude: Double,
    var longitude: Double,
    var label: String
)
