/*
 * Reads and writes single map points in the location table, each tied to a path by its pathId.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.LocationItem

@Dao
interface LocationDao {
    @Insert
    suspend fun insertLocationItem(locationItem: LocationItem)

    @Insert
    suspend fun insertLocationItems(locationItems: List<LocationItem>)

    @Query("Select * FROM location")
    suspend fun getLocationItems(): List<LocationItem>

    @Update
    suspend fun updateLocationItem(locationItem: LocationItem)

    @Delete
    suspend fun deleteLocationItem(locationItem: LocationItem)

    /**
     * Removes every point of one path; deleting a Path row does not do this, since no foreign key
     * links the two tables.
     */
    @Query("DELETE from location WHERE pathId == :id")
    suspend fun deleteLocationsByPathId(id: Long)
}
