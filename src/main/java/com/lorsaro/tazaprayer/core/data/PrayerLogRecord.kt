package com.lorsaro.tazaprayer.core.data

/**
 * One prayer's completion record for a local date; completion time and zone are nullable.
 */
data class PrayerLogRecord(
    val localDate: String,
    val prayerId: String,
    val completed: Boolean,
    val completedAtEpochMillis: Long?,
    val zoneIdAtCompletion: String?,
    val updatedAtEpochMillis: Long,
)
