/*
 * Drives the timetable tab for a Kyoto coordinate zone and compares what the screen shows with
 * what the repository returns for the same date, formatting Fajr as h:mm a in the day's own time
 * zone. Tests either choose the place through the location screens or confirm it off the main
 * thread before launch through openKyotoTimetable. Shared files are read back from the chooser's
 * inner ACTION_SEND stream and checked by their leading bytes. tearDown closes the app after each
 * test.
 */
package com.lorsaro.tazaprayer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import com.lorsaro.tazaprayer.core.data.JapanLocationOrigin
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 3, 6, 14 and 15 through the timetable tab: place, chosen date, prayer card and monthly export. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimetableTabTest {
    private val kyoto = JapanSelection(35.0116, 135.7681, JapanLocationOrigin.MANUAL_COORDINATES).id
    /**
     * Today by Tokyo time, which the Kyoto zone's days follow; the JVM zone could give another
     * date near midnight.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Tokyo"))

    /**
     * Reads the day's Fajr instant from the repository and formats it the way the screen does; the
     * cast fails if the day is not Ready.
     */
    private fun fajr(date: LocalDate): String = background {
        val day = (app.prayerGraph.repository.readDay(kyoto, date) as DataState.Ready<PrayerDay>).value
        DateTimeFormatter.ofPattern("h:mm a", Locale.ROOT).format(day.prayerTimes.getValue(TimeMarker.FAJR).atZone(day.zoneTimeZone))
    }

    private fun openKyotoTimetable(): MainActivity {
        // Confirmed before launch, so the app starts with Kyoto already selected.
        background { app.prayerGraph.timetable.confirmSelection(kyoto) }
        return launchApp().also { it.click("nav_timetable") }
    }

    @After
    fun tearDown() = closeApp()

    /** The shared file behind the chooser the app started. */
    private fun MainActivity.sharedStream(type: String): ByteArray {
        // The chooser's EXTRA_INTENT holds the actual ACTION_SEND, whose type and EXTRA_STREAM uri
        // are checked and then opened through the content resolver.
        val chooser = waitFor { shadowOf(this).nextStartedActivity }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return contentResolver.openInputStream(stream)!!.use { it.readBytes() }
    }

    @Test
    fun choosingAJapanManualPlaceShowsItsTimes() {
        val activity = launchApp()
        activity.click("nav_timetable")
        // Either tag may be on screen depending on whether a location is already stored;
        // firstOrNull gives null until one of them appears.
        activity.click(waitFor { listOf("timetable_location", "choose_location_prompt").firstOrNull { activity.node(it) != null } })
        activity.click("choose_location")
        activity.click("country_japan")
        activity.click("location_advanced")
        activity.type("japan_latitude", "35.0116")
        activity.type("japan_longitude", "135.7681")
        activity.click("japan_manual_apply")
        waitFor { activity.node("timetable_calendar") }
        // The typed coordinates must give the same id as the kyoto field built from them.
        assertEquals(kyoto, background { app.prayerGraph.preferences.zone.first() })
        waitFor { activity.texts().firstOrNull { it == fajr(today) } }
        assertTrue("Selected location, Japan 🇯🇵" in activity.texts())
    }

    /** The Hijri day number on today's calendar row. */
    private fun MainActivity.hijriDayOfToday(): Int = waitFor {
        // Takes the first text under today's calendar cell and parses the part before its first
        // space as the Hijri day.
        node("calendar_day_$today")?.children?.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }?.firstOrNull()
    }.text.substringBefore(' ').toInt()

    @Test
    fun aCalendarDayOpensItsTimesAndTheHijriAdjustmentMovesTheCalendar() {
        val activity = openKyotoTimetable()
        activity.click("timetable_calendar")
        val unadjusted = activity.hijriDayOfToday()
        background { app.presentationStore.edit(SaveChoiceEdit("hijri_adjustment", "1")) }
        // A one-day adjustment raises today's Hijri day by one, or sets it to 1 when the change
        // crosses into a new month, for example 30 becoming 1.
        waitFor { activity.hijriDayOfToday().takeIf { it != unadjusted } }.let { assertTrue(it == unadjusted + 1 || it == 1) }

        // Picks any calendar day other than today and parses its date back from the tag.
        val picked = activity.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
            .filter { it.startsWith("calendar_day_") && it != "calendar_day_$today" }.first().removePrefix("calendar_day_").let(LocalDate::parse)
        activity.click("calendar_day_$picked")
        // Waits for the picked date's heading in UK English, for example "Monday, 10 March 2025",
        // before checking that its Fajr is shown.
        waitFor { activity.texts().firstOrNull { it == DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK).format(picked) } }
        assertTrue(fajr(picked) in activity.texts())
    }

    @Test
    fun monthlyTimetableIsSharedAsPngAndPdf() {
        val activity = openKyotoTimetable()
        activity.click("share_monthly_open")
        activity.click("share_monthly_image")
        // Bytes 1 to 3 of a PNG file read "PNG", and a PDF file begins with "%PDF".
        assertEquals("PNG", activity.sharedStream("image/png").copyOfRange(1, 4).toString(Charsets.US_ASCII))
        activity.click("share_monthly_pdf")
        assertEquals("%PDF", activity.sharedStream("application/pdf").copyOf(4).toString(Charsets.US_ASCII))
    }

    @Test
    fun prayerCardIsSharedAsPng() {
        val activity = openKyotoTimetable()
        activity.click("share_prayer_card_open")
        activity.click("share_prayer_card")
        val png = activity.sharedStream("image/png")
        assertEquals("PNG", png.copyOfRange(1, 4).toString(Charsets.US_ASCII))
    }
}
