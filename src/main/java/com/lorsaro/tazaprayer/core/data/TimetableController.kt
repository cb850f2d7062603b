/*
 * Keeps the chosen prayer timetable in step with its cache. A selection is refreshed first and
 * stored only when the refresh returns Ready, after which the azan coordinator is reconciled.
 * snapshot reads today's cached day for the stored zone in that zone's time zone, refreshes it
 * when it is due, and works out the next prayer, with tomorrow's cached day also passed in. The
 * only state of its own is the in-memory time of the last automatic refresh.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.AzanCoordinator
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.platform.location.DeviceFix
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first

/**
 * Commits timetable selections and serves the chosen one. A selection is stored only after its
 * timetable was fetched and cached.
 */
class TimetableController(
    private val repository: CachedPrayerRepository,
    private val preferences: AudioPreferences,
    private val azan: AzanCoordinator,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Set only by snapshot's automatic refresh, never by selections; it is null until the first
     * one, which lets that first refresh through.
     */
    private var lastAutoRefresh: Instant? = null

    fun japanCandidate(fix: DeviceFix): JapanSelection =
        JapanSelection(fix.location.latitude, fix.location.longitude, JapanLocationOrigin.DEVICE_SNAPSHOT)

    suspend fun confirmSelection(id: String) = applyValidatedSelection(id, null)

    suspend fun applyValidatedSelection(id: String, fix: DeviceFix?) {
        require(TimetableRegions.accepts(id)) { "Unknown timetable selection" }
        // With a device fix, the id must equal the Japan candidate built from that fix, so a
        // device-based selection can't name a different place.
        fix?.let { require(japanCandidate(it).id == id) }
        val result = refresh(id)
        // The zone is saved only after a Ready refresh; otherwise the Unavailable reason, or a
        // generic text, is thrown and preferences stay as they were.
        if (result !is DataState.Ready) throw IllegalStateException((result as? DataState.Unavailable)?.reason ?: "Timetable unavailable")
        preferences.selectZone(id)
        azan.reconcile()
    }

    suspend fun snapshot(): TimetableSnapshot? {
        val zone = preferences.zone.first() ?: return null
        val now = clock.instant()
        // Today is the date in the zone's own time zone, not in the clock's UTC.
        val today = now.atZone(TimetableRegions.timeZone(zone)).toLocalDate()
        var day = repository.readDay(zone, today)
        if (refreshDue(day, now)) {
            lastAutoRefresh = now
            refresh(zone)
            // Read again because refresh returns the whole range, not today's entry.
            day = repository.readDay(zone, today)
        }
        // Tomorrow is read from the cache only, never refreshed here, and is null unless that day
        // is Ready.
        val tomorrow = (repository.readDay(zone, today.plusDays(1)) as? DataState.Ready)?.value
        val next = PrayerEngine.next(now, zone, (day as? DataState.Ready)?.value, tomorrow)
        return TimetableSnapshot(zone, day, next, next?.let { Duration.between(now, it.at) })
    }

    private fun refreshDue(day: DataState<PrayerDay>, now: Instant): Boolean {
        val retrieved = (day as? DataState.Ready)?.value?.retrievedAt
        // Data retrieved less than REFRESH_AFTER ago is never refreshed. Otherwise a refresh runs
        // at once, unless the repository holds a diagnostic and an automatic attempt happened less
        // than AUTO_RETRY_AFTER ago.
        if (retrieved != null && Duration.between(retrieved, now) < MalaysiaOfficialWindow.REFRESH_AFTER) return false
        val last = lastAutoRefresh
        return repository.refreshDiagnostic == null || last == null ||
            Duration.between(last, now) >= MalaysiaOfficialWindow.AUTO_RETRY_AFTER
    }

    private suspend fun refresh(id: String): DataState<List<PrayerDay>> {
        val today = clock.instant().atZone(TimetableRegions.timeZone(id)).toLocalDate()
        // Japan ids fetch from today to 61 days later; other ids use MalaysiaOfficialWindow's
        // start and end for today.
        return if (JapanSelection.parse(id) != null) repository.refresh(id, today, today.plusDays(61))
        else repository.refresh(id, MalaysiaOfficialWindow.start(today), MalaysiaOfficialWindow.end(today))
    }
}
