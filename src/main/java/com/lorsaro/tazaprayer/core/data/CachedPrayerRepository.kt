/*
 * Serves prayer timetables from a Room cache and refills that cache from a PrayerSource. readDay
 * only reads stored days, decoding and validating each one, and tells expired coverage apart from
 * none. refresh fetches a date range under a mutex, validates the whole batch and writes it in one
 * transaction, then bumps revision and clears refreshDiagnostic. Failures become Unavailable, with
 * the message kept in refreshDiagnostic, and cancellation is rethrown rather than swallowed.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.withTransaction
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerRepository
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedPrayerRepository(
    private val db: PrayerDatabase,
    private val source: PrayerSource,
    private val knownZones: Set<String>,
    private val acceptsSelection: (String) -> Boolean = { it in knownZones },
) : PrayerRepository {
    // Null after a successful refresh; otherwise it holds the message of the last failed refresh.
    var refreshDiagnostic: String? = null
        private set

    val revision = MutableStateFlow(0L)
    // Serializes refreshes so two fetch-and-write cycles cannot interleave.
    private val refreshLock = Mutex()

    override suspend fun readDay(zoneId: String, date: LocalDate): DataState<PrayerDay> {
        if (!acceptsSelection(zoneId)) return DataState.Unavailable("Unknown timetable selection")
        val cached = db.prayers().day(zoneId, date.toString())
        return if (cached != null) parseCached(cached, zoneId, date) else {
            // Coverage ending before the requested date means the cache has expired rather than never existed.
            val expired = db.prayers().coverage(zoneId).lastOrNull()?.date?.let { it < date.toString() } == true
            if (expired) DataState.Unavailable("Offline coverage expired before $date; refresh required")
            else DataState.Unavailable("No offline coverage for $zoneId / $date; refresh required")
        }
    }

    override suspend fun refresh(zoneId: String, from: LocalDate, through: LocalDate): DataState<List<PrayerDay>> =
        refreshLock.withLock {
            // Cancellation is rethrown first because the broad Exception catch would otherwise
            // turn it into Unavailable.
            try {
                // A rejected zone throws here and becomes Unavailable before any fetch.
                require(acceptsSelection(zoneId))
                val response = source.fetch(zoneId, from, through)
                PrayerEngine.validateBatch(response, zoneId, from, through)
                db.withTransaction { db.prayers().put(response.map { CachedDay(zoneId, it.localDate.toString(), DayCodec.encode(it)) }) }
                // Incremented only after the transaction commits, so observers reload committed
                // data.
                revision.value += 1
                refreshDiagnostic = null
                DataState.Ready(response)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                val message = e.message ?: "Refresh unavailable"
                refreshDiagnostic = message
                DataState.Unavailable(message)
            }
        }

    // Any decode or validation failure yields Unavailable and emits no cache-hit diagnostic.
    private fun parseCached(cached: CachedDay, zoneId: String, date: LocalDate): DataState<PrayerDay> = try {
        val parsed = DayCodec.decode(cached.payload)
        PrayerEngine.validate(parsed, zoneId, date)
        PrayerDiagnostics.emit("PRAYER_CACHE_HIT")
        DataState.Ready(parsed)
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        DataState.Unavailable("Expired or invalid cached timetable")
    }
}
