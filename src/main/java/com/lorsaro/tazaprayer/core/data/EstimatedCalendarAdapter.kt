/*
 * Produces estimated Hijri dates for a range of Gregorian days using ICU's tabular Islamic
 * calendar. Each day is tagged ESTIMATED and carries fixed source metadata. readRange rejects
 * inverted or over-long ranges, then walks the range one day at a time. For each day it reads the
 * ICU calendar at noon and attaches named observances from a fixed month/day table.
 */
package com.lorsaro.tazaprayer.core.data

import android.icu.util.IslamicCalendar
import android.icu.util.TimeZone
import android.icu.util.VersionInfo
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.CalendarConfirmation
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.HijriDate
import com.lorsaro.tazaprayer.core.model.IslamicCalendarDay
import com.lorsaro.tazaprayer.core.model.IslamicCalendarRepository
import com.lorsaro.tazaprayer.core.model.SourceMetadata
import java.time.Clock
import java.time.LocalDate
import java.time.temporal.ChronoUnit

class EstimatedCalendarAdapter(private val clock: Clock = Clock.systemUTC()) : IslamicCalendarRepository {
    override suspend fun readRange(from: LocalDate, through: LocalDate): DataState<List<IslamicCalendarDay>> {
        // The limit applies to the day difference, so from through from+400 (401 days) is
        // accepted, while from+401 returns Unavailable.
        if (through < from || ChronoUnit.DAYS.between(from, through) > 400) return DataState.Unavailable("Invalid calendar range")
        // One mutable calendar instance is reused for every day. The lazy sequence is consumed
        // once by toList inside this call.
        val calendar = IslamicCalendar(TimeZone.getTimeZone("Asia/Kuala_Lumpur")).apply {
            setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_TBLA)
        }
        val source = SourceMetadata(
            "android-icu-islamic-tbla",
            "Anggaran / Estimated — ICU tabular (Thursday epoch)",
            "https://developer.android.com/reference/android/icu/util/IslamicCalendar.CalculationType",
            VersionInfo.ICU_VERSION.toString()
        )
        return DataState.Ready(generateSequence(from) { it.plusDays(1) }.takeWhile { it <= through }.map { date ->
            // Sample each Gregorian day at local noon to avoid day-boundary drift
            calendar.timeInMillis = date.atTime(12, 0).atZone(PrayerEngine.malaysiaTimeZone).toInstant().toEpochMilli()
            // ICU MONTH is zero-based, so adding 1 gives 1 to 12. For example, ICU month 8 becomes
            // 9, which the event table treats as Ramadan.
            val h = HijriDate(calendar.get(IslamicCalendar.YEAR), calendar.get(IslamicCalendar.MONTH) + 1, calendar.get(IslamicCalendar.DAY_OF_MONTH))
            // clock.instant() is read separately for each day, so the retrieval times within one
            // result can differ slightly.
            IslamicCalendarDay(date, h, h.islamicEvents(), CalendarConfirmation.ESTIMATED, source, clock.instant(), from, through, null)
        }.toList())
    }

    /**
     * Matches the Hijri month and day as a pair, so (9, 1) gives "Awal Ramadan". Any pair not
     * listed gives an empty list.
     */
    private fun HijriDate.islamicEvents(): List<String> = when (month to day) {
        1 to 1 -> listOf("Awal Muharram")
        3 to 12 -> listOf("Maulidur Rasul")
        7 to 27 -> listOf("Isra dan Mikraj")
        8 to 15 -> listOf("Nisfu Syaaban")
        9 to 1 -> listOf("Awal Ramadan")
        10 to 1 -> listOf("Aidilfitri")
        12 to 9 -> listOf("Hari Arafah")
        12 to 10 -> listOf("Aidiladha")
        else -> emptyList()
    }
}
