/*
 * Declares suspending calls that read one zone's prayer day or refresh a date range, each result
 * wrapped in DataState.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.LocalDate

interface PrayerRepository {
    suspend fun readDay(
        zoneId: String,
        date: LocalDate,
    ): DataState<PrayerDay>

    suspend fun refresh(
        zoneId: String,
        from: LocalDate,
        through: LocalDate,
    ): DataState<List<PrayerDay>>
}
