/*
 * Defines the Room database over the location and path tables and holds one shared instance in its
 * companion. init must run first with a Context; callers then reach the DAOs through
 * currentOpenDb, and Date fields pass through DateConverter.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.dao.LocationDao
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.dao.PathDao
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.LocationItem
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.Path

@Database(
    entities = [LocationItem::class, Path::class],
    version = DbFactory.DB_VERSION,
    autoMigrations = [],
)
@TypeConverters(DateConverter::class)
abstract class LocationDatabase : RoomDatabase() {
    abstract fun locationDao(): LocationDao
    abstract fun pathDao(): PathDao

    companion object {
        /**
         * Volatile so the instance written by init on one thread is seen by readers on other
         * threads; it stays null until init runs.
         */
        @Volatile
        var currentOpenDb: LocationDatabase? = null
            private set

        /**
         * Does nothing while currentOpenDb is still null.
         */
        fun clearTables() {
            currentOpenDb?.clearAllTables()
        }

        @JvmStatic
        fun init(context: Context) {
            synchronized(this) {
                currentOpenDb = Room.databaseBuilder(
                    context,
                    LocationDatabase::class.java, DbFactory.DB_NAME
                ).build()
            }
        }
    }
}
