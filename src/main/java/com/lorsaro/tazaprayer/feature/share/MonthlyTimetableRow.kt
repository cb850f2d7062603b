/*
 * One timetable day: its Hijri year, month and day, its civil date, a display label, and each
 * marker's formatted time.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.LocalDate

data class MonthlyTimetableRow(
    val hijriYear: Int,
    val hijriMonth: Int,
    val hijriDay: Int,
    val date: LocalDate,
    val dateLabel: String,
    val times: Map<TimeMarker, String>,
)
