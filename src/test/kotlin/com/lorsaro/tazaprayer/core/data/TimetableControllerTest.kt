/*
 * Calls the timetable controller through the application's prayerGraph off the main thread, then
 * checks the database and the preferences. A local timetable server on a free port, named through
 * a system property, answers the WLY01 fetch, and tearDown clears that property. The tests cover a
 * successful choice and today's snapshot, refused choices that keep the previous zone, and a
 * repeated claim of one delivery identity.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.PrayerApplication
import com.lorsaro.tazaprayer.background
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.prayerGraph
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.ESolatServer

/** Jobs 3, 4 and 5: choosing where fetches or computes, caches and serves the timetable. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class TimetableControllerTest {
    /**
     * A getter, so each use reads the application of the current test rather than one captured at
     * construction.
     */
    private val graph get() = RuntimeEnvironment.getApplication().prayerGraph
    private val japan = JapanSelection(35.0116, 135.7681, JapanLocationOrigin.MANUAL_COORDINATES).id

    @After
    fun tearDown() {
        System.clearProperty("tazaprayer.esolat.origin")
    }

    private fun origin(port: Int) = System.setProperty("tazaprayer.esolat.origin", "https://localhost:$port")

    @Test
    fun choosingWly01FetchesStoresAndServesToday() = background {
        val server = ESolatServer.start(0)
        try {
            origin(server.address.port)
            graph.timetable.confirmSelection("WLY01")
        } finally {
            // Stopped right after confirmation; the checks below read only what was stored.
            server.stop(0)
        }
        val today = LocalDate.now(ZoneId.of("Asia/Kuala_Lumpur"))
        assertEquals("WLY01", graph.preferences.zone.first())
        val stored = graph.db.prayers().coverage("WLY01").map { it.date }
        // The stored coverage must run from exactly the window's start to its end for today's
        // date.
        assertEquals(MalaysiaOfficialWindow.start(today).toString(), stored.first())
        assertEquals(MalaysiaOfficialWindow.end(today).toString(), stored.last())
        val snapshot = graph.timetable.snapshot()!!
        val day = (snapshot.today as DataState.Ready<PrayerDay>).value
        assertEquals(today, day.localDate)
        assertEquals(JakimESolatApiSource.SOURCE_ID, day.source.id)
        val next = snapshot.next!!
        // The next prayer lies within one day ahead, and the countdown lies within 0..86 400
        // seconds.
        assertTrue(next.at > Instant.now() && next.at < Instant.now().plus(1, ChronoUnit.DAYS))
        assertTrue(snapshot.countdown!!.seconds in 0..86_400)
    }

    @Test
    fun refusedSelectionLeavesPreviousZone() = background {
        graph.timetable.confirmSelection(japan)
        val stopped = ESolatServer.start(0)
        origin(stopped.address.port)
        // Started and stopped at once, so the origin names a port with nothing listening and the
        // WLY01 fetch fails.
        stopped.stop(0)
        assertTrue(runCatching { graph.timetable.confirmSelection("WLY01") }.isFailure)
        // An unknown zone code is refused as well.
        assertTrue(runCatching { graph.timetable.confirmSelection("XYZ99") }.isFailure)
        assertEquals(japan, graph.preferences.zone.first())
        // Nothing from the failed fetch was stored.
        assertTrue(graph.db.prayers().coverage("WLY01").isEmpty())
    }

    @Test
    fun secondClaimOfOneIdentityReturnsMinusOne() = background {
        val dao = graph.db.prayers()
        // The first claim of an identity returns a positive value; a second claim of the same
        // identity returns -1 even with a different second value.
        assertTrue(dao.claim(Delivered("WLY01/2026-01-01/FAJR", 1L)) > 0)
        assertEquals(-1L, dao.claim(Delivered("WLY01/2026-01-01/FAJR", 2L)))
    }
}
