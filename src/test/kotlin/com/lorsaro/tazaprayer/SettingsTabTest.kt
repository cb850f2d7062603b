package com.lorsaro.tazaprayer

import android.app.AlarmManager
import android.media.AudioManager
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 9, 10 and 11: the settings tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class SettingsTabTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val graph = activity.prayerGraph
    private val page = PageDriver(activity)

    private fun notificationText() = PrayerTimeNotifications.enteredText(PrayerId.FAJR, PrayerTimeNotifications.language(activity))

    @Test
    fun languageChoiceChangesTabsAndPrayerNotifications() {
        page.click("nav_settings")
        page.click("settings_language_EN")
        page.waitFor { page.text("nav_today").takeIf { it == "Today" } }
        assertEquals("It is time for Fajr prayer.", page.waitFor { notificationText().takeIf { "Fajr" in it } })
        page.click("settings_language_BM")
        page.waitFor { page.text("nav_today").takeIf { it == "Hari Ini" } }
        assertEquals("Waktu solat Subuh telah masuk.", page.waitFor { notificationText().takeIf { "Subuh" in it } })
    }

    @Test
    fun recordingIsStoredForOnePrayerAndFajrOnlyIsRefusedElsewhere() {
        page.click("nav_settings")
        page.click("settings_recording_dhuhr")
        page.click("selector_karim_sample")
        page.waitFor { runBlocking { graph.preferences.readAll() }.getValue(PrayerId.DHUHR).recordingId.takeIf { it == "karim_sample" } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { selectVoiceRecording(graph, PrayerId.ASR, "idris_fajr") } }
    }

    @Test
    fun fridayReminderArmsAnHourBeforeFridayDhuhr() {
        val zone = JapanSelection(35.0116, 135.7681, JapanLocationOrigin.MANUAL_COORDINATES).id
        runBlocking { graph.timetable.confirmSelection(zone) }
        page.click("nav_settings")
        page.click("settings_friday")
        page.click("settings_friday_lead_60")
        val now = Instant.now()
        val today = now.atZone(TimetableRegions.timeZone(zone)).toLocalDate()
        val expected = (0L..8L).map { today.plusDays(it) }.filter { it.dayOfWeek == DayOfWeek.FRIDAY }
            .map { (runBlocking { graph.repository.readDay(zone, it) } as DataState.Ready<PrayerDay>).value.prayerTimes.getValue(TimeMarker.DHUHR).minusSeconds(3600) }
            .first { it > now }
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        page.waitFor {
            alarms.scheduledAlarms.firstOrNull {
                shadowOf(it.operation).savedIntent.action == "com.lorsaro.tazaprayer.FRIDAY_REMINDER" && it.triggerAtTime == expected.toEpochMilli()
            }
        }
    }

    @Test
    fun previewWithAlarmStreamMutedShowsTheBlocker() {
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        page.click("nav_settings")
        page.click("settings_recording_fajr")
        page.click("listen_idris_fajr")
        page.anyText("Android alarm volume is zero. Adjust it to hear azan.")
        assertNull(shadowOf(activity).nextStartedService)
    }
}
