/*
 * Fetches calendar days for a date range, wrapped in a DataState result.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.LocalDate

interface IslamicCalendarRepository {
    suspend fun readRange(
        from: LocalDate,
        through: LocalDate,
    ): DataState<List<IslamicCalendarDay>>
}
