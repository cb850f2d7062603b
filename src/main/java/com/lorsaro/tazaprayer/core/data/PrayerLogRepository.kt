package com.lorsaro.tazaprayer.core.data

import androidx.room.withTransaction
import com.lorsaro.tazaprayer.core.model.PrayerId
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Access point for the prayer log. It adds timestamp and device-local-date capture on top of
 * the raw DAO and exposes live Flows over the log table.
 *
 * Toggling a mark: tapping an unmarked prayer marks it now; tapping a marked one unmarks.
 */
class PrayerLogRepository(
    private val db: PrayerLogDatabase,
    private val clock: Clock = Clock.systemUTC(),
) {

    /** Completed [PrayerId]s for one device-local date (empty Set = nothing marked that day). */
    fun observeDay(date: LocalDate): Flow<Set<PrayerId>> =
        db.prayerLog().observeDay(date.toString()).map { records ->
            records.asSequence()
                .filter { it.completed }
                .mapNotNull { runCatching { PrayerId.valueOf(it.prayerId) }.getOrNull() }
                .toSet()
        }

    /**
     * [days] consecutive device-local dates ending at [through], newest first, each with its
     * completed-prayer Set.
     */
    fun observeRecent(through: LocalDate, days: Int = 14): Flow<List<PrayerLogDay>> {
        // Throws IllegalArgumentException for 0, negatives or more than 366, before any Flow is
        // built.
        require(days in 1..366)
        // Subtracting days - 1 covers exactly [days] dates, e.g. days = 14 starts 13 days before
        // through.
        val start = through.minusDays(days - 1L)
        return db.prayerLog().observeRange(start.toString(), through.toString()).map { records ->
            val byDate = records.filter { it.completed }
                .groupBy { LocalDate.parse(it.localDate) }
            // Rows whose prayerId is not a PrayerId name are dropped rather than failing the whole
            // Flow.
            val completedByDate = byDate.mapValues { (_, recs) ->
                recs.mapNotNull { runCatching { PrayerId.valueOf(it.prayerId) }.getOrNull() }
                    .toSet()
            }
            (0 until days).map { offset ->
                val date = through.minusDays(offset.toLong())
                // Dates with no completed rows get an empty Set, so the list always has exactly
                // [days] entries.
                PrayerLogDay(date, completedByDate[date].orEmpty())
            }
        }
    }

    /**
     * Toggles [prayerId]'s completion for [date]: marks it now if unmarked, unmarks if marked.
     * Returns the resulting completed state (true = now marked, false = now unmarked); the read
     * and the write happen inside one transaction.
     */
    suspend fun toggle(date: LocalDate, prayerId: PrayerId, zoneId: String): Boolean =
        db.withTransaction {
            // A missing row counts as unmarked, so the first toggle on a date always marks the
            // prayer.
            val current = db.prayerLog().record(date.toString(), prayerId.name)?.completed ?: false
            val newState = !current
            setCompletedLocked(date, prayerId, newState, zoneId, clock.instant())
            newState
        }

    /** Sets [prayerId]'s completion for [date] to exactly [completed] (not a toggle). */
    suspend fun setCompleted(
        date: LocalDate,
        prayerId: PrayerId,
        completed: Boolean,
        zoneId: String,
        at: Instant = clock.instant(),
    ) {
        db.withTransaction {
            setCompletedLocked(date, prayerId, completed, zoneId, at)
        }
    }

    /**
     * Both callers run this inside db.withTransaction.
     */
    private suspend fun setCompletedLocked(
        date: LocalDate,
        prayerId: PrayerId,
        completed: Boolean,
        zoneId: String,
        at: Instant,
    ) {
        // Unmarking keeps the row but clears the completion time and zone, while updatedAtEpochMillis
        // is always written.
        db.prayerLog().upsert(
            PrayerLogRecord(
                localDate = date.toString(),
                prayerId = prayerId.name,
                completed = completed,
                completedAtEpochMillis = if (completed) at.toEpochMilli() else null,
                zoneIdAtCompletion = if (completed) zoneId else null,
                updatedAtEpochMillis = at.toEpochMilli(),
            ),
        )
    }
}
