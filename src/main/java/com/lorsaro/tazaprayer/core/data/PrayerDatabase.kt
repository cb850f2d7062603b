/*
 * A Room database at schema version 1 that holds cached days and delivery claims; its DAO comes
 * from prayers().
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CachedDay::class, Delivered::class],
    version = 1,
    exportSchema = true,
    autoMigrations = [],
)
abstract class PrayerDatabase : RoomDatabase() {
    abstract fun prayers(): PrayerDao
}
