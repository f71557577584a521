/*
 * Pairs a Path with every LocationItem whose pathId equals its own, as loaded by PathDao.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A path with no points gets an empty list.
 */
data class PathWithLocations(
    @Embedded val path: Path,
    @Relation(
        parentColumn = "pathId",
        entityColumn = "pathId"
    )
    val locations:List<LocationItem>
)
