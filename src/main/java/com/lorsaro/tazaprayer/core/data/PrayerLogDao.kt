/*
 * Room access to prayer log rows: one upsert write, live Flows for a day or a date range, and a
 * one-shot lookup.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PrayerLogDao {
    /**
     * Inserts a new row, or updates the row that shares its primary key.
     */
    @Upsert
    suspend fun upsert(record: PrayerLogRecord)

    @Query("SELECT * FROM prayer_log_records WHERE localDate=:date")
    fun observeDay(date: String): Flow<List<PrayerLogRecord>>

    /**
     * BETWEEN includes both ends and compares the date strings.
     */
    @Query("SELECT * FROM prayer_log_records WHERE localDate BETWEEN :from AND :through")
    fun observeRange(
        from: String,
        through: String,
    ): Flow<List<PrayerLogRecord>>

    @Query("SELECT * FROM prayer_log_records WHERE localDate=:date AND prayer=:prayerId")
    suspend fun record(
        date: String,
        prayerId: String,
    ): PrayerLogRecord?
}
