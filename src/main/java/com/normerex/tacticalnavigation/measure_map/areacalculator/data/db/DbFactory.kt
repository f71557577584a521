/*
 * Names the tables, database file and schema version used by Room.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db

object DbFactory {
    const val TABLE_LOCATION = "location"
    const val TABLE_PATH = "path"

    const val DB_NAME = "location.db"
    const val DB_VERSION = 1
}
