/*
 * Checks one day's timetable or a batch of consecutive days before use, turns a valid day into one
 * occurrence per prayer, and answers which occurrence comes next and whether one may still be
 * played as audio or shown as a notification. Every query runs `validate` on the day it uses and
 * treats any failure as "no answer" (null or false) instead of throwing. Occurrences are compared
 * against ones regenerated from the current day, so a timetable refresh that changes an instant or
 * `dataVersion` invalidates older occurrences.
 */
package com.lorsaro.tazaprayer.core.engine

import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.model.PrayerAudioSetting
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.PrayerOccurrence
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object PrayerEngine {
    /**
     * Latest a delivery may run after the prayer's start; `deliverable` accepts a delay from 0 to
     * 90 seconds inclusive.
     */
    const val LATE_TOLERANCE_SECONDS = 90L
    /**
     * Limit on the day difference between `from` and `through`, so a batch may hold up to 401
     * dates.
     */
    const val MAX_BATCH_DAYS = 400L
    val malaysiaTimeZone: ZoneId = ZoneId.of("Asia/Kuala_Lumpur")
    /**
     * Days whose source id is listed here fail `validate`, so they must be replaced by refreshed
     * data.
     */
    val RETIRED_SOURCE_IDS = setOf("malaysia-local-calculated-singapore")

    fun validate(day: PrayerDay, zone: String, date: LocalDate) {
        require(day.zoneId == zone && day.localDate == date) { "Wrong zone/date" }
        require(day.zoneTimeZone == TimetableRegions.timeZone(zone)) { "Wrong timetable timezone" }
        require(!date.isBefore(day.validFrom) && !date.isAfter(day.validTo)) { "Outside coverage" }
        require(day.source.id.isNotBlank() && day.source.version.isNotBlank() && day.source.referenceUrl.startsWith("https://") && day.dataVersion.isNotBlank()) { "Missing provenance" }
        require(day.source.id !in RETIRED_SOURCE_IDS) { "Retired estimated timetable; refresh required" }
        // Requires every marker to be present, so `getValue` below cannot fail.
        require(day.prayerTimes.keys == TimeMarker.entries.toSet()) { "Incomplete timetable" }
        val times = TimeMarker.entries.map { day.prayerTimes.getValue(it) }
        require(times.all { it.atZone(day.zoneTimeZone).toLocalDate() == date }) { "Wrong local instant date" }
        // Times must strictly increase in `TimeMarker` declaration order; two equal instants are
        // rejected.
        require(times.zipWithNext().all { it.first < it.second }) { "Unordered times" }
    }

    fun validateBatch(days: List<PrayerDay>, zone: String, from: LocalDate, through: LocalDate) {
        // The range is inclusive, so `from == through` gives a difference of 0 and one expected
        // date.
        require(!through.isBefore(from) && ChronoUnit.DAYS.between(from, through) <= MAX_BATCH_DAYS)
        val expected = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= through }.toList()
        // Sorting then comparing to the full inclusive range catches gaps, duplicates and extra
        // dates at once; for Jan 1 through Jan 3, the dates Jan 1, Jan 1, Jan 3 fail.
        require(days.map { it.localDate }.sorted() == expected) { "Missing or duplicate dates" }
        days.forEach { validate(it, zone, it.localDate) }
    }

    fun occurrences(day: PrayerDay): List<PrayerOccurrence> {
        validate(day, day.zoneId, day.localDate)
        // Each `PrayerId` is looked up as the `TimeMarker` with the same name, and `valueOf`
        // throws if none exists; results follow `PrayerId` declaration order.
        return PrayerId.entries.map { id -> PrayerOccurrence(day.zoneId, day.localDate, id, day.prayerTimes.getValue(TimeMarker.valueOf(id.name)), day.dataVersion) }
    }

    fun next(
        now: Instant,
        zone: String,
        today: PrayerDay?,
        tomorrow: PrayerDay?
    ): PrayerOccurrence? {
        // An unknown zone yields null rather than an exception.
        val timeZone = runCatching { TimetableRegions.timeZone(zone) }.getOrNull() ?: return null
        val date = now.atZone(timeZone).toLocalDate()
        // `today` must match the current local date in the region's timezone; a stale day returns
        // null instead of falling through to `tomorrow`.
        if (today == null || runCatching { validate(today, zone, date) }.isFailure) return null
        // Strictly after `now`, so a prayer starting exactly at `now` is not "next".
        occurrences(today).firstOrNull { it.at > now }?.let { return it }
        // Tomorrow is checked against today's date plus one and yields its first occurrence in
        // `PrayerId` order.
        return tomorrow?.takeIf {
            runCatching { validate(it, zone, date.plusDays(1)) }.isSuccess
        }?.let { next -> occurrences(next).first() }
    }

    fun deliverable(
        occurrence: PrayerOccurrence,
        now: Instant,
        zone: String,
        day: PrayerDay?,
        setting: PrayerAudioSetting?
    ): Boolean {
        // A null setting fails the `prayerId` comparison, so `muted` is only read on a non-null
        // setting.
        if (zone != occurrence.zoneId ||
            setting?.prayerId != occurrence.prayerId ||
            setting.muted ||
            day == null
        ) return false
        if (runCatching { validate(day, occurrence.zoneId, occurrence.localDate) }.isFailure) return false
        // `validate` has already looked up this zone's timezone, and the occurrence must fall on
        // the current local date.
        if (now.atZone(TimetableRegions.timeZone(occurrence.zoneId)).toLocalDate() !=
            occurrence.localDate
        ) return false
        // `delay` is `now` minus the start; for a start at 13:00:00, 13:01:30 gives 90 s and is
        // accepted, while 13:01:31 is rejected.
        val delay = Duration.between(occurrence.at, now)
        return !delay.isNegative &&
            delay <= Duration.ofSeconds(LATE_TOLERANCE_SECONDS) &&
            occurrence.dataVersion == day.dataVersion &&
            occurrences(day).contains(occurrence)
    }

    fun notifiable(
        occurrence: PrayerOccurrence,
        now: Instant,
        zone: String,
        day: PrayerDay?,
        setting: PrayerAudioSetting?
    ): Boolean {
        // The same checks as `deliverable`, except that mute is ignored.
        if (zone != occurrence.zoneId ||
            setting?.prayerId != occurrence.prayerId ||
            day == null
        ) return false
        if (runCatching { validate(day, occurrence.zoneId, occurrence.localDate) }.isFailure) return false
        if (now.atZone(TimetableRegions.timeZone(occurrence.zoneId)).toLocalDate() !=
            occurrence.localDate
        ) return false
        // There is no lateness limit here: any moment from the start through the end of that local
        // date qualifies.
        return !occurrence.at.isAfter(now) &&
            occurrence.dataVersion == day.dataVersion &&
            occurrences(day).contains(occurrence)
    }

    /**
     * The key leaves out the instant and `dataVersion`, so the same prayer keeps its identity
     * across timetable refreshes.
     */
    fun identity(occurrence: PrayerOccurrence): String =
        "${occurrence.zoneId}/${occurrence.localDate}/${occurrence.prayerId}"
}
