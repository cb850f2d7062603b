/*
 * Holds a finished month timetable, with the Hijri month's rows and display settings. The dates,
 * columns, disclaimer and file stem are worked out from these fields on each access and are never
 * stored.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import java.time.LocalDate

/**
 * Presentation-independent month timetable.
 */
data class MonthlyTimetableModel(
    val hijriYear: Int,
    val hijriMonth: Int,
    val location: String,
    val title: String,
    val gregorianRange: String,
    val language: UiLanguage,
    val hour12: Boolean,
    val rows: List<MonthlyTimetableRow>,
    val sourceLabel: String,
) {
    /**
     * The rows list must not be empty, because first() and last() throw on an empty list.
     */
    val firstDate: LocalDate get() = rows.first().date
    val lastDate: LocalDate get() = rows.last().date
    val columns: List<String> get() = MonthlyTimetable.columns(language)
    val disclaimer: String get() = MonthlyTimetable.disclaimer(language)
    val fileStem: String
        get() = MonthlyTimetable.fileStem(location, hijriYear, hijriMonth, language)
}
