/*
 * Derives a date range that runs from the first of today's month to either year-end or a week
 * ahead, whichever is later.
 */
package com.lorsaro.tazaprayer.core.data

import java.time.Duration
import java.time.LocalDate

/** Official Malaysia timetable publication window. */
object MalaysiaOfficialWindow {
    val REFRESH_AFTER: Duration = Duration.ofDays(7)
    val AUTO_RETRY_AFTER: Duration = Duration.ofHours(1)

    fun start(today: LocalDate): LocalDate = today.withDayOfMonth(1)

    /**
     * For 28 December, today plus seven days is 4 January, which is later than 31 December.
     */
    fun end(today: LocalDate): LocalDate =
        maxOf(LocalDate.of(today.year, 12, 31), today.plusDays(7))
}
