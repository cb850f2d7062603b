/*
 * Given a log date, decides which prayers may be marked as prayed by comparing that date with the
 * caller's `today`: every prayer for past dates, none for future dates, and for today only those
 * whose start time is at or before `now`. `today` is passed in rather than derived from `now`, so
 * callers must keep the two consistent.
 */
package com.lorsaro.tazaprayer.core.engine

import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.Instant
import java.time.LocalDate

/**
 * Pure local-time rule for whether a prayer may be marked as prayed.
 */
object PrayerLogEligibility {
    fun eligible(
        date: LocalDate,
        today: LocalDate,
        now: Instant,
        prayerTimes: Map<TimeMarker, Instant>?
    ): Set<PrayerId> = when {
        date.isBefore(today) -> PrayerId.entries.toSet()
        date.isAfter(today) -> emptySet()
        else -> PrayerId.entries.filterTo(linkedSetOf()) { prayerId ->
            val start = prayerTimes?.get(TimeMarker.valueOf(prayerId.name)) ?: return@filterTo false
            // A start equal to `now` counts, and a null map or a missing marker excludes that
            // prayer.
            !start.isAfter(now)
        }
    }

    /**
     * Rebuilds the whole set on every call.
     */
    fun isEligible(
        date: LocalDate,
        prayerId: PrayerId,
        today: LocalDate,
        now: Instant,
        prayerTimes: Map<TimeMarker, Instant>?
    ): Boolean = prayerId in eligible(date, today, now, prayerTimes)
}
