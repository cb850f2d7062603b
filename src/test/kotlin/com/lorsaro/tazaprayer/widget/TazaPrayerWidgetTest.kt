/*
 * Checks the home-screen widget at three levels. First, loadWidgetContent reads a cache filled by
 * repository.refresh. Second, that content is rendered through Glance's compose into RemoteViews,
 * which are applied and read back as text. Third, the receiver path: an APPWIDGET_UPDATE broadcast
 * renders a bound widget, and ACTION_REFRESH must arm an alarm. Tests that expect content select
 * the Tokyo zone of JapanSelection and refresh it before loading.
 */
package com.lorsaro.tazaprayer.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.startup.InitializationProvider
import com.lorsaro.tazaprayer.HOUR12
import com.lorsaro.tazaprayer.LANGUAGE
import com.lorsaro.tazaprayer.PrayerApplication
import com.lorsaro.tazaprayer.audioStore
import com.lorsaro.tazaprayer.background
import com.lorsaro.tazaprayer.waitFor
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.prayerGraph
import com.lorsaro.tazaprayer.presentationStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 20: the home-screen widget. */
@OptIn(ExperimentalGlanceApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class TazaPrayerWidgetTest {
    private val app = RuntimeEnvironment.getApplication() as PrayerApplication
    private val zone = JapanSelection.TOKYO.id
    private val graph get() = app.prayerGraph

    /**
     * Depth-first, in child order: a TextView gives its text, a group the texts of its children,
     * anything else nothing. For example, a frame holding "Zohor" and a group with "12:15" gives
     * ["Zohor", "12:15"].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * compose renders the widget for one size into RemoteViews; apply inflates them under a
     * throwaway FrameLayout so their texts can be read.
     */
    private suspend fun shown(widget: TazaPrayerWidget, size: DpSize) =
        texts(widget.compose(app, size = size).apply(app, FrameLayout(app)))

    @Test
    fun cachedDayGivesNextPrayerAndTimesInStoredLanguageAndFormat() = background {
        val now = Instant.parse("2025-03-10T03:00:00Z") // 12:00 in Tokyo
        graph.preferences.selectZone(zone)
        // BM and 24-hour time, which is why the test expects "Zohor", "Mac" and HH:mm times.
        app.presentationStore.edit { it[LANGUAGE] = "BM"; it[HOUR12] = false }
        // Fills the cache from 9 to 11 March, around the day of now.
        graph.repository.refresh(zone, LocalDate.of(2025, 3, 9), LocalDate.of(2025, 3, 11))

        // now is passed in so the next prayer is fixed; the cast fails if the content is not
        // Ready.
        val data = (loadWidgetContent(app, graph.repository, graph.preferences, graph.calendar, now) as WidgetContent.Ready).data
        // One row per PrayerId, in enum order.
        assertEquals(PrayerId.entries, data.prayers.map { it.prayerId })
        // The next prayer is the first row whose time is after noon in Tokyo.
        assertEquals(data.prayers.first { it.at > now }.prayerId, data.nextPrayer)
        assertEquals("Isn, 10 Mac 2025", data.gregorianDate)

        // A loader that returns this data, so rendering reads nothing from the stores.
        val widget = TazaPrayerWidget { WidgetContent.Ready(data) }
        // The size string is the failure message, naming the size that lost the next prayer's
        // name.
        for (size in WIDGET_SIZES) assertTrue("$size", prayerName(data.nextPrayer, UiLanguage.BM) in shown(widget, size))
        // The last size is the one expected to list every prayer time.
        val list = shown(widget, WIDGET_SIZES.last())
        // HH:mm in Tokyo time, matching HOUR12 = false.
        val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Tokyo"))
        data.prayers.forEach { assertTrue(list.toString(), hhmm.format(it.at) in list) }
        assertTrue("Zohor" in list)
    }

    @Test
    fun noZoneShowsRefreshPrompt() = background {
        // With the zone key gone no zone is selected, and with LANGUAGE removed the prompt is
        // expected in English.
        app.audioStore.edit { it.remove(stringPreferencesKey("zone")) }
        app.presentationStore.edit { it.remove(LANGUAGE) }
        // No loader is given, so the widget loads from the app's own stores.
        assertTrue("Open TAZA Prayer to refresh" in shown(TazaPrayerWidget(), WIDGET_SIZES.last()))
    }

    @Test
    fun receiverUpdateRendersTheRealZoneAndArmsTheRefreshAlarm() {
        // Robolectric does not start manifest providers; this one starts WorkManager, which runs Glance's sessions.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Today in Tokyo, so the refresh around it covers the next prayer at the time of the test.
        val today = LocalDate.now(ZoneId.of("Asia/Tokyo"))
        val next = background {
            graph.preferences.selectZone(zone)
            app.presentationStore.edit { it.remove(LANGUAGE) }
            graph.repository.refresh(zone, today.minusDays(1), today.plusDays(1))
            (loadWidgetContent(app, graph.repository, graph.preferences, graph.calendar) as WidgetContent.Ready).data.nextPrayer
        }
        val receiver = ComponentName(app, TazaPrayerWidgetReceiver::class.java)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Binds widget id 7 to the receiver so AppWidgetManager has a view to record for it.
        widgets.addBoundWidget(7, AppWidgetProviderInfo().apply { provider = receiver })
        // An explicit update for id 7; rendering finishes later, hence the wait below.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // The English name is expected because LANGUAGE was removed.
        waitFor { widgets.getViewFor(7)?.takeIf { prayerName(next, UiLanguage.EN) in texts(it) } }

        // A refresh broadcast must leave an alarm with the same action scheduled.
        app.sendBroadcast(Intent(WidgetRefreshScheduler.ACTION_REFRESH).setComponent(receiver))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        waitFor { alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == WidgetRefreshScheduler.ACTION_REFRESH } }
    }
}
