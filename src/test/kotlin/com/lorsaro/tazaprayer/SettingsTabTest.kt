/*
 * Drives the settings tab of a launched MainActivity by test tag and checks that each choice
 * reaches the code that acts on it. The language choice must reach both the screen texts and the
 * Fajr notification text, and a recording choice must reach the stored per-prayer preferences. The
 * Friday reminder must become a scheduled alarm, and a preview with the alarm stream muted must
 * show a message without starting a service. Each test instance launches its own activity and
 * reads its prayerGraph, and tearDown closes the app after each test.
 */
package com.lorsaro.tazaprayer

import android.app.AlarmManager
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsProperties
import com.lorsaro.tazaprayer.core.data.JapanLocationOrigin
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.TimeMarker
import com.lorsaro.tazaprayer.platform.alarm.PrayerTimeNotifications
import java.time.DayOfWeek
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 9, 10 and 11: the settings tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class SettingsTabTest {
    private val activity = launchUi()
    private val graph = activity.prayerGraph

    @After
    fun tearDown() = closeApp()

    /**
     * Builds the Fajr "time has entered" text in the language PrayerTimeNotifications reads for
     * the activity at this moment, so the test checks the notification side of a language choice
     * and not only the screen.
     */
    private fun notificationText() = PrayerTimeNotifications.enteredText(PrayerId.FAJR, PrayerTimeNotifications.language(activity))

    @Test
    fun languageChoiceChangesTabsAndPrayerNotifications() {
        activity.click("nav_settings")
        // Nothing stored yet: the 12-hour clock, as Today and the widget show it.
        assertEquals(true, waitFor { activity.node("settings_time_12") }.config[SemanticsProperties.Selected])
        activity.click("settings_language_EN")
        // takeIf gives null until "Schedule" is among the texts, so this line only moves on once
        // the tabs show English.
        waitFor { activity.texts().takeIf { "Schedule" in it } }
        // The notification text is waited for on its own rather than read once, because the screen
        // having switched does not by itself prove that the notification language has.
        assertEquals("It is time for Fajr prayer.", waitFor { notificationText().takeIf { "Fajr" in it } })
        activity.click("settings_language_BM")
        // Requires "Schedule" to be gone as well as "Jadual" to be present, so a screen that still
        // shows both labels mid-switch does not pass.
        waitFor { activity.texts().takeIf { "Jadual" in it && "Schedule" !in it } }
        assertEquals("Waktu solat Subuh telah masuk.", waitFor { notificationText().takeIf { "Subuh" in it } })
    }

    @Test
    fun recordingIsStoredForOnePrayerAndFajrOnlyIsRefusedElsewhere() {
        activity.click("nav_settings")
        activity.click("settings_recording_dhuhr")
        activity.click("selector_karim_sample")
        // Reads every per-prayer setting off the main thread until Dhuhr's recordingId equals the
        // one just picked; getValue throws if DHUHR has no entry at all.
        waitFor { background { graph.preferences.readAll() }.getValue(PrayerId.DHUHR).recordingId.takeIf { it == "karim_sample" } }
        // Calls the selection function directly instead of through the UI, and expects
        // IllegalArgumentException when a recording id that names Fajr is chosen for Asr.
        assertThrows(IllegalArgumentException::class.java) { background { selectVoiceRecording(graph, PrayerId.ASR, "idris_fajr") } }
    }

    @Test
    fun fridayReminderArmsAnHourBeforeFridayDhuhr() {
        // The zone id built from Kyoto coordinates, confirmed before the tab opens, so the
        // reminder is worked out for a Japanese zone.
        val zone = JapanSelection(35.0116, 135.7681, JapanLocationOrigin.MANUAL_COORDINATES).id
        background { graph.timetable.confirmSelection(zone) }
        activity.click("nav_settings")
        activity.click("settings_friday")
        activity.click("settings_friday_lead_60")
        val now = Instant.now()
        // Takes today's date in the zone's own time zone rather than the JVM's, so the Friday
        // search starts from the local date.
        val today = now.atZone(TimetableRegions.timeZone(zone)).toLocalDate()
        // Scans nine days (0..8), which always hold at least one Friday, and also hold next Friday
        // when today is Friday and its reminder has passed. Each Friday's Dhuhr minus 3600 s is a
        // candidate, and first keeps the earliest still ahead: for example, Dhuhr at 12:05 gives
        // 11:05, which is skipped if that time is already past.
        val expected = (0L..8L).map { today.plusDays(it) }.filter { it.dayOfWeek == DayOfWeek.FRIDAY }
            .map { (background { graph.repository.readDay(zone, it) } as DataState.Ready<PrayerDay>).value.prayerTimes.getValue(TimeMarker.DHUHR).minusSeconds(3600) }
            .first { it > now }
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        waitFor {
            alarms.scheduledAlarms.firstOrNull {
                // Matches both the reminder action in the PendingIntent's saved intent and the
                // exact millisecond, so neither an unrelated alarm nor a different lead time
                // satisfies the wait.
                shadowOf(it.operation).savedIntent.action == "com.lorsaro.tazaprayer.FRIDAY_REMINDER" && it.triggerAtTime == expected.toEpochMilli()
            }
        }
    }

    @Test
    fun previewWithAlarmStreamMutedShowsTheBlocker() {
        // Sets the alarm stream's volume to zero before the tab opens; the preview is expected to
        // check this stream.
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        activity.click("nav_settings")
        activity.click("settings_recording_fajr")
        activity.click("listen_idris_fajr")
        waitFor { activity.texts().takeIf { "Android alarm volume is zero. Adjust it to hear azan." in it } }
        // nextStartedService is null, so no service was started for the preview.
        assertNull(shadowOf(activity).nextStartedService)
    }
}
