/*
 * A separate Room database at schema version 1 that holds only prayer log records; its DAO comes
 * from prayerLog().
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [PrayerLogRecord::class],
    version = 1,
    exportSchema = true,
    autoMigrations = [],
)
abstract class PrayerLogDatabase : RoomDatabase() {
    abstract fun prayerLog(): PrayerLogDao
}
