/*
 * Drives the More tab's Qibla, tasbih, information and diagnostics pages under Robolectric, plus
 * the internal core check screen. launchUi resets the shared presentation DataStore before
 * starting the app, and text reads a tagged node's joined text. Suspending work runs through
 * background so the main looper keeps turning while it waits, and tearDown's closeApp ends the
 * started activities and collectors after each test.
 */
package com.lorsaro.tazaprayer

import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import com.lorsaro.tazaprayer.core.data.JapanLocationOrigin
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.TimeMarker
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ESolatServer

/** [launchApp] with the presentation choices cleared, as the presentation DataStore is a process-wide singleton. */
internal fun launchUi(): MainActivity {
    // Cleared off the main thread through background, as a DataStore edit there needs the looper
    // to keep turning.
    background { app.presentationStore.edit { it.clear() } }
    return launchApp()
}

/**
 * Gives an empty string for a missing node, so waitFor callers use takeIf to keep polling.
 */
internal fun MainActivity.text(tag: String): String =
    node(tag)?.config?.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

/** Jobs 12, 13, 18 and 21: the Qibla, tasbih, information and debug pages of the more tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class MoreTabTest {
    // JUnit builds a fresh instance per test, so each test gets its own launched activity, closed
    // again in tearDown.
    private val activity = launchUi()

    @After
    fun tearDown() = closeApp()

    @Test
    fun tasbihTargetMarksTheDayAndResetUndoRestores() {
        val preferences = activity.prayerGraph.tasbihPreferences
        val today = LocalDate.now()
        val celebration = mutableStateOf<Int?>(null)
        val snackbar = SnackbarHostState()
        // The tasbih calls run inside background, so the app's DataStore edits on Main can
        // progress while the test waits.
        val counts = background {
            setTasbihTarget(preferences, 3)
            repeat(3) { incrementTasbih(preferences, today, activity, celebration) }
            assertTrue(preferences.completionDays(today).first().first().completed)
            coroutineScope {
                // The reset suspends while its snackbar is shown, so it runs in its own coroutine
                // while this one polls every 10 ms for the snackbar.
                val reset = launch { resetTasbih(preferences, today, snackbar, UiLanguage.EN) }
                while (snackbar.currentSnackbarData == null) delay(10)
                // Read while the snackbar is up, after the reset and before the undo.
                val afterReset = preferences.state(today).first().count
                // Triggers the snackbar action, the undo that restores the count.
                snackbar.currentSnackbarData!!.performAction()
                reset.join()
                afterReset to preferences.state(today).first().count
            }
        }
        // The celebration holds the reached target, 3.
        assertEquals(3, celebration.value)
        // The count was 0 after the reset and back to 3 after the undo.
        assertEquals(0 to 3, counts)
    }

    @Test
    fun manualQiblaLocationShowsQiblaMathBearing() {
        activity.click("nav_more")
        activity.click("more_qibla")
        activity.type("qibla_latitude", "3.139")
        activity.type("qibla_longitude", "101.6869")
        activity.click("qibla_use_manual")
        // Built with the same QiblaMath call and one-decimal format, so the page must show exactly
        // that bearing.
        val expected = "Qibla bearing %.1f° from true north".format(QiblaMath.bearing(3.139, 101.6869))
        waitFor { activity.text("qibla_bearing").takeIf { it == expected } }
    }

    @Test
    fun licencesPageShowsTheBundledTexts() {
        activity.click("nav_more")
        activity.click("more_info")
        activity.click("info_link_licences")
        val shown = waitFor { activity.text("licences_text").takeIf { it.isNotEmpty() } }
        // Only the first line of each bundled licence asset has to appear in the shown text.
        listOf("adhan-MIT.txt", "apache-2.0.txt").forEach { asset ->
            val first = activity.assets.open("licenses/$asset").bufferedReader().use { it.readLine() }
            assertTrue(asset, first in shown)
        }
    }

    @Test
    fun qiblaDiagnosticsCaptureWritesItsTsvFile() {
        // Both location permissions are granted before a GPS fix is simulated, with its timestamps
        // set to now.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 3.139; longitude = 101.6869; accuracy = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        activity.click("nav_more")
        activity.click("more_diagnostics")
        activity.click("capture_qibla_diagnostics")
        // Waits for the first file the capture writes under the cache directory.
        val file = waitFor { File(activity.cacheDir, "qibla-diagnostics").listFiles()?.firstOrNull() }
        val lines = file.readLines()
        // The header row is found by its leading columns; it and the first data row must both have
        // 33 tab-separated fields.
        val header = lines.indexOfFirst { it.startsWith("elapsedMs\ttimestamp") }
        assertEquals(33, lines[header].split('\t').size)
        assertEquals(33, lines[header + 1].split('\t').size)
    }

    @Test
    fun azanReportListsTheZonesPrayerTimesAndTheCoreCheckOpens() {
        val zone = JapanSelection(35.0116, 135.7681, JapanLocationOrigin.MANUAL_COORDINATES).id
        // Selecting the zone through the timetable first gives the report a zone to list.
        background { activity.prayerGraph.timetable.confirmSelection(zone) }
        activity.click("nav_more")
        activity.click("more_diagnostics")
        activity.click("capture_azan_diagnostics")
        // Waits until the written report contains its scheduler log section.
        val report = waitFor { File(activity.cacheDir, "azan-diagnostics").listFiles()?.firstOrNull()?.readText()?.takeIf { "Scheduler log" in it } }
        val day = background { activity.prayerGraph.repository.readDay(zone, LocalDate.now(TimetableRegions.timeZone(zone))) } as DataState.Ready<PrayerDay>
        // Each prayer's line has a two-space indent and its time taken from the TimeMarker of the
        // same name.
        PrayerId.entries.forEach { assertTrue(report, "  $it at=${day.value.prayerTimes.getValue(TimeMarker.valueOf(it.name))} " in report) }

        activity.click("nav_more")
        activity.click("more_core_check")
        // The intent started by the core check entry is built into a real activity so its views
        // can be found by tag.
        val check = Robolectric.buildActivity(InternalCoreCheckActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(check.window.decorView.findViewWithTag<View>("internal_label") != null)

        // Confirming WLY01 while e-Solat cannot be reached shows the refusal; the screen stays.
        val stopped = ESolatServer.start(0)
        // Started and then stopped so the origin points at a port with no server listening.
        System.setProperty("tazaprayer.esolat.origin", "https://localhost:${stopped.address.port}")
        stopped.stop(0)
        check.window.decorView.findViewWithTag<View>("malaysia").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A toast must appear; waitFor keeps turning the looper until it does.
        waitFor { ShadowToast.getTextOfLatestToast() }
        System.clearProperty("tazaprayer.esolat.origin")
    }
}
