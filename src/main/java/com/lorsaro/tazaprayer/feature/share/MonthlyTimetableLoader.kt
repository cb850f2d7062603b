/*
 * Loads the prayer timetable for the Hijri month that contains the anchor date. It reads adjusted
 * calendar days in a window around the anchor and lets MonthlyTimetable.hijriMonthDays pick that
 * month. Then it reads one PrayerDay for each Gregorian date the month covers. If any day is not
 * Ready, it refreshes that range and reads it once more. A calendar read that is not Ready, no
 * month found, or a second failed read gives null.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.data.readAdjustedHijriRange
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.IslamicCalendarDay
import com.lorsaro.tazaprayer.core.model.IslamicCalendarRepository
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerRepository
import java.time.LocalDate

/**
 * Builds the timetable for one Hijri month.
 * If any day in the month's Gregorian range is missing, the range is refreshed once and read again.
 */
object MonthlyTimetableLoader {
    /**
     * The window reaches this many days before and after the anchor, so the calendar read covers
     * 63 days in all.
     */
    const val WINDOW_DAYS = 31L

    suspend fun load(
        repository: PrayerRepository,
        calendar: IslamicCalendarRepository,
        zone: String,
        anchor: LocalDate,
        location: String,
        language: UiLanguage,
        hour12: Boolean,
        hijriAdjustment: Int,
    ): MonthlyTimetableModel? {
        val calendarDays = (
            readAdjustedHijriRange(
                calendar,
                anchor.minusDays(WINDOW_DAYS),
                anchor.plusDays(WINDOW_DAYS),
                hijriAdjustment,
            ) as? DataState.Ready<List<IslamicCalendarDay>>
            )?.value ?: return null
        val month = MonthlyTimetable.hijriMonthDays(calendarDays, anchor) ?: return null
        val first = month.first().gregorianDate
        val last = month.last().gregorianDate
        return readRange(repository, zone, first, last)?.let {
            MonthlyTimetable.model(month, location, it, language, hour12)
        } ?: run {
            // The refresh runs only after a failed first read, and its result is ignored because
            // the re-read decides the outcome.
            repository.refresh(zone, first, last)
            readRange(repository, zone, first, last)?.let {
                MonthlyTimetable.model(month, location, it, language, hour12)
            }
        }
    }

    private suspend fun readRange(
        repository: PrayerRepository,
        zone: String,
        first: LocalDate,
        last: LocalDate,
    ): List<PrayerDay>? {
        // The range includes both ends, so a first of 1 March and a last of 29 March give 29
        // dates. A non-Ready day makes the whole function return null at once.
        val dates = generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.toList()
        return dates.map { date ->
            (repository.readDay(zone, date) as? DataState.Ready)?.value ?: return null
        }
    }
}
