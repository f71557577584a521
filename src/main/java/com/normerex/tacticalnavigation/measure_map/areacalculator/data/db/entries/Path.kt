/*
 * Room entity for a saved path, storing its name, whether it is a polygon, a selected tab and its
 * creation time.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.DbFactory
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.MapFragmentViewModel
import java.util.Date

@Entity(
    tableName = DbFactory.TABLE_PATH,
    foreignKeys = [],
    indices = [],
)
/**
 * Insert with pathId 0 so Room generates the id; createdDate is saved as epoch milliseconds
 * through DateConverter.
 */
data class Path(
    @PrimaryKey(autoGenerate = true) val pathId: Long,
    @ColumnInfo(index = true) var name: String,
    var isPolygon:Boolean,
    var currentSelection: MapFragmentViewModel.SelectedTab,
    var createdDate: Date
)
