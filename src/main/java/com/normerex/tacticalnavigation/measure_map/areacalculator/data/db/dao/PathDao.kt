/*
 * Stores paths and loads them together with their points through PathWithLocations.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.Path
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations

@Dao
interface PathDao {

    /**
     *
     * returns the new path id
     * */
    @Insert
    suspend fun insertPath(path: Path): Long

    /**
     * Matches the row by pathId only; the path's locations stay until deleteLocationsByPathId
     * removes them.
     */
    @Delete
    suspend fun deletePath(pathItem: Path)

    /**
     * Transaction makes the path query and Room's follow-up query for their locations read one
     * consistent state.
     */
    @Transaction
    @Query("SELECT * from path")
    suspend fun fetchPathWithLocations(): List<PathWithLocations>

    @Transaction
    @Query("SELECT * from path WHERE pathId == :id")
    suspend fun getPathWithLocationsItem(id: Long): PathWithLocations
}
