/*
 * Stores one Room row for each local date and prayer, recording completion, its time and time
 * zone, and the last update.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key allows only one row per date and prayer pair; the prayerId property is stored
 * in the column named prayer.
 */
@Entity(tableName = "prayer_log_records", primaryKeys = ["localDate", "prayer"])
data class PrayerLogRecord(
    val localDate: String,
    @ColumnInfo(name = "prayer") val prayerId: String,
    val completed: Boolean,
    val completedAtEpochMillis: Long?,
    val zoneIdAtCompletion: String?,
    val updatedAtEpochMillis: Long,
)
