/*
 * Room queries for a per-zone cache of days, plus an insert that claims each delivery once.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrayerDao {
    /**
     * IGNORE skips a conflicting row and returns -1, so a caller can tell whether it won the
     * claim.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun claim(delivery: Delivered): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(days: List<CachedDay>)

    @Query("SELECT * FROM cached_days WHERE zone=:zone AND localDate=:date")
    suspend fun day(
        zone: String,
        date: String,
    ): CachedDay?

    @Query("SELECT * FROM cached_days WHERE zone=:zone ORDER BY localDate")
    suspend fun coverage(zone: String): List<CachedDay>

    /**
     * Removes rows from every zone that were fetched before the cutoff.
     */
    @Query("DELETE FROM cached_days WHERE fetchedAtEpochSeconds < :cutoff")
    suspend fun prune(cutoff: Long)
}
