package com.lorsaro.tazaprayer.core.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Zone, date and payload are plain strings, so no date or payload format is checked here.
 */
@Entity(tableName = "cached_days", primaryKeys = ["zone", "localDate"])
data class CachedDay(
    val zone: String,
    @ColumnInfo(name = "localDate") val date: String,
    val payload: String,
    val fetchedAtEpochSeconds: Long = System.currentTimeMillis() / 1000,
)
